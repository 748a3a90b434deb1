/*
 * Reports a query that expected expectedSize rows and found none; the actual size is always 0.
 */
package com.duowan.mobile.db.utils;

public class EmptyResultDataAccessException extends IncorrectResultSizeDataAccessException {
    private static final long serialVersionUID = 1L;

    public EmptyResultDataAccessException(int expectedSize) {
        super(expectedSize, 0);
    }
}
