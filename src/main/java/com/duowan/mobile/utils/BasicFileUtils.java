/*
 * Static helpers for the SDK's files: whether external storage is mounted, the SDK folder on it,
 * null-tolerant path checks, rename, and a byte-for-byte copy that reports failure as false and
 * logs it through YLog rather than throwing.
 */
package com.duowan.mobile.utils;

import android.os.Environment;

import com.duowan.mobile.framework.BasicConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BasicFileUtils {
	public static boolean externalStorageExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** the SDK's folder on external storage, with a trailing separator */
	public static String getRootDir() {
		return Environment.getExternalStorageDirectory().getPath() + File.separator
				+ BasicConfig.getExternalFolderName() + File.separator;
	}

	public static boolean isFileExisted(String path) {
		return path != null && new File(path).exists();
	}

	public static String getDirOfFilePath(String path) {
		return path == null ? null : new File(path).getParent();
	}

	public static boolean renameFile(String from, String to) {
		return new File(from).renameTo(new File(to));
	}

	/**
	 * Copies in 8 KB blocks until read reports end of file; opening the target with
	 * FileOutputStream truncates a file that already exists there.
	 */
	public static boolean copyFile(String from, String to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			YLog.error(BasicFileUtils.class, e);
			return false;
		} finally {
			// Both streams are closed on success and failure alike; close skips null, so a failed
			// open of either stream is handled.
			close(in);
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			YLog.error(BasicFileUtils.class, e);
		}
	}
}
