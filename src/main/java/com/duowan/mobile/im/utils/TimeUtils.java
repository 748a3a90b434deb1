package com.duowan.mobile.im.utils;

/**
 * The clock as the IM code keeps it: seconds for message ids and server times, milliseconds for
 * local time stamps.
 */
public class TimeUtils {
    public static int curSec() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static long curTimeInMillis() {
        return System.currentTimeMillis();
    }
}
