/*
 * Creates named threads for a pool, numbered from 0 in creation order. Each thread sets its own
 * Android thread priority before running its task.
 */
package net.zendalia.yuntu.framework.threadpool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import android.os.Process;

/**
 * Makes threads named "name-n" that run at the given Android thread priority
 * (Process.THREAD_PRIORITY_*).
 */
public class PriorityThreadFactory implements ThreadFactory {

    private final AtomicInteger mNumber = new AtomicInteger();
    private final String mName;
    private final int mPriority;

    public PriorityThreadFactory(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    @Override
    public Thread newThread(final Runnable r) {
        return new Thread(mName + '-' + mNumber.getAndIncrement()) {
            @Override
            public void run() {
                // Process.setThreadPriority acts on the calling thread, so it must run inside the
                // new thread and not in newThread.
                Process.setThreadPriority(mPriority);
                r.run();
            }
        };
    }
}
