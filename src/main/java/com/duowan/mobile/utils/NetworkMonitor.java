/*
 * One shared receiver instance reads the active network once per connectivity broadcast and calls
 * exactly one of the three callbacks on every registered listener. Listeners sit in a
 * copy-on-write list, so adding or removing one during a callback does not disturb the pass in
 * progress; addIfAbsent keeps a listener from being registered twice.
 */
package com.duowan.mobile.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the connectivity broadcasts (the caller registers it for
 * android.net.conn.CONNECTIVITY_CHANGE) and tells each listener the state of the active network,
 * with its ConnectivityManager type (-1 when there is none).
 */
public class NetworkMonitor extends BroadcastReceiver {
	public interface OnNetworkChange {
		void onConnected(int type);

		void onDisconnected(int type);

		void onConnecting(int type);
	}

	private static final NetworkMonitor sInstance = new NetworkMonitor();
	private final CopyOnWriteArrayList<OnNetworkChange> mListeners = new CopyOnWriteArrayList<OnNetworkChange>();

	public static NetworkMonitor instance() {
		return sInstance;
	}

	public void addListener(OnNetworkChange l) {
		mListeners.addIfAbsent(l);
	}

	public void removeListener(OnNetworkChange l) {
		mListeners.remove(l);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both leave info null, which falls
		// through to onDisconnected with type -1.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		int type = info == null ? -1 : info.getType();
		for (OnNetworkChange l : mListeners) {
			if (info != null && info.isConnected()) {
				l.onConnected(type);
			} else if (info != null && info.isConnectedOrConnecting()) {
				l.onConnecting(type);
			} else {
				l.onDisconnected(type);
			}
		}
	}
}
