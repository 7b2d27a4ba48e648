/*
 * Declares one step that turns a result into another of the same type.
 */
package com.dranevo.simple.transform;

/**
 * 数据结果变化
 */
public interface Transform<Result> {

    Result transform(Result result);
}
