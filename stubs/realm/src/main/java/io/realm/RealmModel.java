// Stand-in for Realm (io.realm.RealmModel): see stubs/realm in the README.
package io.realm;

import java.io.Serializable;

/**
 * Models are Serializable: the stand-in writes them to the database file and copies them that way.
 */
public interface RealmModel extends Serializable {
}
