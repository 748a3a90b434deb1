/*
 * Builds CREATE TABLE and CREATE INDEX statements by reflection over the classes registered
 * through setObjectTableClass, and drops those tables on a version change. Classes should be
 * registered before the database is first opened, because onCreate and onUpgrade read the list
 * only when the open helper runs them.
 */
package com.duowan.mobile.db.utils;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates one table per registered class from its @DBColumn fields (ObjectDao reads and writes
 * them). The statements say IF NOT EXISTS, so onCreate may run again on an open database.
 */
public class ObjectDBHelper extends DBHelper {
    private final List<Class<?>> mTableClasses = new ArrayList<Class<?>>();

    public ObjectDBHelper(String name, int version) {
        super(name, version);
    }

    public void setObjectTableClass(Class<?> cls) {
        mTableClasses.add(cls);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<?> cls : mTableClasses) {
            String table = DaoHelper.tableNameOf(cls);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
            List<String> keys = new ArrayList<String>();
            List<String> indexed = new ArrayList<String>();
            for (Field field : cls.getDeclaredFields()) {
                DBColumn column = field.getAnnotation(DBColumn.class);
                if (column == null) {
                    continue;
                }
                String name = DaoHelper.columnNameOf(field);
                sql.append(name).append(' ').append(sqlTypeOf(field.getType()));
                // Every column, the last one included, ends in ", ".
                sql.append(column.isNotNull() ? " NOT NULL, " : ", ");
                if (column.isPrimary()) {
                    keys.add(name);
                }
                if (column.indexType().length > 0) {
                    indexed.add(name);
                }
            }
            if (keys.isEmpty()) {
                // Without a key, the trailing ", " of the last column is cut. For example, "id
                // INTEGER, " ends as "id INTEGER".
                sql.setLength(sql.length() - 2);
            } else {
                // The last column's ", " stays as the separator before the key clause, e.g. "(a
                // INTEGER, b TEXT, PRIMARY KEY (a))".
                sql.append("PRIMARY KEY (").append(TextUtils.join(", ", keys)).append(')');
            }
            db.execSQL(sql.append(')').toString());
            for (String name : indexed) {
                // Each index is named table_column, so IF NOT EXISTS skips an index that already
                // exists on a rerun.
                db.execSQL("CREATE INDEX IF NOT EXISTS " + table + "_" + name + " ON " + table + " (" + name + ")");
            }
        }
    }

    /**
     * Drops and re-creates the tables; stored rows are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Class<?> cls : mTableClasses) {
            // The version numbers are not read, and tables of classes that are no longer
            // registered are left in place.
            db.execSQL("DROP TABLE IF EXISTS " + DaoHelper.tableNameOf(cls));
        }
        onCreate(db);
    }

    private static String sqlTypeOf(Class<?> type) {
        // Booleans are stored as 1 or 0, the same values toArg binds.
        if (DaoHelper.getInterpretationTypeOf(type) == DaoHelper.TYPE_BOOLEAN) {
            return "INTEGER";
        }
        if (type == Float.TYPE || type == Float.class || type == Double.TYPE || type == Double.class) {
            return "REAL";
        }
        // Other types that DaoHelper counts as basic, except String and char, get INTEGER.
        // Everything else, Serializable encodings included, falls through to TEXT.
        if (DaoHelper.isBasicType(type) && type != String.class && type != Character.TYPE
                && type != Character.class) {
            return "INTEGER";
        }
        return "TEXT";
    }
}
