package com.duowan.mobile.utils;

import com.duowan.mobile.framework.ServiceConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log text to files on external storage.
 */
public class LogToES {
	/** the SDK's log folder */
	public static String getLogPath() {
		return BasicFileUtils.getRootDir() + ServiceConfig.getInstance().getLogPathConfig().getLogPath();
	}

	/** writes the text, headed by the given time, to dir/name */
	public static void writeLogToFile(String dir, String name, String text, boolean append, long time)
			throws IOException {
		File folder = new File(dir);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		FileWriter w = new FileWriter(new File(folder, name), append);
		try {
			w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time)));
			w.write('\n');
			w.write(text);
			w.write('\n');
		} finally {
			w.close();
		}
	}
}
