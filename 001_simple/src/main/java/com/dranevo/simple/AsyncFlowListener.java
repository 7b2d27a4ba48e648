/*
 * Generic callback whose three no-op methods let subclasses override only the events they need.
 */
package com.dranevo.simple;

public class AsyncFlowListener<Result,Error> {

    public void onLocal(Result result){}

    public void onRemote(Result result){}

    public void onError(Error error){}
}
