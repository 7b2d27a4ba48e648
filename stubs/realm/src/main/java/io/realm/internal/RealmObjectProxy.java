// Stand-in for Realm (io.realm.internal.RealmObjectProxy): see stubs/realm in the README.
package io.realm.internal;

/**
 * Marker of Realm's managed proxies; nothing in the stand-in implements it.
 */
public interface RealmObjectProxy {
}
