package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the umeng analytics SDK's MobclickAgent (analytics is not rebuilt here): it sends
 * nothing and, in debug mode, logs the pages' resume and pause.
 */
public class MobclickAgent {
	private static boolean sDebugMode = false;

	public static void setDebugMode(boolean debugMode) {
		sDebugMode = debugMode;
	}

	public static void onResume(Context context) {
		if (sDebugMode) {
			Log.d("MobclickAgent", "onResume " + context.getClass().getName());
		}
	}

	public static void onPause(Context context) {
		if (sDebugMode) {
			Log.d("MobclickAgent", "onPause " + context.getClass().getName());
		}
	}
}
