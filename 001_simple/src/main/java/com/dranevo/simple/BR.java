package com.dranevo.simple;

/**
 * A generated class to hold constants for resource IDs.
 */
public class BR {

    /**
     * Only entry, with value 0.
     */
    public static int _all = 0;

}
