package net.zendalia.vl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VLDateTimeUtils
{
	/**
	 * The time in the local time zone, in a SimpleDateFormat pattern such as "yyyy.MM.dd".
	 */
	public static String timeMillisToString(long timeMillis, String pattern)
	{
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
	}
}
