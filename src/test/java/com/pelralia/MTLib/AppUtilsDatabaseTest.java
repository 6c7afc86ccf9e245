/*
 * Runs AppUtils' SQLite helpers under Robolectric in the order they depend on each other. Storage
 * is readied first, then a table is created, two rows are inserted, one row is updated, all rows
 * are read back through a RowReader that collects them into a shared list, and finally the rows
 * are deleted. Each step relies on the table and rows the step before it left behind, and
 * initStorage must report true before any table call is made.
 */
package com.pelralia.MTLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** AppUtils' SQLite helpers on the app's database in external storage. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsDatabaseTest {
    /**
     * Filled by the reader below; canRead clears it at the start of each query, so it holds only
     * the latest query's rows.
     */
    private final List<String> rows = new ArrayList<>();
    private final AppUtils.RowReader reader = new AppUtils.RowReader() {
        @Override public boolean canRead() { rows.clear(); return true; }
        // Formats each row as its first column, a colon and its second column: an ID of 5 with
        // Name "first" gives "5:first".
        @Override public void readRow(Object row) { final Cursor c = (Cursor) row; rows.add(c.getLong(0) + ":" + c.getString(1)); }
        @Override public int getRowCount() { return rows.size(); }
    };

    private static ContentValues name(String value) {
        final ContentValues cv = new ContentValues();
        cv.put("Name", value);
        return cv;
    }

    @Test
    public void createInsertUpdateReadAndDelete() {
        final Application app = RuntimeEnvironment.getApplication();
        // Mounted external storage and the write permission are set up before initStorage is
        // called.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The one-element array lets the lambda store a result that the assert reads right after,
        // so the callback is expected to have run by the time initStorage returns.
        final boolean[] ready = new boolean[1];
        AppUtils.initStorage(app, result -> ready[0] = (Boolean) result);
        assertTrue(ready[0]);

        assertTrue(AppUtils.createTable(app, "CREATE TABLE IF NOT EXISTS Items (ID INTEGER PRIMARY KEY, Name TEXT)", false, false));
        final long first = AppUtils.insertRecord(app, "Items", name("first"));
        final long second = AppUtils.insertRecord(app, "Items", name("second"));
        assertTrue(first > 0 && second > first);
        assertTrue(AppUtils.updateRecord(app, "Items", name("changed"), second, false));
        // An ID with no row makes updateRecord return false.
        assertFalse(AppUtils.updateRecord(app, "Items", name("none"), 999, false));

        // queryRows returns the reader's row count, and ORDER BY ID puts the two rows in insert
        // order for the index checks below.
        assertEquals(2, AppUtils.queryRows(app, "SELECT * FROM Items ORDER BY ID", reader));
        assertEquals(first + ":first", rows.get(0));
        assertEquals(second + ":changed", rows.get(1));

        assertTrue(AppUtils.deleteRecords(app, "Items"));
        // After deleteRecords with only a table name, the same reader counts 0 rows.
        assertEquals(0, AppUtils.queryRows(app, "SELECT * FROM Items", reader));
    }
}
