/*
 * Retries keyed requests on a single scheduled thread until they complete or reach their attempt
 * limit. addRequest records key to runnable in mMap, runs the runnable at once on the caller's
 * thread, and schedules a RequestTask after the timeout. When that task fires while mMap still
 * maps the key to the same runnable, it runs it again and reschedules; otherwise it stops.
 * onRequestComplete removes the key, which ends further retries. start must be called before
 * addRequest.
 */
package com.duowan.mobile.im.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RequestManager {
    /**
     * Counts total runs, including the first. With 2 and a 1000 ms timeout, the request runs at 0
     * and about 1000 ms, and the key is dropped at about 2000 ms.
     */
    private static final int MAX_RETRY = 2;
    /**
     * The identity of the value matters. A new addRequest with the same key replaces the runnable,
     * so the older RequestTask sees a different object and stops.
     */
    private ConcurrentHashMap<Object, Runnable> mMap = new ConcurrentHashMap<Object, Runnable>();
    private ScheduledExecutorService mThread;
    
    private class RequestTask implements Runnable{
        private Runnable mTask;
        private Object mKey;
        private long mTimeout;
        private int mRetry;
        private int mMaxRetry;
        public RequestTask(Runnable r, Object key, long timeout, int maxRetry) {
            mTask = r;
            mKey = key;
            mTimeout = timeout;
            mMaxRetry = maxRetry;
        }
        
        public void start() {
            if (mTask != null) {
                mTask.run();
                if (mThread != null && !mThread.isShutdown()) {
                    try {
                        mThread.schedule(this, mTimeout, TimeUnit.MILLISECONDS);
                    } catch (RejectedExecutionException e) {
                        // Drops the key only if it still maps to this runnable, leaving a newer
                        // request for the same key untouched.
                        mMap.remove(mKey, mTask);
                    }
                }
                // Counts the attempt even when no retry could be scheduled.
                mRetry++;
            }
        }

        @Override
        public void run() {
            Runnable r = mMap.get(mKey);
            if (r != null && r == mTask) {
                if (mRetry < mMaxRetry) {
                    start();
                } else {
                    mMap.remove(mKey);
                }
            }
        }
    }
    
    /**
     * Creates a fresh executor after stop, since shutdownNow leaves the old one permanently shut
     * down.
     */
    public synchronized void start() {
        if (mThread == null || mThread.isShutdown()) {
            mThread = Executors.newScheduledThreadPool(1);
        }
    }
    
    public synchronized void stop() {
        if (mThread != null) {
            // Discards pending retries but leaves mMap entries in place.
            mThread.shutdownNow();
        }
    }
    
    public void addRequest(Object key, Runnable request, long timeout) {
        addRequest(key, request, timeout, MAX_RETRY);
    }
    
    public void addRequest(Object key, Runnable request, long timeout, int maxRetry) {
        // Before start, or after stop, the request is neither recorded nor run.
        if (mThread != null && !mThread.isShutdown()) {
            mMap.put(key, request);
            // The first attempt runs on the caller's thread; retries run on the executor thread.
            new RequestTask(request, key, timeout, maxRetry).start();
        }
    }
    
    public void onRequestComplete(Object key) {
        mMap.remove(key);
    }
}
