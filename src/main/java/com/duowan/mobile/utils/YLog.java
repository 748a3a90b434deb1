/*
 * Every public log call passes the level filter into one private writer that sends the line to
 * logcat and, under the class lock, appends a timestamped copy to the open file. initialize, flush
 * and close share that lock and the single Writer, so initializing again closes the old file
 * before opening the new one.
 */
package com.duowan.mobile.utils;

import android.util.Log;

import com.duowan.mobile.framework.BasicConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * The SDK's log: each line goes to logcat under the uniform tag (the caller's tag object in front)
 * and, once initialize has run, to the log file. Arguments are formatted only when some are given,
 * so a text that holds '%' can be logged as it is.
 */
public class YLog {
	/**
	 * Ordered from most to least verbose; a line is kept when its level is at or above
	 * LogOptions.logLevel.
	 */
	public static final int LEVEL_VERBOSE = 0;
	public static final int LEVEL_DEBUG = 1;
	public static final int LEVEL_INFO = 2;
	public static final int LEVEL_WARN = 3;
	public static final int LEVEL_ERROR = 4;

	public static class LogOptions {
		public String logFileName = "logs.txt";
		public int logLevel = LEVEL_VERBOSE;
		/** verbose lines are written whatever the level */
		public boolean honorVerbose = true;
	}

	private static volatile LogOptions sOptions = new LogOptions();
	private static volatile String sUniformTag;
	/**
	 * Null until initialize opens a file, and again after close; only touched under the YLog class
	 * lock.
	 */
	private static Writer sWriter;

	public static synchronized void initialize(String dir, LogOptions options) {
		close();
		sOptions = options == null ? new LogOptions() : options;
		try {
			File folder = new File(dir);
			// The file is opened for appending, so earlier lines are kept; when the folder cannot
			// be made, sWriter stays null and lines reach logcat only.
			if (folder.isDirectory() || folder.mkdirs()) {
				sWriter = new FileWriter(new File(folder, sOptions.logFileName), true);
			}
		} catch (IOException e) {
			Log.w("YLog", "no log file in " + dir + ": " + e);
		}
	}

	public static void setUniformTag(String tag) {
		sUniformTag = tag;
	}

	public static void verbose(Object tag, String format, Object... args) {
		// With honorVerbose off, verbose lines pass only when logLevel is LEVEL_VERBOSE (0); this
		// calls the five-argument log directly, skipping its level check.
		if (sOptions.honorVerbose || sOptions.logLevel <= LEVEL_VERBOSE) {
			log(Log.VERBOSE, "V", tag, format, args);
		}
	}

	public static void debug(Object tag, String format, Object... args) {
		log(LEVEL_DEBUG, Log.DEBUG, "D", tag, format, args);
	}

	public static void info(Object tag, String format, Object... args) {
		log(LEVEL_INFO, Log.INFO, "I", tag, format, args);
	}

	public static void warn(Object tag, String format, Object... args) {
		log(LEVEL_WARN, Log.WARN, "W", tag, format, args);
	}

	public static void error(Object tag, String format, Object... args) {
		log(LEVEL_ERROR, Log.ERROR, "E", tag, format, args);
	}

	public static void error(Object tag, Throwable t) {
		// The stack trace is passed as the message with no arguments, so any '%' in it is written
		// unchanged.
		log(LEVEL_ERROR, Log.ERROR, "E", tag, stackTraceOf(t));
	}

	public static String stackTraceOf(Throwable t) {
		StringWriter sw = new StringWriter();
		if (t != null) {
			t.printStackTrace(new PrintWriter(sw));
		}
		return sw.toString();
	}

	public static void printStackTraces(StackTraceElement[] traces, String tag) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement e : traces) {
			sb.append("\tat ").append(e).append('\n');
		}
		log(LEVEL_DEBUG, Log.DEBUG, "D", tag, sb.toString());
	}

	public static synchronized void flush() {
		try {
			if (sWriter != null) {
				sWriter.flush();
			}
		} catch (IOException e) {
			Log.w("YLog", e);
		}
	}

	public static synchronized void close() {
		try {
			if (sWriter != null) {
				sWriter.close();
			}
		} catch (IOException e) {
			Log.w("YLog", e);
		}
		sWriter = null;
	}

	private static void log(int level, int priority, String mark, Object tag, String format, Object... args) {
		if (level >= sOptions.logLevel) {
			log(priority, mark, tag, format, args);
		}
	}

	private static void log(int priority, String mark, Object tag, String format, Object... args) {
		String msg;
		try {
			// A bad format keeps the raw text with the error appended instead of losing the line.
			msg = (args == null || args.length == 0) ? String.valueOf(format) : String.format(format, args);
		} catch (RuntimeException e) {
			msg = format + " (bad format: " + e + ")";
		}
		String line = "[" + tagOf(tag) + "] " + msg;
		String uniform = sUniformTag != null ? sUniformTag : BasicConfig.getLogTag();
		// Logcat tag: the setUniformTag value first, then BasicConfig's log tag, then
		// BasicConfig.TAG when both are null.
		Log.println(priority, uniform == null ? BasicConfig.TAG : uniform, line);
		synchronized (YLog.class) {
			if (sWriter != null) {
				try {
					// A file line holds date, time with milliseconds, then mark and thread id,
					// e.g. "E/12 [Md5] text" for thread 12.
					sWriter.write(String.format("%tF %<tT.%<tL %s/%d %s\n", System.currentTimeMillis(), mark,
							Thread.currentThread().getId(), line));
				} catch (IOException e) {
					Log.w("YLog", e);
				}
			}
		}
	}

	private static String tagOf(Object tag) {
		// A Class shows its simple name, a String or null itself, any other object its class's
		// simple name, so passing this logs the caller's class.
		if (tag instanceof Class) {
			return ((Class<?>) tag).getSimpleName();
		}
		if (tag == null || tag instanceof String) {
			return String.valueOf(tag);
		}
		return tag.getClass().getSimpleName();
	}
}
