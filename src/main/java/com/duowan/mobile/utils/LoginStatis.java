/*
 * Times logins for statistics. reportBegin stamps the start on the elapsed-realtime clock and
 * counts the begin, and onConnect stores a connect duration supplied by the caller. reportEnd or
 * reportTimeout computes the elapsed login time, decrements the count, warns when begins and ends
 * do not balance, and sends a custom success or failure event. All state is static and shared by
 * every caller.
 */
package com.duowan.mobile.utils;

import android.os.SystemClock;

import com.yy.statis.api.StatisAPI;
import com.yy.statis.api.StatisContent;

public class LoginStatis {
    private static final String ACT_SUCCESS = "mbsdkLoggedIn";
    private static final String ACT_FAILED = "mbsdkLogInFailed";
    private static final String DURATION_TO_CONNECT = "durationToConnect";
    private static final String DURATION_TO_LOGIN = "durationToLogin";
    private static final String UID = "uid";
    private static final String USER_NAME = "userName";

    private static volatile long mStartLoginMillis;
    private static volatile long mConnectTime;
    private static volatile String mUserName;
    /**
     * Begins minus ends; for example, two begins followed by one end leaves 1, and a mismatch
     * warning is logged.
     */
    private static volatile int mBeginCalledTimes;

    public static void reportBegin() {
        reportBegin(null);
    }

    public static void reportBegin(String username) {
        mStartLoginMillis = SystemClock.elapsedRealtime();
        mBeginCalledTimes++;
        mUserName = username;
        YLog.verbose(LoginStatis.class, "begin login %s", username);
    }

    /**
     * Uses the user-name variant only when a name was given at begin; in that case the uid is
     * reported as 0.
     */
    public static void reportTimeout() {
        String userName = mUserName;
        if (userName != null) {
            reportEnd(false, userName, 0);
            YLog.verbose(LoginStatis.class, "login timeout, user %s", userName);
        } else {
            reportEnd(false);
            YLog.verbose(LoginStatis.class, "login timeout");
        }
    }

    public static void reportEnd(boolean success, String userName, int uid) {
        // A null userName falls back to the name stored by reportBegin.
        String user = userName == null ? mUserName : userName;
        long connectDuration = mConnectTime;
        // elapsedRealtime ignores wall-clock changes. Without a prior reportBegin the start is 0,
        // so the duration equals the time since boot.
        long loginDuration = SystemClock.elapsedRealtime() - mStartLoginMillis;

        StatisContent content = new StatisContent();
        content.put(UID, uid);
        content.put(USER_NAME, user);
        // The connect duration is sent as text, the login duration as a truncated int; for
        // example, 1500 ms stays 1500.
        content.put(DURATION_TO_CONNECT, Long.toString(connectDuration));
        content.put(DURATION_TO_LOGIN, (int)loginDuration);

        mBeginCalledTimes--;
        warnIfBeginCallTimesNot0();
        StatisAPI.instance().reportCustom(success ? ACT_SUCCESS : ACT_FAILED, content);

        YLog.verbose(LoginStatis.class,
                "login end , success %b, user %s, uid %d, connect duration %d, login duration %d", success, user, uid,
                connectDuration, loginDuration);
    }

    /**
     * Same event as the variant above but without uid and user name.
     */
    public static void reportEnd(boolean success) {
        long connectDuration = mConnectTime;
        long loginDuration = SystemClock.elapsedRealtime() - mStartLoginMillis;

        StatisContent content = new StatisContent();
        content.put(DURATION_TO_CONNECT, Long.toString(connectDuration));
        content.put(DURATION_TO_LOGIN, (int)loginDuration);

        mBeginCalledTimes--;
        warnIfBeginCallTimesNot0();
        StatisAPI.instance().reportCustom(success ? ACT_SUCCESS : ACT_FAILED, content);

        YLog.verbose(LoginStatis.class,
                "login end, success %b, connect duration %d, login duration %d", success, connectDuration, loginDuration);
    }

    private static void warnIfBeginCallTimesNot0() {
        int times = mBeginCalledTimes;
        if (times != 0) {
            YLog.warn(LoginStatis.class, "login statis : begin and end mismatch : %d", times);
        }
    }

    public static void onConnect(boolean connected, long connectTime) {
        // Stores connectTime unchanged and keeps it for every later report until the next call;
        // connected is only logged.
        LoginStatis.mConnectTime = connectTime;
        YLog.verbose(LoginStatis.class,
                "on connect %b, duration %d", connected, connectTime);
    }
}
