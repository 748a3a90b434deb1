package com.duowan.mobile.utils;

/**
 * sleep() waits until the time is up or wake() is called; a wake that comes before the sleep ends
 * that sleep at once.
 */
public class ThreadSleeper {
	private boolean mWoken;

	public synchronized void sleep(long ms) {
		long end = System.currentTimeMillis() + ms;
		long left = ms;
		while (!mWoken && left > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			left = end - System.currentTimeMillis();
		}
		mWoken = false;
	}

	public synchronized void wake() {
		mWoken = true;
		notifyAll();
	}
}
