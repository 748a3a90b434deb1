/*
 * Stand-in for the analytics SDK's log: android.util.Log under the tag StatisSDK.
 */
package com.yy.statis.inner.util;

import android.util.Log;

public class L {
    private static final String TAG = "StatisSDK";

    public static void brief(String fmt, Object... args) {
        Log.v(TAG, format(null, fmt, args));
    }

    public static void debug(Object tag, String fmt, Object... args) {
        Log.d(TAG, format(tag, fmt, args));
    }

    public static void info(Object tag, String fmt, Object... args) {
        Log.i(TAG, format(tag, fmt, args));
    }

    public static void warn(Object tag, String fmt, Object... args) {
        Log.w(TAG, format(tag, fmt, args));
    }

    public static void error(Object tag, String fmt, Object... args) {
        Log.e(TAG, format(tag, fmt, args));
    }

    private static String format(Object tag, String fmt, Object... args) {
        String text;
        try {
            text = String.format(fmt, args);
        } catch (RuntimeException e) {
            text = fmt;
        }
        if (tag == null) {
            return text;
        }
        String name = tag instanceof Class ? ((Class<?>) tag).getSimpleName() : tag.getClass().getSimpleName();
        return name + ": " + text;
    }
}
