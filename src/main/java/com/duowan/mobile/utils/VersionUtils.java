package com.duowan.mobile.utils;

public class VersionUtils {
	/** orders two version names: negative, 0 or positive */
	public interface VerComparator {
		int compare(String v1, String v2);
	}
}
