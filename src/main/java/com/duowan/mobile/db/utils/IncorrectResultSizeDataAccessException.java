/*
 * Reports a query whose row count differed from the expected one, e.g. "Incorrect result size:
 * expected 1, actual 3".
 */
package com.duowan.mobile.db.utils;

public class IncorrectResultSizeDataAccessException extends DataAccessException {
    private static final long serialVersionUID = 1L;

    public IncorrectResultSizeDataAccessException(int expectedSize, int actualSize) {
        super("Incorrect result size: expected " + expectedSize + ", actual " + actualSize);
    }
}
