package com.yy.statis.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's entry point: reports are written to the log, not sent.
 */
public class StatisAPI {
    private static final String TAG = "StatisAPI";
    private static final StatisAPI sInstance = new StatisAPI();

    public static StatisAPI instance() {
        return sInstance;
    }

    public void onStartApp(Context context) {
        Log.d(TAG, "start app " + context.getPackageName());
    }

    public void reportCustom(String act, StatisContent content) {
        Log.d(TAG, act + " " + content);
    }

    public void reportRun(int uid) {
        Log.d(TAG, "run, uid " + uid);
    }
}
