/*
 * Wraps one SQLiteDatabase to run actions in a transaction, execute statements, and map query
 * cursors into lists through CursorExtractor and a RowMapper. Most failures are logged and turned
 * into empty lists, null or 0 rather than thrown. Writes that hit SQLiteDiskIOException are
 * retried after a short sleep. queryForObject, queryForInt, queryForString and queryForLong are
 * built on the private query method.
 */
package com.duowan.mobile.db.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.SystemClock;
import android.util.Log;

import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqliteTemplate {
    /**
     * Each retry sleeps 100 ms, so a write makes at most 6 attempts and sleeps about 500 ms in
     * total.
     */
    private static final int MAX_RETRY_TIMES = 5;

    private SQLiteDatabase db;

    public SqliteTemplate(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * An exception from the action is logged and swallowed. setTransactionSuccessful is then
     * skipped, so endTransaction rolls the work back, and the caller is never told.
     */
    public void runInTrans(Runnable action) {
        try {
            db.beginTransaction();
            action.run();
            db.setTransactionSuccessful();

        } catch(Exception e) {
            YLog.error(this, "runInTrans, e = " + e);
            YLog.printStackTraces(e.getStackTrace(), "jdoe");
        } finally {
            try {
                db.endTransaction();
            } catch(Exception e) {
                Log.d(this.getClass().getName(), "endTransaction, e = " + e);
            }
        }
    }

    public <T> List<T> query(String sql, String[] selectionArgs, RowMapper<T> rm)
            throws DataAccessException {
        List<T> ret = query(sql, selectionArgs, new CursorExtractor<T>(rm));
        // The private query returns null on any error, and this turns both errors and no rows into
        // an empty list, so callers cannot tell them apart.
        if(ret == null || ret.size() == 0) {
            return new ArrayList<T>();
        }
        return ret;
    }

    public <T> T queryForObject(String sql, String[] selectionArgs, RowMapper<T> rm)
            throws DataAccessException {
        List<T> results = query(sql, selectionArgs, new CursorExtractor<T>(rm, 1));
        // Returns the first mapped row, or null when no row matches or the query failed.
        return results != null && results.size() != 0 ? results.get(0) : null;
    }

    public Integer queryForInt(String sql, String[] selectionArgs) {
        // requiredSingleResult throws unless exactly one row came back. That exception, a null
        // value and a failed query all give 0, so 0 is ambiguous.
        List<Integer> results = query(sql, selectionArgs, new CursorExtractor(new SingleIntegerColumnRowMapper(), 1));
        Integer value = 0;
        try {
            value = requiredSingleResult(results);
            if(value == null) {
                value = 0;
            }
        } catch(Exception e) {
            value = 0;
        }

        return value;
    }
    
    public Integer queryForInt(String sql) {
        // An empty array means the statement has no bind arguments.
        return queryForInt(sql, new String[0]);
    }
    
    public Integer queryForInt(String sql, String selectionArg) {
        return queryForInt(sql, new String[]{selectionArg});
    }

    public String queryForString(String sql, String[] selectionArgs) {
        List<String> results = query(sql, selectionArgs, new CursorExtractor(new SingleStringColumnRowMapper(), 1));
        return results != null && results.size() != 0 ? results.get(0) : null;
    }

    public Long queryForLong(String sql) {
        // Takes no bind arguments and returns null when there is no row or the query failed.
        List<Long> results = query(sql, new String[0], new CursorExtractor(new SingleLongColumnRowMapper(), 1));
        return results != null && results.size() != 0 ? results.get(0) : null;
    }

    public void execute(String sql, String [] bindargs) {
        // A null argument array is treated as no arguments, so execSQL always receives an array.
        if(bindargs == null) {
            bindargs = new String[0];
        }
        int retryTimes = 0;
        boolean retry = true;
        while(retry) {
            try {
                YLog.verbose("asmith", "%s", sql);
                // The arguments are copied into a list only so they log in bracketed form.
                ArrayList<String> list = new ArrayList<String>();
                for (int i=0; i<bindargs.length; i++){
                	list.add(bindargs[i]);
                }
                YLog.verbose("asmith", "%s", list.toString());
                db.execSQL(sql, bindargs);
                retry = false;
            } catch(Exception e) {
                YLog.verbose("jdoe", "DB Error : execute fail, exeception = %s, sql = %s.", e, sql);
                // Only SQLiteDiskIOException is retried. For example, disk errors on the first
                // five attempts raise retryTimes to 5, and a sixth failure falls to the else
                // branch.
                if(retryTimes < MAX_RETRY_TIMES && e instanceof SQLiteDiskIOException) {
                    retryTimes++;
                    SystemClock.sleep(100);
                } else {
                    retry = false;
                    // The detailed error log is written only when the failure came with no earlier
                    // retry, or after all retries were used.
                    if(retryTimes > 0 && retryTimes != MAX_RETRY_TIMES) {
                        break;
                    }
                    // Formats the statement as "sql, [a, b]" so the bound values appear in the
                    // error log.
                    StringBuilder sb = new StringBuilder(sql);
                    sb.append(", [");
                    for (int i = 0; i < bindargs.length; ++i) {
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(bindargs[i]);
                    }
                    sb.append("]");
                    YLog.error("jdoe", "DB Error : execute fail, exeception = %s, sql = %s.",
                            e, sb.toString());
                }
            }
        }
    }

    public void execute(String sql) {
        int retryTimes = 0;
        boolean retry = true;
        // Same retry rule as the overload above, but every final failure ends silently, with
        // nothing logged.
        while(retry) {
            try {
                db.execSQL(sql);
                retry = false;
            } catch(Exception e) {
                if(retryTimes < MAX_RETRY_TIMES && e instanceof SQLiteDiskIOException) {
                    retryTimes++;
                    SystemClock.sleep(100);
                } else {
                    retry = false;
                }
            }
        }
    }

    private <T> List<T> query(String sql, String[] selectionArgs, CursorExtractor<T> rse) {
        if(selectionArgs == null) {
            selectionArgs = new String[0];
        }
        Cursor cursor = null;
        // The cursor is closed in finally even if extraction throws, so the extractor must copy
        // rows out before returning. Any error is logged, and null is returned.
        try {
            cursor = db.rawQuery(sql, selectionArgs);
            return rse.extractData(cursor);
        } catch(Exception e) {
            YLog.error(this, e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private class SingleLongColumnRowMapper implements RowMapper<Long> {
        @Override
        public Long mapRow(Cursor cursor, int rowNum) {
            // Reads column 0 as a long, for single-value queries such as counts.
            return cursor.getLong(0);
        }
    }

    public static <T> T requiredSingleResult(Collection<T> results) throws DataAccessException {
        // Size is computed null-safely, so a null collection is reported as empty rather than
        // throwing NullPointerException.
        int size = (results != null ? results.size() : 0);
        if(size == 0) {
            // Throws with expected size 1 when there are no results. Three results give
            // IncorrectResultSizeDataAccessException(1, 3).
            throw new EmptyResultDataAccessException(1);
        }
        if(results.size() > 1) {
            throw new IncorrectResultSizeDataAccessException(1, size);
        }

        return results.iterator().next();
    }
}
