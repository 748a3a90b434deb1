/*
 * Tests DateUtils' parsing and formatting for the photo list's day sections. "yyyy-MM-dd" keys
 * round-trip to local midnight, EXIF-style timestamps keep 24-hour times, and display labels give
 * today or yesterday, one full date, or a range that drops the repeated year and month. Expected
 * values are built with the local Calendar, so the checks hold in any time zone.
 */
package net.zendalia.yuntu.framework.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.os.SystemClock;

import net.zendalia.yuntu.R;

/** The date texts of the photo list's day sections. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * The month is passed 1-based and shifted to Calendar's 0-based field. clear() zeroes the
     * seconds and millis, so the times compare exactly.
     */
    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTime();
    }

    @Test
    public void sectionKeyAndDayRoundTrip() {
        long day = DateUtils.getDate("2013-05-07");
        assertEquals(date(2013, 5, 7, 0, 0).getTime(), day);
        assertEquals("2013-05-07", DateUtils.formatDate(day));
        assertEquals("07", Util.DEFAULT_DAY_FORMATER.get().format(new Date(day)));
        // Unparseable text gives 0 instead of throwing.
        assertEquals(0, DateUtils.getDate("not a day"));
    }

    @Test
    public void timesKeepTheAfternoon() {
        // The date uses colons, as in EXIF. "12:30" stays 12:30 and "15:05" formats as "15:05", so
        // the hours are read and written on a 24-hour clock.
        assertEquals(date(2014, 5, 1, 12, 30).getTime(), DateUtils.stringDateToLong("2014:05:01 12:30:00"));
        assertEquals(date(2014, 5, 1, 15, 5).getTime(), DateUtils.getDateTime(date(2014, 5, 1, 15, 5).getTime()));
        assertEquals("15:05", DateUtils.TIME_24_FORMAT.format(date(2014, 5, 1, 15, 5)));
    }

    @Test
    public void sectionLabels() {
        // Android's own "today" reads the host's clock: set it to the one the app reads.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Taken after the clocks are synced, so "now" is the same day for both.
        Calendar now = Calendar.getInstance();
        assertEquals(mContext.getString(R.string.str_today),
                DateUtils.formatDisplayDateWithSameDay(mContext, now.getTime()));
        // One day back must give the yesterday label.
        now.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(mContext.getString(R.string.str_yesterday),
                DateUtils.formatDisplayDateWithSameDay(mContext, now.getTime()));
        assertEquals("2013年05月07日", DateUtils.formatDisplayDateWithSameDay(mContext, date(2013, 5, 7, 9, 0)));
        // Same year and month: the end shows only its day, "至07日".
        assertEquals("2013年05月03日至07日", DateUtils.formatDisplayDateWithDifferentDay(mContext,
                date(2013, 5, 3, 9, 0), date(2013, 5, 7, 9, 0)));
        // Across a year boundary, both dates are written in full.
        assertEquals("2012年12月30日至2013年01月02日", DateUtils.formatDisplayDateWithDifferentDay(mContext,
                date(2012, 12, 30, 9, 0), date(2013, 1, 2, 9, 0)));
    }
}
