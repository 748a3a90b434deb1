package com.duowan.mobile.utils;

import android.content.Context;

import com.duowan.mobile.framework.BasicConfig;

public class BasicVersionUtil {
	/** the app's version name, or "" when it cannot be read */
	public static String getLocalName() {
		Context c = BasicConfig.instance().context();
		try {
			String name = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			YLog.error(BasicVersionUtil.class, e);
			return "";
		}
	}
}
