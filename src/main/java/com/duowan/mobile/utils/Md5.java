/*
 * Computes the lowercase hex MD5 digest of a file by streaming it in 8 KB blocks; any failure, a
 * missing file included, is logged and yields null.
 */
package com.duowan.mobile.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5 {
	/** the hex MD5 of a file's content, or null when it cannot be read */
	public static String fileMd5(String path) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// Masking with 0xff keeps negative bytes positive, so each byte gives exactly two
				// digits, e.g. -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			YLog.error(Md5.class, e);
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				YLog.error(Md5.class, e);
			}
		}
	}
}
