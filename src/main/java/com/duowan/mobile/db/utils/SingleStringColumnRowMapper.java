/*
 * Maps the rows of a one-column query to Strings through Cursor.getString.
 */
package com.duowan.mobile.db.utils;

import android.database.Cursor;

/**
 * Reads column 0 of each row.
 */
public class SingleStringColumnRowMapper implements RowMapper<String> {
    @Override
    public String mapRow(Cursor cursor, int rowNum) {
        return cursor.getString(0);
    }
}
