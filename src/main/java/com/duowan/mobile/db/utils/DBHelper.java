package com.duowan.mobile.db.utils;

import android.database.sqlite.SQLiteOpenHelper;

import com.duowan.mobile.framework.BasicConfig;

/**
 * An SQLiteOpenHelper on the SDK's application context (BasicConfig), opened by BaseManager.
 */
public abstract class DBHelper extends SQLiteOpenHelper {
    public DBHelper(String name, int version) {
        super(BasicConfig.instance().context(), name, null, version);
    }
}
