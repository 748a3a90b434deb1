package net.zendalia.vl;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Logging under the app's name. The level is android.util.Log's (VERBOSE..ERROR): lower ones are
 * dropped. With a rotate size above 0, lines also go to logs/vl.log in the app's files folder; a
 * full file is renamed with its time, and renamed files older than the preserve time are deleted.
 */
public class VLDebug
{
	private static int sLogLevel = Log.VERBOSE;
	private static int sLogRotateSize = 0;
	private static int sLogPreserveSecs = 0;

	public static void setLogLevel(int logLevel)
	{
		sLogLevel = logLevel;
	}

	public static void setLogRotateSize(int logRotateSize)
	{
		sLogRotateSize = logRotateSize;
	}

	public static void setLogPreserveSecs(int logPreserveSecs)
	{
		sLogPreserveSecs = logPreserveSecs;
	}

	/**
	 * A failed assertion is logged with its stack, not thrown; the condition is handed back.
	 */
	public static boolean Assert(boolean condition)
	{
		if (!condition)
		{
			log(Log.ERROR, "Assert failed\n%s", Log.getStackTraceString(new Throwable()));
		}
		return condition;
	}

	public static void logV(String format, Object... args)
	{
		log(Log.VERBOSE, format, args);
	}

	public static void logD(String format, Object... args)
	{
		log(Log.DEBUG, format, args);
	}

	public static void logI(String format, Object... args)
	{
		log(Log.INFO, format, args);
	}

	public static void logW(String format, Object... args)
	{
		log(Log.WARN, format, args);
	}

	public static void logE(String format, Object... args)
	{
		log(Log.ERROR, format, args);
	}

	public static void logEx(Thread thread, Throwable ex)
	{
		log(Log.ERROR, "Exception in thread %s\n%s", thread == null ? "?" : thread.getName(), Log.getStackTraceString(ex));
	}

	private static void log(int level, String format, Object... args)
	{
		if (level < sLogLevel)
		{
			return;
		}
		String msg = String.valueOf(format);
		if (args != null && args.length > 0)
		{
			try
			{
				msg = String.format(Locale.US, msg, args);
			}
			catch (IllegalFormatException e)
			{
				// Plain text that holds a '%' is logged as it is.
			}
		}
		Log.println(level, VLApp.appName(), msg);
		if (sLogRotateSize > 0)
		{
			logToFile(msg);
		}
	}

	private static synchronized void logToFile(String msg)
	{
		VLApp app = VLApp.instance();
		if (app == null)
		{
			return;
		}
		File dir = new File(app.getFilesDir(), "logs");
		File file = new File(dir, "vl.log");
		try
		{
			dir.mkdirs();
			if (file.length() > sLogRotateSize)
			{
				file.renameTo(new File(dir, "vl_" + System.currentTimeMillis() + ".log"));
				File[] olds = dir.listFiles();
				for (int i = 0; olds != null && i < olds.length; i++)
				{
					if (!olds[i].getName().equals("vl.log") && olds[i].lastModified() < System.currentTimeMillis() - sLogPreserveSecs * 1000L)
					{
						olds[i].delete();
					}
				}
			}
			FileWriter writer = new FileWriter(file, true);
			try
			{
				writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + msg + "\n");
			}
			finally
			{
				writer.close();
			}
		}
		catch (IOException e)
		{
			Log.w(VLApp.appName(), "log file: " + e);
		}
	}
}
