/*
 * Kinds of method for the Method annotation, which defaults to READ.
 */
package com.dranevo.simple.compiler.annotations;

public enum MethodType {
    WRITE, READ,
}
