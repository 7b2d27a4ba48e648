package com.dranevo.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dranevo.simple.db.DbManager;
import com.dranevo.simple.db.RealmComponent;
import com.dranevo.simple.db.RealmSession;
import com.dranevo.simple.utils.PreferencesUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Database files: keys, backups and recovery. RealmManager keeps the Application of its first use,
 * so the checks share one test, in a JVM of its own (surefire's reuseForks=false).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class DatabaseFileTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void filesAreBackedUpReplacedByTheBackupAndEncrypted() throws Exception {
        File file = context.getFileStreamPath("files.realm");
        File backup = context.getFileStreamPath("files.realm.bk");
        // The first open creates the file and starts a backup copy.
        assertEquals("[]", read(new RealmSession("files.realm")));
        assertTrue(file.exists());
        awaitCopy(backup, file);

        // a second open within 5 minutes makes no backup
        assertTrue(backup.delete());
        save(new RealmSession("files.realm"), "1", "Pear");
        assertEquals("[1 Pear]", read(new RealmSession("files.realm")));
        // The copy runs on another thread, so this waits before checking that none appeared.
        Thread.sleep(200);
        assertFalse(backup.exists());

        // once the interval has passed, the next open copies the file with its data
        PreferencesUtils.putDbBackupTime(context, "files.realm", 0);
        assertEquals("[1 Pear]", read(new RealmSession("files.realm")));
        awaitCopy(backup, file);

        // a damaged file is replaced by its backup, or starts empty without one
        Files.write(file.toPath(), "damaged".getBytes(StandardCharsets.UTF_8));
        // A damaged file is replaced by the backup, data included.
        assertEquals("[1 Pear]", read(new RealmSession("files.realm")));
        assertTrue(backup.delete());
        Files.write(file.toPath(), "damaged".getBytes(StandardCharsets.UTF_8));
        // With no backup, a damaged file opens as a new empty database.
        assertEquals("[]", read(new RealmSession("files.realm")));

        // a short key is padded to 64 bytes; the file does not open without it
        RealmSession secret = new RealmSession(new RealmComponent() {
            @Override
            public Object realmModule() {
                return null;
            }

            @Override
            public String encryptionKey() {
                return "short key";
            }

            @Override
            public String dbName() {
                return "secret.realm";
            }
        });
        save(secret, "2", "Fig");
        assertEquals("[2 Fig]", read(secret));
        // Opening without the key fails with IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> Realm.getInstance(new RealmConfiguration.Builder().name("secret.realm").build()));
    }

    private static void save(RealmSession session, String id, String name) {
        session.beginTransaction();
        session.dao(Item.class).insertOrUpdate(new Item(id, name));
        session.commit();
        // Committed before release, so the write is in the file.
        session.release();
    }

    /**
     * Reads through a new DAO, so the database is opened again.
     */
    private static String read(RealmSession session) {
        // Clearing the cache makes the read go to the file.
        DbManager.clearCache();
        String items = session.dao(Item.class).select().toString();
        session.release();
        return items;
    }

    /**
     * The backup is copied on a thread of its own.
     */
    private static void awaitCopy(File backup, File file) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Equal lengths are taken to mean the copy has finished. After 5 seconds the assertion
        // below reports the lengths.
        while (backup.length() != file.length() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(file.length(), backup.length());
    }
}
