package net.zendalia.yuntu;

import android.os.Handler;
import android.os.Looper;

import net.zendalia.vl.VLApp;
import net.zendalia.yuntu.framework.message.MessageManager;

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
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public HuahuaApplication() {
		sInstance = this;
	}

	public static HuahuaApplication getInstance() {
		return sInstance;
	}

	public MessageManager getMessageManager() {
		return sMessageManager;
	}

	/**
	 * The main thread's handler (the Xman requests' time-outs run on it).
	 */
	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (sMessageManager == null) {
			sMessageManager = MessageManager.ready();
		}
	}
}
