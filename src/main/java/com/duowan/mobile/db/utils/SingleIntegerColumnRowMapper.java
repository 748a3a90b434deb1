package com.duowan.mobile.db.utils;

import android.database.Cursor;

/**
 * Reads column 0 of each row; a NULL value reads as null.
 */
public class SingleIntegerColumnRowMapper implements RowMapper<Integer> {
    @Override
    public Integer mapRow(Cursor cursor, int rowNum) {
        return cursor.isNull(0) ? null : cursor.getInt(0);
    }
}
