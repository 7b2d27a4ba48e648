/*
 * Pairs a field name with a boolean sort direction flag.
 */
package com.dranevo.simple.db;

final class Sort {
    boolean ascOrDesc = true;
    String fieldName;

    Sort(String fieldName, boolean ascOrDesc) {
        this.fieldName = fieldName;
        this.ascOrDesc = ascOrDesc;
    }
}
