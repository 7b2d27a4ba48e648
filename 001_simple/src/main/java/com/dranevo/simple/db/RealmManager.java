/*
 * Opens Realm instances for named databases and keeps one RealmConfiguration per name, built on
 * first request from the component's module and optional key and reused afterwards. If
 * Realm.getInstance fails in getRealm, the file is deleted, restored from its backup copy and
 * opened again. A second failure deletes the file once more for a final open of an empty database.
 * After a successful open, backup checks a per-name timestamp kept in preferences and, once the
 * interval has passed, copies the file to a ".bk" sibling on a background thread; recover copies
 * that file back.
 */
package com.dranevo.simple.db;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dranevo.simple.utils.IOUtils;
import com.dranevo.simple.utils.PreferencesUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class RealmManager extends DbManager {
    private static String TAG = RealmManager.class.getSimpleName();
    /**
     * 300000 ms; an open that comes sooner than this after the stored last backup time starts no
     * backup.
     */
    private static long BACKUP_INTERVAL = 5 * 60 * 1000; // 5 minute

    /**
     * Configurations keyed by database name. A later component with the same name reuses the first
     * configuration, so its module and key are not read again.
     */
    private Map<String, RealmConfiguration> mRealmConfigurations;
    /**
     * The module each name was first configured with, stored only when the component supplied one.
     */
    private Map<String, Object> mRealmModules;

    protected RealmManager() {
        mRealmConfigurations = new HashMap<>();
        mRealmModules = new HashMap<>();
    }

    @Override
    protected Object getDbObject(@NonNull DbComponent dbType) {
        // Only RealmComponent carries the name, module and key needed to build a configuration, so
        // other component types are rejected.
        if (!(dbType instanceof RealmComponent)) {
            throw new IllegalArgumentException("must use RealmComponent");
        }
        return getRealm((RealmComponent) dbType);
    }

    private Realm getRealm(RealmComponent realmComponent) {
        RealmConfiguration realmConfiguration = mRealmConfigurations.get(
                realmComponent.dbName()
        );

        Object realmModule = mRealmModules.get(realmComponent.dbName());

        if (realmConfiguration == null) {
            // deleteRealmIfMigrationNeeded makes Realm wipe the file instead of migrating when the
            // module's schema differs from the stored one, so existing rows are lost on a schema
            // change. A null module falls back to Realm's default module.
            RealmConfiguration.Builder builder = new RealmConfiguration.Builder()
                    .name(realmComponent.dbName())
                    .modules(realmComponent.realmModule() != null ?
                                    realmComponent.realmModule() : Realm.getDefaultModule()
                    )
                    .deleteRealmIfMigrationNeeded();

            // The key string's bytes are truncated or zero-padded to exactly 64 bytes, the key
            // length Realm requires. A null or empty key leaves the database unencrypted.
            if (!TextUtils.isEmpty(realmComponent.encryptionKey())) {
                byte[] encryptionKey = realmComponent.encryptionKey().getBytes();
                builder.encryptionKey(Arrays.copyOf(encryptionKey, 64));
            }

            realmConfiguration = builder.build();
            mRealmConfigurations.put(realmComponent.dbName(), realmConfiguration);
            if (realmComponent.realmModule() != null) {
                mRealmModules.put(realmComponent.dbName(), realmComponent.realmModule());
            }
        } else {
            if (realmModule == null && realmComponent.realmModule() != null
                    || realmModule != null && realmComponent.realmModule() == null
                    || realmModule != null && realmComponent.realmModule() != null
                    && realmModule.getClass() != realmComponent.realmModule().getClass()) {
                // TODO 模块不匹配
            }
        }

        Realm realm;
        // First open attempt; any Throwable, not only a damaged file, leads to the
        // delete-and-restore path.
        try {
            realm = Realm.getInstance(realmConfiguration);
        } catch (Throwable e) {
            e.printStackTrace();
            // Context.deleteFile removes the file of that name from the app's private files
            // directory before the backup is copied into its place.
            getContext().deleteFile(realmComponent.dbName());
            recover(realmComponent.dbName());

            try {
                // Returns at once on success, so a database opened from the backup skips the
                // backup step below.
                return Realm.getInstance(realmConfiguration);
            } catch (Throwable e2) {
                e2.printStackTrace();
                getContext().deleteFile(realmComponent.dbName());
                // Last attempt, on a deleted file, giving an empty database; if this also fails,
                // the exception propagates to the caller.
                return Realm.getInstance(realmConfiguration);
            }
        }
        // The backup runs only after the Realm has opened, so a file that cannot be opened is
        // never copied over the backup, and a failing backup does not replace an opened database.
        backup(realmComponent.dbName());
        return realm;
    }

    /**
     * Holds the manager's lock while the stored time is compared and rewritten. Example: after a
     * backup at t, an open at t + 4 min does nothing and one at t + 6 min starts a copy. The time
     * is saved before the thread starts, so a copy that fails still waits a full interval before
     * the next try.
     */
    private synchronized void backup(String realmName) {
        long backupTimerMil = PreferencesUtils.getDbBackupTime(getContext(), realmName);
        if (System.currentTimeMillis() - backupTimerMil > BACKUP_INTERVAL) {
            // backup database
            PreferencesUtils.putDbBackupTime(getContext(), realmName, System.currentTimeMillis());

            // The copy runs on its own thread, reading the file while the Realm is open; it holds a
            // write transaction, so no commit changes the file during the copy.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Realm realm = null;
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        // Realm instances are confined to the thread that opened them, so the copy
                        // thread opens its own from the cached configuration.
                        realm = Realm.getInstance(mRealmConfigurations.get(realmName));
                        realm.beginTransaction();
                        is = getContext().openFileInput(realmName);
                        // MODE_PRIVATE replaces any earlier .bk file with the new copy.
                        os = getContext().openFileOutput(realmName + ".bk", Context.MODE_PRIVATE);
                        IOUtils.copy(is, os);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        IOUtils.closeQuietly(os);
                        IOUtils.closeQuietly(is);
                        // The transaction is cancelled rather than committed, so the copy writes
                        // nothing to the database, and the instance is closed even when the copy
                        // fails.
                        if (realm != null) {
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }
                            realm.close();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Copies the .bk file over the database file under the manager's lock. With no backup,
     * openFileInput throws, the error is printed and nothing is written, so the next open starts
     * from a missing file.
     */
    private synchronized void recover(String realmName) {
        // recover database

        InputStream is = null;
        OutputStream os = null;
        try {
            is = getContext().openFileInput(realmName + ".bk");
            os = getContext().openFileOutput(realmName, Context.MODE_PRIVATE);
            IOUtils.copy(is, os);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);
        }
    }

}
