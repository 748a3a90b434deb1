/*
 * Runs tasks, identified by id, through the native RunTask in one of two ways. putToQueue runs
 * them one at a time on a dedicated HandlerThread, optionally delayed. putToExecutor runs them
 * concurrently on a pool of 20 threads. startQueue must run before any put or cancel because it
 * creates the handler, the pool and the cancel list. Cancelling only records the id; each task
 * checks the list when it runs.
 */
package com.duowan.mobile.media;

import android.os.Handler;
import android.os.HandlerThread;

import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskQueue {

    private HandlerThread mThread = null;
    private Handler mHandler = null;
    private ExecutorService mExecutor = null;
    private List<Long> mCancelList = null;

    public TaskQueue() {
        YLog.debug(this, "TaskQueue Inited");
    }

    public void startQueue() {
        mThread = new HandlerThread("TaskQueue working thread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mExecutor = Executors.newFixedThreadPool(20);
        mCancelList = Collections.synchronizedList(new ArrayList<Long>());
        YLog.debug(this, "TaskQueue started");
    }

    public void release() {
        if (mThread != null) {
            // quit drops messages still waiting, so delayed tasks not yet run are lost, while
            // shutdown still lets already submitted pool tasks finish.
            mThread.quit();
            mThread = null;
        }
        mHandler = null;
        if (mExecutor != null)
            mExecutor.shutdown();
        YLog.debug(this, "TaskQueue released");
    }

    public void putToQueue(long taskid, int callback, int context, int priority, int delayInMs) {
        // Handler tasks run in order of due time, one after another on the queue thread.
        mHandler.postDelayed(new RunningTask(taskid, callback, context, priority), delayInMs);
    }

    public void putToExecutor(long taskid, int callback, int context, int pri) {
        mExecutor.execute(new RunningTask(taskid, callback, context, pri));
    }

    public void cancelTask(long taskid) {
        YLog.debug(this, "Cancel task %d", taskid);
        // A cancelled id stays in the list until a task with that id runs. Cancelling after the
        // task has already run therefore skips the next task queued with the same id.
        mCancelList.add(taskid);
    }

    private class RunningTask implements Runnable {
        private long id;
        private int callback, context, priority;

        public RunningTask(long taskid, int cb, int ctx, int pri) {
            id = taskid;
            callback = cb;
            context = ctx;
            priority = pri;
        }

        @Override
        public void run() {
            // id boxes to Long, so this is remove(Object), which removes one matching entry rather
            // than an index. priority is only passed through; neither the handler nor the pool
            // orders by it.
            if (!mCancelList.remove(id))
                RunTask(id, callback, context, priority);
        }
    }

    private native void RunTask(long taskid, int callback, int context, int priority);
}
