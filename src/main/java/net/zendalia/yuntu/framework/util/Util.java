package net.zendalia.yuntu.framework.util;

import java.io.Closeable;
import java.io.IOException;
import java.text.SimpleDateFormat;

import android.database.Cursor;
import android.os.Build;

import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLUtils;

public class Util {
	/** "2014-05-01": a photo's day, the key of its date section. */
	public static final ThreadLocal<SimpleDateFormat> DEFAULT_DATE_FORMATER = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};

	/** "2014:05:01 13:20:30": the EXIF form of a date and time. */
	public static final ThreadLocal<SimpleDateFormat> DATE_FORMATER_WITH_COLON = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		}
	};

	/** "01": the day of the month, shown on a date section. */
	public static final ThreadLocal<SimpleDateFormat> DEFAULT_DAY_FORMATER = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("dd");
		}
	};

	/**
	 * Throws NullPointerException for null, otherwise returns the object.
	 */
	public static <T> T checkNotNull(T object) {
		if (object == null) {
			throw new NullPointerException();
		}
		return object;
	}

	/** True when the running Android is newer than the given version code. */
	public static boolean isOSVersionCodeLarge(int versionCode) {
		return Build.VERSION.SDK_INT > versionCode;
	}

	public static void closeSilently(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	public static void closeSilently(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing left to do with it
			}
		}
	}

	public static <T> T cast(Object object, Class<T> type) {
		return VLUtils.cast(object, type);
	}

	/**
	 * Times the steps of a job: current() marks a start, and the log calls tell the time since.
	 */
	public static class TimeLog {
		private long mStart = System.currentTimeMillis();

		public void current() {
			mStart = System.currentTimeMillis();
		}

		public void logCurrent(String tag) {
			VLDebug.logD("%s : %d ms", tag, System.currentTimeMillis() - mStart);
		}

		public void logIfExceedThresholdValue(long thresholdMs, String tag) {
			if (System.currentTimeMillis() - mStart > thresholdMs) {
				logCurrent(tag);
			}
		}
	}
}
