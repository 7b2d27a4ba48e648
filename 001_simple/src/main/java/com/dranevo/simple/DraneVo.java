/*
 * Global boolean switches held in mutable public statics, so any code can change them at runtime.
 */
package com.dranevo.simple;

public class DraneVo {
    public static boolean loggable = false;

    public static boolean memoryCache = true;

    public static boolean clearDbFile = false;

}
