package com.duowan.mobile.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadPoolFactory {
	private static final ExecutorService sCached = Executors.newCachedThreadPool();
	private static final ScheduledExecutorService sScheduled = Executors.newScheduledThreadPool(1);

	/** a new single-thread executor on every call; the caller owns and shuts it down */
	public static ExecutorService getSingleThreadPool() {
		return Executors.newSingleThreadExecutor();
	}

	public static ExecutorService getCachedThreadPool() {
		return sCached;
	}

	/** runs r on the cached pool after the delay */
	public static void asyncDelayRun(final Runnable r, long delay, TimeUnit unit) {
		sScheduled.schedule(new Runnable() {
			@Override
			public void run() {
				sCached.execute(r);
			}
		}, delay, unit);
	}
}
