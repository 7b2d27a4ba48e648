// Stand-in for Realm (io.realm.RealmResults): see stubs/realm in the README.
package io.realm;

import java.util.ArrayList;

/**
 * A snapshot of the stored objects that matched a query.
 */
public class RealmResults<E> extends ArrayList<E> {
}
