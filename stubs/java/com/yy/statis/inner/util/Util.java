/*
 * Stand-in for the analytics SDK's helpers: the clocks (cpu = time since boot, wall = the calendar), unit
 * changes and the network check.
 */
package com.yy.statis.inner.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

public class Util {
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static long cpuMillis() {
        return SystemClock.elapsedRealtime();
    }

    public static int cpuSec() {
        return millisToSec(cpuMillis());
    }

    public static long wallTimeMillis() {
        return System.currentTimeMillis();
    }

    public static int wallTimeSec() {
        return millisToSec(wallTimeMillis());
    }

    public static int millisToSec(long millis) {
        return longToInt(millis / 1000);
    }

    public static int longToInt(long value) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    public static boolean empty(String s) {
        return s == null || s.length() == 0;
    }
}
