/*
 * Converts millisecond times and Calendar values to Chinese-style display strings and back. The
 * parsing helpers return 0 instead of throwing when text is empty or unparseable. The display path
 * picks a label by how close a date is to now. formatDisplayDateWithSameDay tests isInWeeks first
 * and then the year; inside the week it hands off to formatDisplayDateWitnSameWeak for today,
 * yesterday or a weekday name. formatDisplayDateWithDifferentDay runs the same tests on both ends
 * of a range and joins them with 至, dropping the year or month from the second end when it repeats
 * the first.
 */
package net.zendalia.yuntu.framework.util;

import android.content.Context;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.zendalia.yuntu.R;

public class DateUtils {
	public static SimpleDateFormat MONTH_DAY_FORMAT = new SimpleDateFormat("MM月dd日", Locale.getDefault());
	public static SimpleDateFormat YEAR_MONTH_DAY_FORMAT = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
	public static SimpleDateFormat YEAR_MONTH_FORMAT = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
	public static SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("MM月", Locale.getDefault());
	public static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("dd日", Locale.getDefault());
	public static SimpleDateFormat TIME_12_FORMAT = new SimpleDateFormat("h:mm", Locale.getDefault());
	public static SimpleDateFormat TIME_24_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
	public static SimpleDateFormat AM_FORMAT = new SimpleDateFormat("a", Locale.getDefault());
	public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	public static SimpleDateFormat WEAK_FORMAT = new SimpleDateFormat("E", Locale.getDefault());

	public static boolean isToday(long when) {
		return android.text.format.DateUtils.isToday(when);
	}

