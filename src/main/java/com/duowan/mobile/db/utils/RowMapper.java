/*
 * Turns the cursor's current row into one object; rowNum counts from 0.
 */
package com.duowan.mobile.db.utils;

import android.database.Cursor;

public interface RowMapper<T> {
    T mapRow(Cursor cursor, int rowNum);
}
