package com.duowan.mobile.utils;

import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	/** a password hash is 40 hex digits (SHA-1); anything else is taken as plain text */
	private static final Pattern PASS_HASH = Pattern.compile("[0-9a-f]{40}");
	/** an 11-digit mobile number, alone or in front of a passport suffix */
	private static final Pattern MOBILE_NAME = Pattern.compile("(1\\d{10})(@.*)?");
	private static final Pattern IPV4 = Pattern.compile(
			"((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isAllWhitespaces(String s) {
		return s != null && s.trim().length() == 0;
	}

	public static boolean equal(String a, String b) {
		return equal(a, b, false);
	}

	public static boolean equal(String a, String b, boolean ignoreCase) {
		if (a == null || b == null) {
			return a == b;
		}
		return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
	}

	/**
	 * Returns the SHA-1 hex hash of a plain password; a password that already is such a hash
	 * comes back unchanged, so hashing twice gives the same value. null and "" (no password) stay.
	 */
	public static String getHashIfPassIsPlainText(String pass) {
		if (pass == null || pass.length() == 0 || PASS_HASH.matcher(pass).matches()) {
			return pass;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(pass.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			YLog.error(StringUtils.class, e);
			return pass;
		}
	}

	public static boolean isNameMatchMobilePattern(String name) {
		return name != null && MOBILE_NAME.matcher(name).matches();
	}

	/** the mobile number in a name, or null when the name is not a mobile name */
	public static String getMobileFromName(String name) {
		if (name == null) {
			return null;
		}
		Matcher m = MOBILE_NAME.matcher(name);
		return m.matches() ? m.group(1) : null;
	}

	public static boolean isIpv4Addr(String addr) {
		return addr != null && IPV4.matcher(addr).matches();
	}
}
