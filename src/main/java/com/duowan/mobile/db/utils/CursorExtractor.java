/*
 * Turns a cursor's rows into a list through a RowMapper, stopping at the row cap when one is set.
 */
package com.duowan.mobile.db.utils;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the rows of a cursor, at most maxRows of them when maxRows is positive.
 */
public class CursorExtractor<T> {
    private final RowMapper<T> mRowMapper;
    private final int mMaxRows;

    public CursorExtractor(RowMapper<T> rowMapper) {
        this(rowMapper, 0);
    }

    public CursorExtractor(RowMapper<T> rowMapper, int maxRows) {
        mRowMapper = rowMapper;
        mMaxRows = maxRows;
    }

    public List<T> extractData(Cursor cursor) {
        List<T> results = new ArrayList<T>();
        int rowNum = 0;
        // The cap is tested before moveToNext, so with maxRows 2 the cursor moves only twice.
        // rowNum starts at 0.
        while ((mMaxRows <= 0 || rowNum < mMaxRows) && cursor.moveToNext()) {
            results.add(mRowMapper.mapRow(cursor, rowNum++));
        }
        return results;
    }
}
