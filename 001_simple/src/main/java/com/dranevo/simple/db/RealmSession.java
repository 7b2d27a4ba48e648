/*
 * Binds a DbSession to a Realm database obtained from RealmManager and maps the session's
 * transaction hooks onto that Realm's beginTransaction, commitTransaction and cancelTransaction.
 * The two shorter constructors build a RealmComponent with no encryption key. The name-only one
 * also passes a null module, which the manager replaces with Realm's default module.
 */
package com.dranevo.simple.db;

import io.realm.Realm;

public class RealmSession extends DbSession {

    public RealmSession(String realmName) {
        this(realmName, null);
    }

    public RealmSession(final String realmName, final Object dbModule) {
        this(new RealmComponent() {
            @Override
            public Object realmModule() {
                return dbModule;
            }

            @Override
            public String encryptionKey() {
                return null;
            }

            @Override
            public String dbName() {
                return realmName;
            }
        });
    }

    /**
     * All constructors end here, passing the manager from DbManager.get together with the
     * component.
     */
    public RealmSession(RealmComponent realmComponent) {
        super(DbManager.get(RealmManager.class), realmComponent);
    }

    /**
     * Narrows the session's database object to Realm for the hooks below.
     */
    @Override
    Realm getDbObject() {
        return (Realm) super.getDbObject();
    }

    @Override
    public void beginTransactionImpl() {
        getDbObject().beginTransaction();
    }

    /**
     * Cancels only when a transaction is open, and any error is printed instead of thrown. A
     * rollback after a failed begin or commit therefore does not raise a second exception.
     */
    @Override
    public void rollbackImpl() {
        try {
            if (getDbObject().isInTransaction()) {
                getDbObject().cancelTransaction();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void commitImpl() {
        getDbObject().commitTransaction();
    }

    /**
     * Closes this session's Realm instance, after which the hooks above cannot use it.
     */
    @Override
    protected void dbRelease() {
        getDbObject().close();
    }
}
