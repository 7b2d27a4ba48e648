/*
 * Holds one step of a query filter: either a comparison on a named field against values, or a bare
 * marker (OR, NOT, BEGIN_GROUP, END_GROUP) that BaseDao reads in order. Matching is case-sensitive
 * unless caseSensitive(false) is called, and that setter returns the same object for chaining.
 */
package com.dranevo.simple.db;

final class Condition<T> {
  String fieldName;
  Operation operation;
  T[] values;
  boolean caseSensitive = true;

  Condition(Operation operation) {
    this.operation = operation;
  }

  Condition(Operation operation, String fieldName, T... values) {
    this(operation, fieldName);
    this.values = values;
  }

  Condition(Operation operation, String fieldName) {
    this(operation);
    this.fieldName = fieldName;
  }

  public Condition caseSensitive(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
    return this;
  }

  public enum Operation {
    BETWEEN,
    EQUAL_TO,
    ENDS_WITH,
    IS_NOT_EMPTY,
    NOT_EQUAL_TO,
    GREATER_THAN,
    CONTAINS,
    LESS_THAN,
    IS_NOT_NULL,
    GREATER_THAN_OR_EQUAL_TO,
    LESS_THAN_OR_EQUAL_TO,
    BEGIN_GROUP,
    BEGINS_WITH,
    END_GROUP,
    OR,
    NOT,
    IS_NULL,
    IS_EMPTY,
    IN
  }
}
