/*
 * Stand-in for the analytics SDK's worker: one thread that runs the collector's loads, saves and reports
 * in turn.
 */
package com.yy.statis.inner.implementation;

import com.yy.statis.inner.util.L;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class TaskExecutor {
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public boolean isTerminated() {
        return mExecutor.isShutdown();
    }

    public void submit(final Runnable task) {
        try {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        L.error(TaskExecutor.class, "task %s failed: %s", task, e);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            L.warn(this, "executor shut down, task %s dropped", task);
        }
    }

    public void shutDownNow() {
        mExecutor.shutdownNow();
    }
}
