package com.duowan.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the process running while the SDK's service is started; getService() is the running
 * instance, or null.
 */
public class ProxyService extends Service {
	private static volatile ProxyService sService;

	public static ProxyService getService() {
		return sService;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sService = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		sService = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
