/*
 * Unchecked error for failed database reads, writes or row mapping.
 */
package com.duowan.mobile.db.utils;

public class DataAccessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DataAccessException(String message) {
        super(message);
    }
}
