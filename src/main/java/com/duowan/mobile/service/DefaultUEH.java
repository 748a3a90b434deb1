/*
 * Uncaught exception handler that logs a crash trace, then runs an optional custom task and the
 * wrapped handler. On a crash it closes or flushes YLog, writes the stack trace to the
 * uncaught-exceptions log file on external storage or in the app cache directory, and then runs
 * the task and handler. The cache path is resolved once in the constructor from the Context.
 */
package com.duowan.mobile.service;

import android.content.Context;
import android.util.Log;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.BasicUtils;
import com.duowan.mobile.utils.LogToES;
import com.duowan.mobile.utils.YLog;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 默认的异常捕获处理器
 * 
 * 
 */
public class DefaultUEH implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler mUserHandler;
	private ServiceConfig.IUEHCustomTask mCustomTask;
	private final String mCachePath;

	/**
	 * Stays null unless the three-argument constructor is used, in which case it can force YLog to
	 * close on a crash.
	 */
	private AtomicBoolean mCloseLogOnUEH = null;

	public DefaultUEH(Thread.UncaughtExceptionHandler h, Context context) {
		mUserHandler = h;

		if (context != null) {
			File f = context.getCacheDir();
			// If getCacheDir() returns null, the path is built by getCacheDir(context) below; a
			// null context leaves no cache path.
			mCachePath = f == null ? getCacheDir(context) : f.getAbsolutePath();
		} else {
			mCachePath = null;
		}
	}

	/**
	 * 带参数的构造函数
	 */
	public DefaultUEH(Thread.UncaughtExceptionHandler h, Context context,
			boolean closeLogOnUEH) {
		this(h, context);
		mCloseLogOnUEH = new AtomicBoolean(closeLogOnUEH);
	}

	/**
	 * 自定义任务
	 */
	public void setCustomTask(ServiceConfig.IUEHCustomTask task) {
		mCustomTask = task;
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable throwable) {
		// The fields are copied into locals once, so the close decision and the task use the same
		// values even if setCustomTask is called meanwhile.
		final AtomicBoolean shouldCloseWrap = mCloseLogOnUEH;
		final ServiceConfig.IUEHCustomTask customTask = mCustomTask;
		final Thread.UncaughtExceptionHandler userHandler = mUserHandler;

		final boolean demandClose = shouldCloseWrap != null
				&& shouldCloseWrap.get();
		final boolean noCustomUEH = customTask == null && userHandler == null;
		// The log is closed when asked or when no task and no wrapped handler will run after this;
		// otherwise it is only flushed, so later steps can still log.
		if (demandClose || noCustomUEH) {
			YLog.close();
		} else {
			YLog.flush();
		}

		// 异常日志的跟踪输出
		if (throwable != null) {
			final String str = YLog.stackTraceOf(throwable);
			writeTraceToLog(str, mCachePath);

			Runnable task = new Runnable() {
				@Override
				public void run() {
					// 自定义任务
					if (customTask != null) {
						customTask.onCrash(str);
					}

					// 处理用户自定义事件
					if (userHandler != null) {
						userHandler.uncaughtException(thread, throwable);
					}
				}
			};

			// On the main thread the task is posted with YService.asyncRun; on any other thread it
			// runs inline before this method returns.
			if (BasicUtils.isCurrentMainThread()) {
				YService.asyncRun(task);
			} else {
				task.run();
			}
		}
	}

	/**
	 * 写入未捕获异常到log目录
	 */
	private static void writeTraceToLog(final String traces,
			final String cachePath) {
		final String name = ServiceConfig.getInstance().getLogPathConfig()
				.getUncaughtExceptionsLogName();
		// A write failure is reported to the Android log and swallowed, so crash handling carries
		// on.
		if (BasicFileUtils.externalStorageExist()) {
			try {
				LogToES.writeLogToFile(LogToES.getLogPath(), name, traces,
						true, System.currentTimeMillis());
				YLog.error(DefaultUEH.class.getSimpleName(), traces);
			} catch (Exception e) {
				Log.e(DefaultUEH.class.getSimpleName(), e.toString());
			}
		} else {
			// 无外部存储时写入缓存目录
			try {
				LogToES.writeLogToFile(cachePath, name, traces, true,
						System.currentTimeMillis());
				YLog.error(DefaultUEH.class.getSimpleName(), traces);
			} catch (Exception e) {
				Log.e(DefaultUEH.class.getSimpleName(), e.toString());
			}
		}
	}

	private String getCacheDir(Context context) {
		String ret = cacheDir(context);
		File f = context.getFilesDir();
		if (f != null) {
			String path = f.getParent();
			if (path != null && path.length() > 0) {
				// Prefers the parent of the files directory plus "/cache"; the fixed /data/data
				// path is used only when that parent is missing or empty.
				ret = path + "/cache";
			}
		}
		return ret;
	}

	private String cacheDir(Context context) {
		return "/data/data/" + context.getPackageName() + "/cache";
	}
}
