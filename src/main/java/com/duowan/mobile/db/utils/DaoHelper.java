/*
 * Maps classes and fields to table and column names, reads typed values from a Cursor by column
 * name, and sorts field types into the TYPE_ codes used to pick a storage format. Objects that are
 * not basic types are stored by Java serialization wrapped in Base64 text, and read back with
 * decodeSerializable. printSql is a logging aid that formats the statement and bind arguments of a
 * BaseDao.DBOp.
 */
package com.duowan.mobile.db.utils;

import android.database.Cursor;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.utils.AssertUtil;
import com.duowan.mobile.utils.ReflectionUtils;
import com.duowan.mobile.utils.YLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;

public class DaoHelper {
    /**
     * The table name is the bare simple name, so two classes with the same simple name in
     * different packages map to the same table.
     */
    public static String tableNameOf(Class<?> clz) {
        final String name = clz.getSimpleName();
        return name;
    }

    /**
     * The column name is the field's declared name, with no case change or prefix.
     */
    public static String columnNameOf(Field field) {
        return field.getName();
    }

    /**
     * Each helper looks the column up by name on every call, so the cursor must already sit on a
     * row and the name must match the column exactly.
     */
    public static int getInt(String name, Cursor cursor) {
        int index = cursor.getColumnIndex(name);
        return cursor.getInt(index);
    }

    public static long getLong(String name, Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(name));
    }

    public static boolean getBool(String name, Cursor cursor) {
        // Booleans are stored as integers: 0 reads false and any other value, such as 1 or 2,
        // reads true.
        return cursor.getInt(cursor.getColumnIndex(name)) != 0;
    }

    public static String getString(String name, Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(name));
    }

    public static float getFloat(String name, Cursor cursor) {
        return cursor.getFloat(cursor.getColumnIndex(name));
    }

    public static double getDouble(String name, Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex(name));
    }

    public static byte [] getBytes(String name, Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(name));
    }

    /**
     * DB表字段类型
     */
    public static final int TYPE_UNSUPPORTED = 0;
    /**
     * Codes returned by getInterpretationTypeOf; callers switch on them to choose how a field is
     * written and read.
     */
    public static final int TYPE_PRIMITIVE = 1;
    public static final int TYPE_SERIALIZABLE = 2;
    public static final int TYPE_BOOLEAN = 3;
    
    /**
     * Checks run in order and the first match wins. String is caught as TYPE_PRIMITIVE, and
     * Boolean as TYPE_BOOLEAN, before the serializable test is reached.
     */
    public static int getInterpretationTypeOf(Class<?> type) {
        if (isBasicType(type)) {
            return TYPE_PRIMITIVE;
        }  
       else if (isBooleanType(type)){
    	return TYPE_BOOLEAN;
       }
        else if (ReflectionUtils.implementsSerializable(type)) {
            return TYPE_SERIALIZABLE;
        }
        else {
            return TYPE_UNSUPPORTED;
        }
    }
    
    /**
     * Unlike getInterpretationTypeOf, this also accepts parcelable types, and it has no separate
     * check for boolean types.
     */
    public static boolean isSupportedType(Class<?> type) {
        return isBasicType(type)
                || ReflectionUtils.implementsSerializable(type)
                || ReflectionUtils.implementsParcelable(type);
    }
    
    public static boolean isBooleanType(Class<?> type){
    	if(type.equals(Boolean.TYPE) || type.equals(Boolean.class)){
    		return true;
    	}
    	else{
    		return false;
    	}
    }
    
    /**
     * Covers the primitive and boxed forms of byte, short, char, int, long, float and double, plus
     * String. Boolean is handled separately by isBooleanType.
     */
    public static boolean isBasicType(Class<?> type) {
        return type.equals(Byte.TYPE)
                || type.equals(Byte.class)
                || type.equals(Short.TYPE)
                || type.equals(Short.class)
                || type.equals(Character.TYPE)
                || type.equals(Character.class)
                || type.equals(Integer.TYPE)
                || type.equals(Integer.class)
                || type.equals(Long.TYPE)
                || type.equals(Long.class)
                || type.equals(Float.TYPE)
                || type.equals(Float.class)
                || type.equals(Double.TYPE)
                || type.equals(Double.class)
                || type.equals(String.class);
    }

    /**
     * Any exception from the throwing variant is logged and becomes a null return, so callers must
     * treat null as a failed encode.
     */
    public static String encodeSerializable(Serializable o) {
        try {
            return encodeSerializableOrThrow(o);
        } catch (Exception e) {
            YLog.error(DaoHelper.class, "encodedSerializable fail, %s", e);
        }
        return null;
    }

    public static String encodeSerializableOrThrow(Serializable o) throws IOException {
        AssertUtil.assertNotNull(o);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Writes the whole object graph into memory. Every reachable object must itself be
        // serializable, or writeObject throws.
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(o);
        // Base64.DEFAULT inserts line breaks into the text. decodeSerializable uses the same flag,
        // so the round trip matches.
        String ret = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        YLog.debug("DaoHelper", "mlee encoded Serializable string is %s.", ret);

        return ret;
    }

    /**
     * A null string returns null without any assertion. An empty string reaches assertNotZero
     * instead.
     */
    public static Object decodeSerializable(String encodedStr) {
        if(encodedStr == null) {
            YLog.debug("DaoHelper", "mlee encodeStr is null.");
            return null;
        }
        else {
            
            AssertUtil.assertNotZero(encodedStr.length());
            byte[] bytes = Base64.decode(encodedStr, Base64.DEFAULT);
            return decodeSerializable(bytes);
        }
    }

    public static Object decodeSerializable(final byte[] encoded) {
        // Null or empty input returns null before any stream is opened. This is why the assertion
        // below cannot see null.
        if (encoded == null || encoded.length == 0) {
            return null;
        }
        AssertUtil.assertNotNull(encoded);

        // o stays null when reading fails, so a failed read and a stored null both return null.
        Object o = null;
        final ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
        try {
            final ObjectInputStream ois = new ObjectInputStream(bais);
            o = ois.readObject();
        } catch(StreamCorruptedException e) {
            // Logs the raw bytes both as text and as Base64, so a corrupted blob can be inspected
            // in the log.
            YLog.error(DaoHelper.class, "mlee StreamCorruptedException source length: %d, %s, %s.",
                    encoded.length, new String(encoded), Base64. encode(encoded, Base64.DEFAULT));
            YLog.error(DaoHelper.class, e);
        } catch(Exception e) {
            YLog.error(DaoHelper.class, "Exception when decodeSerializable %s, bytes len %d", e,
                    encoded.length);
        }
        return o;
    }
    
    public static void printSql(BaseDao.DBOp op) {
        	// Builds "sql = <statement>, [a, b]". For example, ("SELECT ?", ["x","y"]) gives "sql
        	// = SELECT ?, [x, y]". If getSql returns null, only "sql = " is logged, and a non-null
        	// pair must carry a non-null argument array.
        	Pair<String, String[]> strs = op.getSql();
        	String slog = "sql = ";
        
        if (strs != null) {
        				slog += strs.first;
        				slog += ", [";
    	for (int i = 0; i < strs.second.length; ++i) {
            if (i > 0) {
                slog += ", ";
            }
            slog += strs.second[i];
        }
    	slog += "]";
    }
      Log.i("jdoe", slog);
   }
}
