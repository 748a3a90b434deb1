/*
 * Tests ObjectDao on a Note table built from the @DBColumn annotations, with owner and seq
 * together as the primary key. Before each test, setUp points the framework at the current test
 * application and opens a database for the dao. The first test checks that inserting an existing
 * key replaces the row and that null, boolean and string-list fields round-trip. The second builds
 * filtered, ordered and paged queries, an update and a delete through getDBOp.
 */
package com.duowan.mobile.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;
import com.duowan.mobile.db.utils.ObjectDBHelper;
import com.duowan.mobile.db.utils.SingleIntegerColumnRowMapper;
import com.duowan.mobile.framework.BasicConfig;
import com.duowan.mobile.framework.ServiceConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ObjectDaoTest {
    @DBTable
    static class Note {
        /**
         * owner and seq both set isPrimary, forming a composite key; only owner is given an index
         * type.
         */
        @DBColumn(indexType = 1, isPrimary = true, isNotNull = true)
        int owner;
        @DBColumn(indexType = {}, isPrimary = true, isNotNull = true)
        int seq;
        @DBColumn(indexType = {}, isPrimary = false, isNotNull = false)
        private String text = "";
        @DBColumn(indexType = {}, isPrimary = false, isNotNull = false)
        boolean read;
        @DBColumn(indexType = {}, isPrimary = false, isNotNull = false)
        Long time = 0L;
        @DBColumn(indexType = {}, isPrimary = false, isNotNull = false)
        ArrayList<String> tags;
    }

    static class NoteDao extends ObjectDao<Note> {
        NoteDao() {
            super(Note.class);
        }
    }

    /**
     * One dao per test instance; setUp gives it the database each time.
     */
    private final NoteDao dao = new NoteDao();

    @Before
    public void setUp() {
        ServiceConfig.create(RuntimeEnvironment.getApplication());
        // ServiceConfig keeps the first test's context; each test gets its own files.
        BasicConfig.instance().setContext(RuntimeEnvironment.getApplication());
        ObjectDBHelper helper = new ObjectDBHelper("notes", 1);
        helper.setObjectTableClass(Note.class);
        SQLiteDatabase db = helper.getWritableDatabase();
        // onCreate is run on the opened database so Note's table exists before the dao uses it.
        helper.onCreate(db);
        dao.setDatabase(db);
    }

    @Test
    public void objectsRoundTripAndReplaceByCompositeKey() {
        dao.insert(Arrays.asList(note(1, 1, "first"), note(1, 2, "second"), note(2, 1, "other")));
        Note again = note(1, 1, "again");
        again.read = true;
        again.time = null;
        again.tags = new ArrayList<String>(Arrays.asList("a", "b"));
        // again has key (1, 1), so the count stays 3 and that row takes its values.
        dao.insert(again);

        assertEquals(3, dao.getTotalCount());
        Note key = new Note();
        key.owner = 1;
        key.seq = 1;
        Note got = dao.queryByKey(key);
        assertEquals("again", got.text);
        assertTrue(got.read);
        // time was stored as null and reads back as null, not 0.
        assertNull(got.time);
        assertEquals(Arrays.asList("a", "b"), got.tags);
        Note second = dao.queryByKey(note(1, 2, null));
        assertFalse(second.read);
        assertEquals(Long.valueOf(7L), second.time);
        assertNull(second.tags);

        // Takes out one of the three rows.
        dao.deleteBySoleColKey(2);
        assertEquals(2, dao.getTotalCount());
        dao.deleteAll();
        assertTrue(dao.queryAll().isEmpty());
    }

    @Test
    public void opsFilterOrderPageUpdateAndDelete() {
        for (int seq = 1; seq <= 5; seq++) {
            dao.insert(note(1, seq, "n" + seq));
        }
        dao.insert(note(2, 9, "n9"));

        // Ordered by seq with true, owner 1 gives 5, 4, 3, 2, 1; offset 1 and limit 2 leave 4 and
        // 3, so true means descending.
        assertEquals(Arrays.asList(4, 3), dao.getDBOp(2).addOpColumn("seq").addWhereCondition("owner", "=", 1)
                .addOrderBy("seq", true).setOffsetAndLimit(1, 2).query(new SingleIntegerColumnRowMapper()));
        // seq = 1 matches (1, 1) and seq >= 5 matches (1, 5) and (2, 9); the count 3 holds only if
        // the two are joined by OR, which the true on the first one selects.
        assertEquals(3, dao.getDBOp(2).addOpColumn("count(*)").addWhereCondition("seq", "=", 1, true)
                .addWhereCondition("seq", ">=", 5).queryForInt());
        assertEquals("n5", dao.getDBOp(2).addWhereCondition("owner", "=", 1).addOrderBy("seq", true)
                .queryForObject(dao).text);

        dao.getDBOp(1).addValuePair("read", true).addValuePair("text", "seen")
                .addWhereCondition("owner", "=", 1).addWhereCondition("seq", "<=", 2).execute();
        // With the false flag the conditions join by AND, so owner-1 rows other than seq 1 go,
        // leaving (1, 1) and (2, 9): count 2.
        dao.getDBOp(3).addWhereCondition("owner", "=", 1, false).addWhereCondition("seq", "!=", 1).execute();
        assertEquals(2, dao.getTotalCount());
        // The only owner-1 row left is (1, 1), which the update on seq <= 2 marked read with text
        // "seen".
        Note first = dao.getDBOp(2).addWhereCondition("owner", "=", 1).queryForObject(dao);
        assertEquals("seen", first.text);
        assertTrue(first.read);
    }

    private static Note note(int owner, int seq, String text) {
        Note note = new Note();
        note.owner = owner;
        note.seq = seq;
        note.text = text;
        // Every note gets time 7, which the second row still shows after reading back.
        note.time = 7L;
        return note;
    }
}
