package com.duowan.mobile.im.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.duowan.mobile.framework.BasicConfig;

/**
 * What the SMS registration keeps between the SMS and the password query: the imei, the time stamp
 * and the SP number of the last SMS, and when the SP numbers were last received.
 */
public class SmsRegisterUtil {
    private static final String PREFS = "SmsRegister";
    private static final String IMEI = "imei";
    private static final String TIMESTAMP = "timestamp";
    private static final String SP_NUMBER = "spNumber";
    private static final String SP_QUERY_TIME = "spQueryTime";

    private static SharedPreferences prefs() {
        return BasicConfig.instance().context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void onStartRegister(String imei, String timeStamp, String spNumber) {
        prefs().edit().putString(IMEI, imei).putString(TIMESTAMP, timeStamp).putString(SP_NUMBER, spNumber).apply();
    }

    public static String getLastUsedTimestamp() {
        return prefs().getString(TIMESTAMP, null);
    }

    public static String getLastUsedSpNumber() {
        return prefs().getString(SP_NUMBER, null);
    }

    public static void putSpQueryTimeStamp(long millis) {
        prefs().edit().putLong(SP_QUERY_TIME, millis).apply();
    }

    /** a registration of the account that logs out is over */
    public static void onUserLogout() {
        prefs().edit().remove(IMEI).remove(TIMESTAMP).remove(SP_NUMBER).apply();
    }
}
