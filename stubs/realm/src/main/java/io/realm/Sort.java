// Stand-in for Realm (io.realm.Sort): see stubs/realm in the README.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
