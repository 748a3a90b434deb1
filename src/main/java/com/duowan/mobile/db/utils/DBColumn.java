package com.duowan.mobile.db.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field stored as a column of its class's table (see ObjectDBHelper and ObjectDao). A
 * non-empty indexType gives the column an index.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBColumn {
    int[] indexType();

    boolean isPrimary();

    boolean isNotNull();
}
