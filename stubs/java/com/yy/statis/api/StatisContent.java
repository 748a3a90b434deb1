package com.yy.statis.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's event content: named values, kept in the order put.
 */
public class StatisContent {
    private final Map<String, String> mValues = new LinkedHashMap<String, String>();

    public void put(String key, int value) {
        mValues.put(key, Integer.toString(value));
    }

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
