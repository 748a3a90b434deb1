/*
 * Maps objects of one class to table rows by reflection. The constructor collects the @DBColumn
 * fields once. The write and query methods build DBOp statements from those fields. mapRow is the
 * RowMapper handed to every query, and it rebuilds objects from rows. Values go in through valueOf
 * and come back through DaoHelper's readers, so a field's stored form and its read form must
 * match. Every call runs on the database last bound through setDatabase.
 */
package com.duowan.mobile.db.dao;

import android.database.Cursor;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DaoHelper;
import com.duowan.mobile.db.utils.DataAccessException;
import com.duowan.mobile.db.utils.RowMapper;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A DAO of the table that ObjectDBHelper creates for T: one row per object, one column per
 * @DBColumn field, keyed by the isPrimary fields.
 */
public class ObjectDao<T> extends BaseDao implements RowMapper<T> {
    private final Class<T> mClass;
    private final List<Field> mFields = new ArrayList<Field>();
    private final List<Field> mKeys = new ArrayList<Field>();

    protected ObjectDao(Class<T> cls) {
        super(DaoHelper.tableNameOf(cls));
        mClass = cls;
        // Only fields declared on the class itself are read, not inherited ones. The order
        // getDeclaredFields gives sets the column order of every insert and the order of mKeys.
        for (Field field : cls.getDeclaredFields()) {
            DBColumn column = field.getAnnotation(DBColumn.class);
            if (column != null) {
                // setAccessible lets private fields be read and set later in valueOf and mapRow.
                field.setAccessible(true);
                mFields.add(field);
                if (column.isPrimary()) {
                    mKeys.add(field);
                }
            }
        }
    }

    /**
     * Replaces the row with the same primary key, if there is one.
     */
    public void insert(T obj) {
        // Every @DBColumn field is written, null ones included; toArg turns a null into a null
        // bind argument.
        DBOp op = getDBOp(0);
        for (Field field : mFields) {
            op.addValuePair(DaoHelper.columnNameOf(field), valueOf(field, obj));
        }
        op.execute();
    }

    public void insert(final List<T> objs) {
        // The loop runs through the bound template's runInTrans, so every insert goes through that
        // one call.
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for (T obj : objs) {
                    insert(obj);
                }
            }
        });
    }

    public List<T> queryAll() {
        return getDBOp(2).query(this);
    }

    /**
     * The row whose primary key equals that of keyHolder, or null.
     */
    public T queryByKey(T keyHolder) {
        DBOp op = getDBOp(2);
        // When the class has no primary-key field, no condition is added and the select reads
        // every row of the table.
        for (Field field : mKeys) {
            op.addWhereCondition(DaoHelper.columnNameOf(field), "=", valueOf(field, keyHolder));
        }
        return op.queryForObject(this);
    }

    /**
     * Deletes by the first primary-key column (the only one of a table this is called on).
     */
    public void deleteBySoleColKey(Object key) {
        // For a key made of several columns, only the first is matched, so every row sharing that
        // value is deleted.
        getDBOp(3).addWhereCondition(DaoHelper.columnNameOf(mKeys.get(0)), "=", key).execute();
    }

    public void deleteAll() {
        // With no condition, this deletes every row of the table.
        getDBOp(3).execute();
    }

    public int getTotalCount() {
        // Builds SELECT count(*) FROM the table and reads back its single value.
        return getDBOp(2).addOpColumn("count(*)").queryForInt();
    }

    @Override
    public T mapRow(Cursor cursor, int rowNum) {
        try {
            // Needs a no-argument constructor, of any visibility. Without one, the exception below
            // is raised.
            Constructor<T> constructor = mClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            T obj = constructor.newInstance();
            for (Field field : mFields) {
                String name = DaoHelper.columnNameOf(field);
                Class<?> type = field.getType();
                // A NULL column is skipped for a primitive field, so the field keeps the value the
                // constructor gave it, because setting null there would fail.
                if (cursor.isNull(cursor.getColumnIndex(name))) {
                    if (!type.isPrimitive()) {
                        field.set(obj, null);
                    }
                } else if (DaoHelper.getInterpretationTypeOf(type) == DaoHelper.TYPE_BOOLEAN) {
                    field.set(obj, DaoHelper.getBool(name, cursor));
                } else if (DaoHelper.getInterpretationTypeOf(type) == DaoHelper.TYPE_SERIALIZABLE) {
                    // Serializable fields are stored as encoded text by valueOf and decoded back
                    // here.
                    field.set(obj, DaoHelper.decodeSerializable(DaoHelper.getString(name, cursor)));
                } else {
                    field.set(obj, readBasic(type, name, cursor));
                }
            }
            return obj;
        } catch (Exception e) {
            // Any reflection or read failure is rethrown as an unchecked DataAccessException that
            // names the class.
            throw new DataAccessException("mapRow " + mClass.getName() + ": " + e);
        }
    }

    private static Object readBasic(Class<?> type, String name, Cursor cursor) {
        if (type == Integer.TYPE || type == Integer.class) {
            return DaoHelper.getInt(name, cursor);
        } else if (type == Long.TYPE || type == Long.class) {
            return DaoHelper.getLong(name, cursor);
        } else if (type == Short.TYPE || type == Short.class) {
            // Short and byte fields are read as int and then narrowed. For example, a stored 300
            // read into a byte gives 44.
            return (short) DaoHelper.getInt(name, cursor);
        } else if (type == Byte.TYPE || type == Byte.class) {
            return (byte) DaoHelper.getInt(name, cursor);
        } else if (type == Float.TYPE || type == Float.class) {
            return DaoHelper.getFloat(name, cursor);
        } else if (type == Double.TYPE || type == Double.class) {
            return DaoHelper.getDouble(name, cursor);
        } else if (type == Character.TYPE || type == Character.class) {
            // A char field takes the first character of the stored text.
            return DaoHelper.getString(name, cursor).charAt(0);
        }
        // Any other type, String included, is read as text.
        return DaoHelper.getString(name, cursor);
    }

    /**
     * The field's value as stored: a Serializable that is not a number, String or Boolean as
     * Base64 text.
     */
    private static Object valueOf(Field field, Object obj) {
        try {
            Object value = field.get(obj);
            // Only types that DaoHelper treats as Serializable are encoded. A null stays null and
            // binds as NULL.
            if (value != null && DaoHelper.getInterpretationTypeOf(field.getType()) == DaoHelper.TYPE_SERIALIZABLE) {
                return DaoHelper.encodeSerializable((Serializable) value);
            }
            return value;
        } catch (IllegalAccessException e) {
            throw new DataAccessException(e.toString());
        }
    }
}
