/*
 * Adds a module object and an encryption key string to the database component description.
 */
package com.dranevo.simple.db;

public interface RealmComponent extends DbComponent{
    Object realmModule();
    String encryptionKey();
}
