package net.zendalia.yuntu;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import net.zendalia.vl.VLApp;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLUpdateChecker;
import net.zendalia.yuntu.framework.message.MessageManager;
import net.zendalia.yuntu.framework.ui.DebugWindow;

/**
 * The application: builds the app-wide objects in onCreate.
 */
public class HuahuaApplication extends VLApp {
	private static HuahuaApplication sInstance = null;
	/**
	 * MessageManager.ready() may run once per process, while a host may create the application
	 * more than once in one process (the tests' does), so the manager is kept across them.
	 */
	private static MessageManager sMessageManager = null;

	private HuahuaConfig mConfig;
	private String mHomeDirectory;
	private Handler mHandler;
	private DebugWindow mDebugWindow;

	public HuahuaApplication() {
		sInstance = this;
	}

	public static HuahuaApplication getInstance() {
		return sInstance;
	}

	public static HuahuaPreference getPreference() {
		return HuahuaPreference.getInstance();
	}

	public MessageManager getMessageManager() {
		return sMessageManager;
	}

	public HuahuaConfig getConfig() {
		return mConfig;
	}

	/** The app's folder: &lt;storage&gt;/huahua, each user's files under &lt;uid&gt;/. */
	public String getHomeDirectory() {
		return mHomeDirectory;
	}

	/** A handler of the main thread. */
	public Handler getHandler() {
		return mHandler;
	}

	/** Logs the message; with Constant.debug on, also shows it in a window over the screen. */
	public void showDebugMessage(String message) {
		VLDebug.logD("%s", message);
		if (Constant.debug) {
			if (mDebugWindow == null) {
				mDebugWindow = new DebugWindow(this) {
					@Override
					public Handler genUiHandler() {
						return mHandler;
					}
				};
			}
			mDebugWindow.showDebugText(message);
		}
	}

	@Override
	protected VLUpdateChecker onUpdateCheckerCreate() {
		return new VLUpdateChecker(Constant.HUAHUA_BASE_URL + Constant.UPDATE_CHECK_URL);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PackageInfo info;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		String[] version = info.versionName.split("\\.");
		setAppInfo(getString(R.string.app_name), Integer.parseInt(version[0]),
				version.length > 1 ? Integer.parseInt(version[1]) : 0, info.versionCode,
				Constant.debug ? Log.VERBOSE : Log.INFO, 1024 * 1024, 7 * 24 * 3600);

		mConfig = new HuahuaConfig();
		mHomeDirectory = Constant.buildHuahuaDir();

		if (sMessageManager == null) {
			sMessageManager = MessageManager.ready();
		}
		mHandler = new Handler(getMainLooper());

		// Battery changes reach only receivers registered at run time.
		IntentFilter battery = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		battery.addAction(Intent.ACTION_BATTERY_LOW);
		battery.addAction(Intent.ACTION_BATTERY_OKAY);
		battery.addAction(Intent.ACTION_POWER_CONNECTED);
		battery.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(new BatteryChangeReceiver(), battery);
	}
}
