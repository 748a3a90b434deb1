/*
 * Keeps application-wide state for the VL activities. This covers a static instance set in the
 * constructor, static app name and version values set by setAppInfo, and the activity list and
 * current activity that VLActivity maintains from its lifecycle callbacks. setAppInfo also
 * installs a crash handler that finishes every tracked activity and ends the process.
 */
package net.zendalia.vl;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.res.Configuration;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class VLApp extends Application
{
	private static VLApp sInstance = null;
	private static String sAppName = "NA";
	private static int sVersionMajor = 1;
	private static int sVersionMinor = 0;
	private static int sVersionBuilt = 13102101;

	protected List<VLActivity> mActivities = new ArrayList<VLActivity>();
	protected VLActivity mCurrentActivity = null;
	
	private VLUpdateChecker mUpdateChecker = null;
	private VLHttpClient mHttpClient = new VLHttpClient();

	/**
	 * sInstance is assigned when the platform constructs the application, so instance() returns
	 * null before that.
	 */
	public VLApp()
	{
		sInstance = this;
	}

	public void showToast(String msg)
	{
		// Does nothing when no activity is current, for example after the last one has been
		// destroyed.
		if (mCurrentActivity != null)
		{
			mCurrentActivity.showToast(msg);
		}
	}

	public VLHttpClient getHttpClient()
	{
		return mHttpClient;
	}

	public VLActivity getCurrentActivity()
	{
		return mCurrentActivity;
	}

	public final static String versionString()
	{
		// The minor number is padded to two digits: major 2, minor 5 and built 7 give 2.05.7,
		// while minor 12 gives 2.12.7.
		return "" + sVersionMajor + "." + (sVersionMinor < 10 ? "0" + sVersionMinor : sVersionMinor) + "." + sVersionBuilt;
	}

	public final static VLApp instance()
	{
		return sInstance;
	}

	public final static void setAppInfo(String appName, int major, int minor, int builtTime, int logLevel, int logRotateSize, int logPreservedSecs)
	{
		sAppName = appName;
		sVersionMajor = major;
		sVersionMinor = minor;
		sVersionBuilt = builtTime;
		
		// The crash handler is in place only after setAppInfo has been called.
		Thread.setDefaultUncaughtExceptionHandler(new VLExceptionHandler());

		VLDebug.setLogLevel(logLevel);
		VLDebug.setLogRotateSize(logRotateSize);
		VLDebug.setLogPreserveSecs(logPreservedSecs);
		VLDebug.logI("===== App: %s,%s Log: %d,%d,%d ===========", sAppName, versionString(), logLevel, logRotateSize, logPreservedSecs);
	}
	
	public final static String appName()
	{
		return sAppName;
	}

	public final static int versionMajor()
	{
		return sVersionMajor;
	}

	public final static int versionMinor()
	{
		return sVersionMinor;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		MobclickAgent.setDebugMode(true);

		VLDebug.logI("VLApp.onCreate");
		
		// Subclasses supply the checker. With the default null, updateCheckStart does nothing, as
		// it also does if called before onCreate.
		mUpdateChecker = onUpdateCheckerCreate();
	}
	
	public void updateCheckStart(int delayInMs)
	{
		if (mUpdateChecker != null)
		{
			mUpdateChecker.start(delayInMs);
		}
	}
	
	protected VLUpdateChecker onUpdateCheckerCreate()
	{
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		VLDebug.logI("VLApp.onConfigurationChanged");
	}

	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		VLDebug.logI("VLApp.onTrimMemory level=%d", level);
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
		VLDebug.logI("VLApp.onTerminate");
	}
	
	public void finishAllActivies()
	{
		// Activities are finished newest first and the list is cleared at once. Their later
		// onDestroy calls find nothing to remove, and the one that is current sets
		// mCurrentActivity to null.
		for (int i=mActivities.size()-1; i>=0; i--)
		{
			VLActivity activity = mActivities.get(i);
			activity.finish();
		}
		mActivities.clear();
	}
	
	public static class VLExceptionHandler implements Thread.UncaughtExceptionHandler 
	{
		@Override
		public void uncaughtException(Thread th, Throwable ex) 
		{
			// After logging, the handler finishes all tracked activities and kills its own
			// process, so an uncaught exception on any thread ends the app instead of reaching the
			// platform's default handler.
			VLDebug.logEx(th, ex);
			VLApp app = VLApp.instance();
			app.finishAllActivies();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}
}
