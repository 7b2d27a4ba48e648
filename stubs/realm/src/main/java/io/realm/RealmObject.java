// Stand-in for Realm (io.realm.RealmObject): see stubs/realm in the README.
package io.realm;

import io.realm.annotations.RealmClass;

@RealmClass
public abstract class RealmObject implements RealmModel {

    /**
     * Removes the stored object itself (found by identity) from the store that holds it.
     */
    public static <E extends RealmModel> void deleteFromRealm(E object) {
        Realm.Store store = Realm.storeOf(object);
        if (store == null) {
            throw new IllegalStateException("Object is not stored in an open Realm");
        }
        store.checkWrite();
        store.objects.remove(store.indexOf(object));
    }
}
