/*
 * Runs jobs on a fixed-size executor, wrapping each job in a Worker that is at once the Runnable,
 * the caller's Future and the job's JobContext. A worker stays in a shared set from submit until
 * it finishes, which lets shutdownNow reach every job still queued or running. Cancelling only
 * sets a flag and calls the job's cancel listener, so the job must poll isCancelled or react in
 * that listener to stop. Whether a job ran, threw or was skipped, its worker becomes done, wakes
 * waiters in get, then calls the FutureListener on the pool thread.
 */
package net.zendalia.yuntu.framework.threadpool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import android.os.Process;

/**
 * A fixed pool of threads running {@link Job}s. Each submitted job gets a {@link Future}; the
 * job sees its own {@link JobContext} to learn of a cancel, and the {@link FutureListener} is
 * told when the job has ended, cancelled or not.
 */
public class ThreadPool {

    public interface Job<T> {
        T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();

        void setCancelListener(CancelListener listener);
    }

    public interface CancelListener {
        void onCancel();
    }

    private final ThreadPoolExecutor mExecutor;

    private final Set<Worker<?>> mWorkers = new HashSet<Worker<?>>();

    public ThreadPool(int threads) {
        this(threads, new PriorityThreadFactory("thread-pool", Process.THREAD_PRIORITY_BACKGROUND));
    }

    public ThreadPool(int threads, ThreadFactory factory) {
        // Core and maximum sizes are equal and the queue is unbounded, so at most threads jobs run
        // at once and the rest wait in order.
        mExecutor = new ThreadPoolExecutor(threads, threads, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), factory);
    }

    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> w = new Worker<T>(job, listener);
        // Added before execute, so a job that finishes quickly never removes itself before it was
        // added.
        synchronized (mWorkers) {
            mWorkers.add(w);
        }
        mExecutor.execute(w);
        return w;
    }

    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    /** Takes no new jobs; those already submitted still run. */
    public void shutdown() {
        mExecutor.shutdown();
    }

    /**
     * Takes no new jobs and cancels every job not yet done: the queued ones end without running,
     * so each listener is still told.
     */
    public void shutdownNow() {
        mExecutor.shutdown();
        synchronized (mWorkers) {
            // Walks a copy: cancel listeners run with the set's lock held, and since that lock is
            // reentrant they could change the set on this same thread.
            for (Worker<?> w : new ArrayList<Worker<?>>(mWorkers)) {
                w.cancel();
            }
        }
    }

    public boolean isShutdown() {
        return mExecutor.isShutdown();
    }

    private class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        private CancelListener mCancelListener;
        /**
         * Volatile, so the unsynchronized isCancelled polled by the job sees a cancel at once.
         */
        private volatile boolean mIsCancelled;
        private boolean mIsDone;
        private T mResult;

        Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run() {
            T result = null;
            try {
                // A worker cancelled while still queued skips its job but still completes below,
                // with a null result.
                if (!mIsCancelled) {
                    result = mJob.run(this);
                }
            } catch (Throwable ex) {
                // A throwing job is treated as done with a null result, so waiters and the
                // listener are still released.
                ex.printStackTrace();
            }
            synchronized (mWorkers) {
                mWorkers.remove(this);
            }
            synchronized (this) {
                setCancelListener(null);
                mResult = result;
                mIsDone = true;
                // Wakes every thread blocked in waitDone or get.
                notifyAll();
            }
            // Called outside the worker's lock, so a listener can call get, which returns at once,
            // without holding the lock.
            if (mListener != null) {
                mListener.onFutureDone(this);
            }
        }

        @Override
        public synchronized void cancel() {
            // Repeated cancels and cancels after completion do nothing, so cancel calls the
            // listener at most once.
            if (mIsCancelled || mIsDone) {
                return;
            }
            mIsCancelled = true;
            if (mCancelListener != null) {
                mCancelListener.onCancel();
            }
        }

        @Override
        public boolean isCancelled() {
            return mIsCancelled;
        }

        @Override
        public synchronized boolean isDone() {
            return mIsDone;
        }

        @Override
        public synchronized T get() {
            waitDone();
            return mResult;
        }

        @Override
        public synchronized void waitDone() {
            while (!mIsDone) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    // An interrupt ends the wait early, so get can return null before the job is
                    // done.
                    return;
                }
            }
        }

        @Override
        public synchronized void setCancelListener(CancelListener listener) {
            mCancelListener = listener;
            // A job that registers its listener after being cancelled hears of the cancel at once.
            if (mIsCancelled && mCancelListener != null) {
                mCancelListener.onCancel();
            }
        }
    }
}
