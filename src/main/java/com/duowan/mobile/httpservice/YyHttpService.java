package com.duowan.mobile.httpservice;

import com.duowan.mobile.utils.YLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the HTTP requests on a small pool and hands each result to YyHttpServiceNotifier under
 * the request's message.
 */
public class YyHttpService {
    private static final int THREADS = 3;
    private static final YyHttpService sInstance = new YyHttpService();
    private ExecutorService mPool;

    public static YyHttpService getInstance() {
        return sInstance;
    }

    /** where a download is written until it is complete */
    public static String getDownloadTempPath(String path) {
        return path + ".tmp";
    }

    synchronized void schedule(final YyHttpRequestWrapper.ScheduleRequestBase req) {
        if (mPool == null) {
            mPool = Executors.newFixedThreadPool(THREADS);
        }
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                YyHttpTaskBase task = req.createTask();
                try {
                    task.setParams(req);
                    task.doRun();
                } catch (Exception e) {
                    YLog.error(YyHttpService.class, e);
                    task.getResult().mResult = HttpResultBase.Result.Fail_Exception;
                    task.getResult().mException = e;
                }
                YyHttpServiceNotifier.notifyResult(req.mMsg, task.getResult());
            }
        });
    }

    /** drops the queued requests; later ones start a new pool */
    public synchronized void stop() {
        if (mPool != null) {
            mPool.shutdownNow();
            mPool = null;
        }
    }
}
