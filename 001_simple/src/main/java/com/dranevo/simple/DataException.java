/*
 * Checked exception that only wraps another throwable as its cause.
 */
package com.dranevo.simple;

public class DataException extends Exception {
    public DataException(Throwable cause) {
        super(cause);
    }
}
