// Stand-in for Realm (io.realm.Case): see stubs/realm in the README.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
