package net.zendalia.yuntu.backup.model;

/**
 * 每次重试的间隔时间；
 */
public class RetrySchedule {
	/**
	 * Intervals in milliseconds: 0, 5 s, 30 s, 1 min, 5 min, 10 min, 30 min.
	 */
	private int[] mDefaultRetryScheme = { 0, 5 * 1000, 30 * 1000, 1 * 60 * 1000, 5 * 60 * 1000, 10 * 60 * 1000, 30 * 60 * 1000 };
	
	/**
	 * Create an instance with a specified scheme, the unit is millis
	 * 
	 * @param retryScheme
	 *            the retry scheme
	 */
	public RetrySchedule(int[] retryScheme) {
		// Null keeps the default scheme. A non-null array is stored as given, not copied.
		if (retryScheme != null) {
			mDefaultRetryScheme = retryScheme;
		}
	}

	public int getRetryLimit() {
		return mDefaultRetryScheme.length;
	}

	/**
	 * Get the waiting time in millis for the specified retry.
	 * 
	 * @param retryCount
	 *            the retry count, clamped to the scheme's range
	 */
	public long getWaitingInterval(int retryCount) {
		if (retryCount < 0) {
			retryCount = 0;
		}

		// Counts past the end repeat the last interval, e.g. count 10 with the default scheme
		// gives 30 min.
		if (retryCount >= mDefaultRetryScheme.length) {
			retryCount = mDefaultRetryScheme.length - 1;
		}

		return mDefaultRetryScheme[retryCount];
	}
}
