/*
 * Stand-in for the video SDK's log (its Java part is not in the tree): android.util.Log.
 */
package com.lorlator.mobile.util;

public class Log {
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }
}
