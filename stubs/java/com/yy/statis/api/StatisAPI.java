package com.yy.statis.api;

import android.content.Context;
import android.util.Log;

import com.yy.statis.inner.implementation.TaskManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the analytics SDK's entry point: reports are written to the log; the behaviour collector's
 * batches are posted as a form (uid and the three record lists as text) to the statistics host.
 */
public class StatisAPI {
    private static final String TAG = "StatisAPI";
    private static final StatisAPI sInstance = new StatisAPI();
    static final String BEHAVIOR_URL = "http://statis.example/behavior";
    private final Options mOptions = new Options();

    /** the SDK's settings that the collector reads */
    public static class Options {
        /** how many records make a batch worth sending, 1..100 */
        public int behaviorSendThreshold = 10;
    }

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

    public Options getOptions() {
        return mOptions;
    }

    /**
     * posts one batch of behaviour records on the SDK's worker, as they are now (the collector clears them
     * next); a null list is sent empty
     */
    public void reportBasicBehaviorInner(Context context, final int uid, AppaInfo appa, PageInfo page, EventInfo event) {
        final String form;
        try {
            form = "uid=" + uid + "&appa=" + text(appa) + "&page=" + text(page) + "&event=" + text(event);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        TaskManager.instance().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(BEHAVIOR_URL).openConnection();
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = c.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                    Log.d(TAG, "behavior report, uid " + uid + ": " + c.getResponseCode());
                    c.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "behavior report failed", e);
                }
            }
        });
    }

    private static String text(Info<?> info) throws java.io.UnsupportedEncodingException {
        return URLEncoder.encode(info == null ? "[]" : info.toString(), "UTF-8");
    }
}
