/*
 * Tests ThreadPool with a single worker thread. Results reach get() and a FutureListener, shutdown
 * still runs queued jobs, cancel reaches a running job through its CancelListener, and shutdownNow
 * cancels the running job and skips queued ones while still calling their listener. Latches let
 * the test thread wait for the worker without sleeping. JUnit makes a new instance per test, so
 * the latches and mRan start fresh each time.
 */
package net.zendalia.yuntu.framework.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

/** Android's thread priorities need Robolectric; the app itself is not needed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThreadPoolTest {

    /**
     * Released only after the cancel listener is set, so a test that waits on it never cancels
     * before the job can hear it.
     */
    private final CountDownLatch mStarted = new CountDownLatch(1);
    /**
     * Released by mListener when the listened future is done, whether it ran or was skipped.
     */
    private final CountDownLatch mListened = new CountDownLatch(1);
    /**
     * Set only if mMarking actually runs.
     */
    private boolean mRan;

    private static ThreadPool.Job<String> value(final String v) {
        return new ThreadPool.Job<String>() {
            @Override
            public String run(ThreadPool.JobContext jc) {
                return v;
            }
        };
    }

    /** Runs until cancelled, then tells whether it saw the cancel. */
    private ThreadPool.Job<String> untilCancelled() {
        return new ThreadPool.Job<String>() {
            @Override
            public String run(ThreadPool.JobContext jc) {
                // The job blocks on its own latch, which only onCancel releases. It returns
                // "stopped" if the context reports the cancel and "interrupted" if the thread is
                // interrupted first.
                final CountDownLatch cancelled = new CountDownLatch(1);
                jc.setCancelListener(new ThreadPool.CancelListener() {
                    @Override
                    public void onCancel() {
                        cancelled.countDown();
                    }
                });
                mStarted.countDown();
                try {
                    cancelled.await();
                } catch (InterruptedException e) {
                    return "interrupted";
                }
                return jc.isCancelled() ? "stopped" : "ran";
            }
        };
    }

    private final ThreadPool.Job<String> mMarking = new ThreadPool.Job<String>() {
        @Override
        public String run(ThreadPool.JobContext jc) {
            mRan = true;
            return "ran";
        }
    };

    private final FutureListener<String> mListener = new FutureListener<String>() {
        @Override
        public void onFutureDone(Future<String> future) {
            mListened.countDown();
        }
    };

    @Test
    public void resultReachesGetAndListenerAndShutdownStillRunsQueuedJobs() throws Exception {
        // With one thread, the second job is queued behind the first.
        ThreadPool pool = new ThreadPool(1);
        Future<String> first = pool.submit(value("a"));
        Future<String> second = pool.submit(mMarking, mListener);
        // Shutdown comes right after submitting, yet both queued jobs still finish.
        pool.shutdown();
        assertTrue(pool.isShutdown());
        assertEquals("a", first.get());
        assertTrue(mListened.await(5, TimeUnit.SECONDS));
        assertEquals("ran", second.get());
        assertTrue(second.isDone());
        assertFalse(second.isCancelled());
    }

    @Test
    public void cancelReachesTheRunningJob() throws Exception {
        ThreadPool pool = new ThreadPool(1);
        Future<String> running = pool.submit(untilCancelled());
        assertTrue(mStarted.await(5, TimeUnit.SECONDS));
        // Cancelling still delivers the job's own return value to get(), here "stopped".
        running.cancel();
        assertEquals("stopped", running.get());
        assertTrue(running.isCancelled());
    }

    @Test
    public void shutdownNowCancelsTheRunningJobAndSkipsQueuedOnesButTellsTheirListeners() throws Exception {
        ThreadPool pool = new ThreadPool(1);
        // The running job holds the only thread, so the next submit stays queued.
        Future<String> running = pool.submit(untilCancelled());
        Future<String> queued = pool.submit(mMarking, mListener);
        assertTrue(mStarted.await(5, TimeUnit.SECONDS));
        pool.shutdownNow();
        assertEquals("stopped", running.get());
        assertTrue(mListened.await(5, TimeUnit.SECONDS));
        // The skipped job never ran, so get() gives null and mRan stays false.
        assertNull(queued.get());
        assertTrue(queued.isCancelled());
        assertFalse(mRan);
    }
}
