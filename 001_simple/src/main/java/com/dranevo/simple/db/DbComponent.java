/*
 * Declares one method that returns a database name.
 */
package com.dranevo.simple.db;

public interface DbComponent {
  String dbName();
}
