/*
 * Checks Realm-backed DAOs, sessions, transactions and DbManager listeners on Item. Each test uses
 * a database file of its own and starts from a cleared DbManager cache. Items is a minimal
 * DbDataSource on a named file, and its read() reaches execute. The tests clear the cache before
 * reading back, so the data comes from the file. Direct RealmSession use brackets writes with
 * beginTransaction and commit and ends with release.
 */
package com.dranevo.example;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dranevo.simple.DbDataSource;
import com.dranevo.simple.db.Dao;
import com.dranevo.simple.db.DbListener;
import com.dranevo.simple.db.DbManager;
import com.dranevo.simple.db.DbSession;
import com.dranevo.simple.db.Query;
import com.dranevo.simple.db.RealmSession;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Realm DAO use, sessions and transactions and database listeners, through the generated
 * ItemDao. Each test has a database of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class DatabaseTest {

    /**
     * A local data source as an app writes one.
     */
    static class Items extends DbDataSource {
        private final String dbName;

        /**
         * Passes null for the repository; the tests only call execute and executeTransaction.
         */
        Items(String dbName) {
            super(null);
            this.dbName = dbName;
        }

        @Override
        protected DbSession newSession() {
            return new RealmSession(dbName);
        }

        <T> T read(DbProcess<T> process) {
            return execute(process);
        }

        String names() {
            // Sorted by id so the text is stable, for example "[1 Pear]".
            return read(session -> session.dao(Item.class).select(new Query().sort("id", true))).toString();
        }
    }

    @Before
    public void setUp() {
        DbManager.clearCache();
    }

    @Test
    public void realmDaoWritesTheDatabaseAndMirrorsTheCache() throws Exception {
        RealmSession session = new RealmSession("dao.realm");
        Dao<Item> dao = session.dao(Item.class);
        session.beginTransaction();
        dao.insertOrUpdate(new Item("1", "Pear"));
        dao.insertOrUpdate(asList(new Item("2", "Apple"), new Item("3", "Fig"), new Item("4", "Kiwi")));
        // Id 1 is written again, so it is updated and the count stays at four.
        dao.insertOrUpdate(new Item("1", "Plum"));
        session.commit();
        assertEquals(4, dao.count());
        assertEquals("[1 Plum, 2 Apple, 3 Fig, 4 Kiwi]", dao.select(new Query().sort("id", true)).toString());
        // With a limit of 2 after a descending id sort, the two highest ids come back.
        assertEquals("[4 Kiwi, 3 Fig]", dao.select(new Query().sort("id", false), 2).toString());
        // With false, case is ignored, so "LE" matches Apple.
        assertEquals("[2 Apple]", dao.select(new Query().endsWith("name", "LE", false)).toString());
        // results are copies
        Item plum = dao.selectOne(new Query().equalTo("id", "1"));
        plum.setName("changed");
        assertEquals("1 Plum", dao.selectOne(new Query().equalTo("id", "1")).toString());
        // A second DAO from the same session sees the same four rows.
        assertEquals(4, session.dao(Item.class).count());

        session.beginTransaction();
        // Deletes go by primary key, so the renamed copy still removes id 1.
        dao.delete(plum);
        // The list form deletes every row that select returned, here ids 2 and 3.
        dao.delete(dao.select(new Query().in("id", new String[]{"2", "3"}, true)));
        session.commit();
        session.release();
        assertEquals("[4 Kiwi]", dao.select().toString());
        // the main thread takes no permit, so its release returns none
        Field semaphore = DbSession.class.getDeclaredField("mSemaphore");
        // get(null) reads the field as a static one, shared by all sessions.
        semaphore.setAccessible(true);
        assertEquals(5, ((Semaphore) semaphore.get(null)).availablePermits());

        // With the cache cleared, the reopened session must read 4 Kiwi from the file.
        DbManager.clearCache();
        RealmSession reopened = new RealmSession("dao.realm");
        Dao<Item> reloaded = reopened.dao(Item.class);
        assertEquals("4 Kiwi", reloaded.selectOne().toString());
        reopened.beginTransaction();
        reloaded.truncate();
        reopened.commit();
        reopened.release();
        DbManager.clearCache();
        // After truncate and another cleared cache, a fresh data source counts zero rows in the
        // file.
        assertEquals(0, new Items("dao.realm").read(s -> s.dao(Item.class).count()).longValue());
    }

    @Test
    public void transactionCommitsOrLeavesTheDatabaseAsItWas() {
        Items items = new Items("transaction.realm");
        // A committed transaction returns whatever the process returns, null here.
        assertNull(items.executeTransaction(session -> {
            session.dao(Item.class).insertOrUpdate(new Item("1", "Pear"));
            return null;
        }));
        // The exception thrown inside the process comes out of executeTransaction, and its writes
        // are not kept.
        assertThrows(IllegalStateException.class, () -> items.executeTransaction(session -> {
            session.dao(Item.class).insertOrUpdate(asList(new Item("1", "Plum"), new Item("2", "Fig")));
            throw new IllegalStateException("rolled back");
        }));
        DbManager.clearCache();
        // Only Pear is left: the Plum update and the Fig insert were undone together.
        assertEquals("[1 Pear]", items.names());
        // Called directly, not inside execute or executeTransaction, getDbSession throws.
        assertThrows(RuntimeException.class, () -> new Items("transaction.realm").getDbSession());
    }

    @Test
    public void listenersHearCommitsOnly() {
        final List<String> heard = new ArrayList<>();
        DbListener<Item> listener = new DbListener<Item>() {
            @Override
            public void onChanged(List<Item> items) {
                heard.add("changed " + items);
            }

            @Override
            public void onDeleted(List<Item> items) {
                heard.add("deleted " + items);
            }
        };
        DbManager.addListener(Item.class, listener);
        Items items = new Items("listener.realm");
        items.executeTransaction(session -> {
            session.dao(Item.class).insertOrUpdate(new Item("1", "Pear"));
            // Added inside the process and first in heard, so onChanged comes only after the
            // commit.
            heard.add("before commit");
            return null;
        });
        items.executeTransaction(session -> {
            // The delete passes a fresh Item with id 1, and onDeleted still receives [1 Pear].
            session.dao(Item.class).delete(new Item("1", "Pear"));
            return null;
        });
        // A rolled-back transaction notifies no listener, so no "changed [2 Fig]" appears.
        assertThrows(IllegalStateException.class, () -> items.executeTransaction(session -> {
            session.dao(Item.class).insertOrUpdate(new Item("2", "Fig"));
            throw new IllegalStateException("rolled back");
        }));
        // After removal, the Kiwi insert is committed but not heard.
        DbManager.removeListener(Item.class, listener);
        items.executeTransaction(session -> {
            session.dao(Item.class).insertOrUpdate(new Item("3", "Kiwi"));
            return null;
        });
        assertEquals(asList("before commit", "changed [1 Pear]", "deleted [1 Pear]"), heard);
        assertTrue(items.names().contains("3 Kiwi"));
    }
}
