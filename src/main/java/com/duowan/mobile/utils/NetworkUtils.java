package com.duowan.mobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.duowan.mobile.framework.BasicConfig;

public class NetworkUtils {
	/** codes of getMyNetworkType */
	public static final int NET_NONE = 0;
	public static final int NET_WIFI = 1;
	public static final int NET_2G = 2;
	public static final int NET_3G = 3;

	private static NetworkInfo activeNetwork(Context c) {
		if (c == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable() {
		NetworkInfo info = activeNetwork(BasicConfig.instance().context());
		return info != null && info.isConnected();
	}

	public static boolean isWifiActive() {
		NetworkInfo info = activeNetwork(BasicConfig.instance().context());
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** WIFI, 2G, 3G or NONE, for the login's platform field */
	public static String getNetworkType(Context c) {
		switch (getMyNetworkType(c)) {
		case NET_WIFI:
			return "WIFI";
		case NET_2G:
			return "2G";
		case NET_3G:
			return "3G";
		default:
			return "NONE";
		}
	}

	/**
	 * 1 wifi, 2 a 2G mobile link, 3 a faster mobile link, 0 none.
	 */
	@SuppressWarnings("deprecation")
	public static int getMyNetworkType(Context c) {
		NetworkInfo info = activeNetwork(c);
		if (info == null || !info.isConnected()) {
			return NET_NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NET_WIFI;
		}
		switch (info.getSubtype()) {
		case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
		case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
		case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
		case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT:
		case android.telephony.TelephonyManager.NETWORK_TYPE_IDEN:
			return NET_2G;
		default:
			return NET_3G;
		}
	}

	public static int getLittleEndianInt(byte[] data, int pos) {
		return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16
				| (data[pos + 3] & 0xff) << 24;
	}

	/** dotted form of an IPv4 address given as four bytes */
	public static String getIpString(byte[] ip) {
		if (ip == null || ip.length < 4) {
			return "";
		}
		return (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + "." + (ip[3] & 0xff);
	}

	/** dotted form of an IPv4 address held in an int, its first byte lowest (as getLittleEndianInt reads it) */
	public static String getIpString(int ip) {
		return getIpString(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) });
	}
}
