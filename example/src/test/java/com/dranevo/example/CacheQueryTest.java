/*
 * Checks Query matching, sorting and limits over in-memory DAOs from CacheSession, using four
 * Sample rows plus the cache-only Draft model. setUp clears DbManager's cache and inserts the rows
 * again. ids() sorts the matched ids, so only which rows match is checked, while ordered() keeps
 * the DAO's order for the sort tests.
 */
package com.dranevo.example;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dranevo.simple.db.CacheSession;
import com.dranevo.simple.db.Dao;
import com.dranevo.simple.db.DbManager;
import com.dranevo.simple.db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Queries over the cache and cache-only models, through generated CacheDaos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class CacheQueryTest {
    /**
     * Rows as id, name, size, price, tags: 1 Apple 3 1.5 [red], 2 apricot 5 2.0 [], 3 Banana 1 0.5
     * null, 4 cherry 5 3.25 [red, dark].
     */
    private Dao<Sample> samples;

    @Before
    public void setUp() {
        // DAOs share the cache memory, so it is cleared first; otherwise rows from another test
        // would still match.
        DbManager.clearCache();
        samples = new CacheSession().dao(Sample.class);
        samples.insertOrUpdate(asList(
                new Sample(1, "Apple", 3, 1.5, asList("red")),
                new Sample(2, "apricot", 5, 2.0, new ArrayList<String>()),
                new Sample(3, "Banana", 1, 0.5, null),
                new Sample(4, "cherry", 5, 3.25, asList("red", "dark"))));
    }

    @Test
    public void cacheOnlyModelKeepsDataInMemoryOnly() {
        Dao<Draft> drafts = new CacheSession().dao(Draft.class);
        drafts.insertOrUpdate(draft("a", "first"));
        drafts.insertOrUpdate(draft("b", "second"));
        drafts.insertOrUpdate(draft("a", "changed"));
        // Inserting key "a" a second time updates that draft rather than adding one, so three
        // inserts leave two drafts.
        assertEquals(2, drafts.count());
        assertEquals("changed", drafts.selectOne(new Query().equalTo("id", "a")).text);
        // another DAO shares the same memory
        assertEquals(1, new CacheSession().dao(Draft.class).count(new Query().beginsWith("text", "sec")));
        // The delete goes by the @ModelKey id; the null text of the passed draft plays no part.
        drafts.delete(draft("b", null));
        assertNull(drafts.selectOne(new Query().equalTo("id", "b")));
        drafts.truncate();
        assertEquals(0, drafts.count());
        // Nothing was written to the app's files folder.
        String[] files = RuntimeEnvironment.getApplication().getFilesDir().list();
        assertEquals(0, files == null ? 0 : files.length);
    }

    @Test
    public void equalityAndStringMatching() {
        assertEquals(asList(1), ids(new Query().equalTo("name", "Apple")));
        // Matching is case-sensitive by default, and a false last argument turns that off.
        assertEquals(asList(), ids(new Query().equalTo("name", "apple")));
        assertEquals(asList(1), ids(new Query().equalTo("name", "apple", false)));
        assertEquals(asList(2, 3, 4), ids(new Query().notEqualTo("name", "APPLE", false)));
        assertEquals(asList(2, 3, 4), ids(new Query().notEqualTo("size", 3)));
        // Only apricot begins with "ap", because Apple fails on case.
        assertEquals(asList(2), ids(new Query().beginsWith("name", "ap")));
        assertEquals(asList(1, 2), ids(new Query().beginsWith("name", "AP", false)));
        assertEquals(asList(4), ids(new Query().endsWith("name", "Y", false)));
        assertEquals(asList(3), ids(new Query().contains("name", "an")));
        assertEquals(asList(3), ids(new Query().contains("name", "NAN", false)));
        assertEquals(asList(1, 3), ids(new Query().in("id", new Integer[]{1, 3})));
        assertEquals(asList(1, 3), ids(new Query().in("name", new String[]{"APPLE", "banana"}, false)));
    }

    @Test
    public void rangesNullsAndEmptiness() {
        assertEquals(asList(2, 4), ids(new Query().greaterThan("size", 3)));
        assertEquals(asList(1, 2, 4), ids(new Query().greaterThanOrEqualTo("size", 3)));
        assertEquals(asList(3), ids(new Query().lessThan("size", 3)));
        assertEquals(asList(1, 3), ids(new Query().lessThanOrEqualTo("price", 1.5)));
        assertEquals(asList(1, 2), ids(new Query().between("price", 1.0, 2.0)));
        assertEquals(asList(3, 4), ids(new Query().greaterThan("day", new Date(2 * 86400000L))));
        assertEquals(asList(2, 3), ids(new Query().between("day", new Date(2 * 86400000L), new Date(3 * 86400000L))));
        // A null list (row 3) is null and also empty, while an empty list (row 2) is empty but not
        // null.
        assertEquals(asList(3), ids(new Query().isNull("tags")));
        assertEquals(asList(1, 2, 4), ids(new Query().isNotNull("tags")));
        assertEquals(asList(2, 3), ids(new Query().isEmpty("tags")));
        assertEquals(asList(1, 4), ids(new Query().isNotEmpty("tags")));
        Sample blank = new Sample(5, "Date", 2, 1.0, null);
        // A row whose day is null is left out of greaterThan, so the result stays 3 and 4.
        blank.day = null;
        blank.data = new byte[0];
        samples.insertOrUpdate(blank);
        assertEquals(asList(3, 4), ids(new Query().greaterThan("day", new Date(2 * 86400000L))));
        // Data counts as empty on all five rows, including the new zero-length array.
        assertEquals(asList(1, 2, 3, 4, 5), ids(new Query().isEmpty("data")));
    }

    @Test
    public void groupsOrAndNot() {
        assertEquals(asList(1, 3), ids(new Query().equalTo("id", 1).or().equalTo("id", 3)));
        assertEquals(asList(1, 3), ids(new Query().not().equalTo("size", 5)));
        // Trace: price < 3.0 keeps rows 1, 2 and 3, and the group keeps size 5 or id 1, which is
        // rows 1, 2 and 4. Conditions with no or() between them must all hold, so the result is 1
        // and 2.
        assertEquals(asList(1, 2), ids(new Query().lessThan("price", 3.0)
                .beginGroup().equalTo("size", 5).or().equalTo("id", 1).endGroup()));
        // not() negates the whole group that follows, so ids 1 and 2 are excluded.
        assertEquals(asList(3, 4), ids(new Query().not()
                .beginGroup().equalTo("id", 1).or().equalTo("id", 2).endGroup()));
    }

    @Test
    public void sortOnTwoFieldsThenLimit() {
        // Sorts apply in the order they are added. Sizes 1 and 3 give rows 3 and 1, then the
        // size-5 tie goes by name descending: cherry (4) before apricot (2).
        assertEquals(asList(3, 1, 4, 2), ordered(samples.select(new Query().sort("size", true).sort("name", false))));
        assertEquals(asList(2, 4, 1, 3), ordered(samples.select(new Query().sort("size", false).sort("name", true))));
        // The limit applies after sorting and keeps the first two rows.
        assertEquals(asList(3, 1), ordered(samples.select(new Query().sort("size", true).sort("name", false), 2)));
        // selectOne takes the first row in sort order; the highest price is 3.25, which is id 4.
        assertEquals(4, samples.selectOne(new Query().sort("price", false)).id);
    }

    private static Draft draft(String id, String text) {
        Draft draft = new Draft();
        draft.id = id;
        draft.text = text;
        return draft;
    }

    /**
     * Sorted, so the assertions check which rows match, not their order.
     */
    private List<Integer> ids(Query query) {
        List<Integer> ids = ordered(samples.select(query));
        Collections.sort(ids);
        return ids;
    }

    private static List<Integer> ordered(List<Sample> list) {
        List<Integer> ids = new ArrayList<>();
        for (Sample sample : list) {
            ids.add(sample.id);
        }
        return ids;
    }
}