	/**
	 * Returns 0 for null or empty text and for text the default formatter cannot parse; the parse
	 * error is only printed.
	 */
	public static long getDate(String strDate) {
		long date = 0;
		if (!TextUtils.isEmpty(strDate)) {
			try {
				Date d = Util.DEFAULT_DATE_FORMATER.get().parse(strDate);
				date = d.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	public static String formatDate(long time) {
		return Util.DEFAULT_DATE_FORMATER.get().format(new Date(time));
	}

	public static String formatDate(long time, SimpleDateFormat format) {
		return format.format(new Date(time));
	}

	/**
	 * Formats the time and parses it back with the same formatter, so any field that pattern does
	 * not carry is dropped from the result; a failed parse gives 0.
	 */
	public static long getDateTime(long time) {
		String strDate = Util.DATE_FORMATER_WITH_COLON.get().format(new Date(time));
		long date = 0;
		if (strDate != null) {
			if (!TextUtils.isEmpty(strDate)) {
				try {
					Date d = Util.DATE_FORMATER_WITH_COLON.get().parse(strDate);
					date = d.getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return date;
	}

	public static String formatDateWith12(Context context, long time) {
		Calendar when = Calendar.getInstance();
		when.setTimeInMillis(time);
		Date whenDate = when.getTime();
		// A time of 15:05 outside this week but in the current year gives the month-day label, a
		// space, then 下午3:05, because the 12-hour pattern has no AM/PM marker of its own.
		return formatDisplayDateWithSameDay(context, whenDate) + " " + formatAm(whenDate)
				+ TIME_12_FORMAT.format(whenDate);
	}

	/**
	 * Normalises the locale's AM/PM marker: Chinese markers pass through, "am" in any case becomes
	 * 上午, and every other marker becomes 下午.
	 */
	public static String formatAm(Date date) {
		String amString = AM_FORMAT.format(date);
		if (amString.equals("上午") || amString.equals("下午")) {

		} else if (amString.equalsIgnoreCase("am")) {
			amString = "上午";
		} else {
			amString = "下午";
		}
		return amString;
	}

	/**
	 * Parses like getDate but with the colon formatter; null, empty or unparseable text gives 0.
	 */
	public static long stringDateToLong(String strDate) {
		long date = 0;
		if (strDate != null) {
			if (!TextUtils.isEmpty(strDate)) {
				try {
					Date d = Util.DATE_FORMATER_WITH_COLON.get().parse(strDate);
					date = d.getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return date;
	}

	/**
	 * A null now means the current time; when must not be null.
	 */
	public static boolean isThisYear(Calendar now, Calendar when) {
		if (now == null)
			now = Calendar.getInstance();
		return now.get(Calendar.YEAR) == when.get(Calendar.YEAR);
	}

	/**
	 * dt is Calendar's day of week, 1 for Sunday to 7 for Saturday. On a Wednesday (dt 4), next is
	 * now plus 3 days and prev is now minus 4 days, both at the current clock time. The inclusive
	 * window therefore runs from the previous Saturday to this Saturday at that time, not from
	 * midnight.
	 */
	public static boolean isInWeeks(Date when) {
		final Calendar now = Calendar.getInstance();
		int dt = now.get(Calendar.DAY_OF_WEEK);
		now.add(Calendar.DAY_OF_YEAR, 7 - dt);
		long next = now.getTimeInMillis();
		// Resets to the current time before stepping back, because now was moved forward above.
		now.setTimeInMillis(System.currentTimeMillis());
		now.add(Calendar.DAY_OF_YEAR, -dt);
		long prev = now.getTimeInMillis();
		long whenTime = when.getTime();
		if (whenTime >= prev && whenTime <= next) {
			return true;
		}
		return false;
	}

	public static boolean isThisMonth(Calendar now, Calendar when) {
		if (now == null)
			now = Calendar.getInstance();
		return now.get(Calendar.YEAR) == when.get(Calendar.YEAR)
				&& now.get(Calendar.MONTH) == when.get(Calendar.MONTH);
	}

	public static boolean isSameMonth(Calendar first, Calendar second) {
		return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
				&& first.get(Calendar.MONTH) == second.get(Calendar.MONTH);
	}

	public static boolean isSameYear(Calendar first, Calendar second) {
		return first.get(Calendar.YEAR) == second.get(Calendar.YEAR);
	}

	public static boolean isSameDay(Calendar first, Calendar second) {
		return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
				&& first.get(Calendar.MONTH) == second.get(Calendar.MONTH)
				&& first.get(Calendar.DAY_OF_MONTH) == second.get(Calendar.DAY_OF_MONTH);
	}

	public static String formatThisYear(Date when) {
		return MONTH_DAY_FORMAT.format(when);
	}

	public static String formatYear(Date when) {
		return YEAR_MONTH_DAY_FORMAT.format(when);
	}

	/**
	 * Labels only the date; the time of day is left to callers such as formatDateWith12.
	 */
	public static String formatDisplayDateWithSameDay(Context context, Date date) {
		final Calendar now = Calendar.getInstance();
		final Calendar when = Calendar.getInstance();
		when.setTime(date);
		String displayDate;
		if (DateUtils.isInWeeks(date)) {
			displayDate = formatDisplayDateWitnSameWeak(context, date);
		} else if (DateUtils.isThisYear(now, when)) {
			displayDate = formatThisYear(date);
		} else {
			displayDate = formatYear(date);
		}
		return displayDate;
	}

	public static String formatDisplayDateWitnSameWeak(Context context, Date date) {
		final Calendar yesterday = Calendar.getInstance();
		// Yesterday is matched by its year, month and day fields, so the time of day does not
		// matter.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		final Calendar when = Calendar.getInstance();
		when.setTime(date);
		String displayDate;
		if (DateUtils.isToday(date.getTime())) {
			displayDate = context.getString(R.string.str_today);
		} else if (isSameDay(yesterday, when)) {
			displayDate = context.getString(R.string.str_yesterday);
		} else {
			displayDate = WEAK_FORMAT.format(date);
		}
		return displayDate;
	}

	/**
	 * minDate alone decides whether the range counts as this year; maxDate's year only picks its
	 * format in the later branches. For example, two days in the same month this year, both
	 * outside the week window, show the first as MM月dd日 and the second as just dd日.
	 */
	public static String formatDisplayDateWithDifferentDay(Context context, Date minDate, Date maxDate) {
		final Calendar minCalendar = Calendar.getInstance();
		minCalendar.setTime(minDate);
		final Calendar maxCalendar = Calendar.getInstance();
		maxCalendar.setTime(maxDate);
		final Calendar now = Calendar.getInstance();
		String displayDate;
		if (DateUtils.isThisYear(now, minCalendar)) {
			// 是今年
			if (isSameMonth(minCalendar, maxCalendar)) {
				// 是同一个月
				if (DateUtils.isInWeeks(minDate)) {
					displayDate = String.format("%s至%s", formatDisplayDateWitnSameWeak(context, minDate),
							formatDisplayDateWitnSameWeak(context, maxDate));
				} else if (DateUtils.isInWeeks(maxDate)) {
					displayDate = String.format("%s至%s", MONTH_DAY_FORMAT.format(minDate),
							formatDisplayDateWitnSameWeak(context, maxDate));
				} else {
					displayDate = String.format("%s至%s", MONTH_DAY_FORMAT.format(minDate), DAY_FORMAT.format(maxDate));
				}
			} else {
				if (DateUtils.isInWeeks(maxDate)) {
					displayDate = String.format("%s至%s", MONTH_DAY_FORMAT.format(minDate),
							formatDisplayDateWitnSameWeak(context, maxDate));
				} else {
					if (DateUtils.isThisYear(now, maxCalendar)) {
						displayDate = String.format("%s至%s", MONTH_DAY_FORMAT.format(minDate),
								MONTH_DAY_FORMAT.format(maxDate));
					} else {
						displayDate = String.format("%s至%s", MONTH_DAY_FORMAT.format(minDate),
								YEAR_MONTH_DAY_FORMAT.format(maxDate));
					}
				}
			}
		} else {
			// For a range starting before this year, the first end always shows its full year.
			if (DateUtils.isInWeeks(maxDate)) {
				displayDate = String.format("%s至%s", YEAR_MONTH_DAY_FORMAT.format(minDate),
						formatDisplayDateWitnSameWeak(context, maxDate));
			} else {
				if (isSameMonth(minCalendar, maxCalendar)) {
					displayDate = String.format("%s至%s", YEAR_MONTH_DAY_FORMAT.format(minDate),
							DAY_FORMAT.format(maxDate));
				} else if (isSameYear(minCalendar, maxCalendar)) {
					displayDate = String.format("%s至%s", YEAR_MONTH_DAY_FORMAT.format(minDate),
							MONTH_DAY_FORMAT.format(maxDate));
				} else {
					displayDate = String.format("%s至%s", YEAR_MONTH_DAY_FORMAT.format(minDate),
							YEAR_MONTH_DAY_FORMAT.format(maxDate));
				}
			}
		}
		return displayDate;
	}

}
