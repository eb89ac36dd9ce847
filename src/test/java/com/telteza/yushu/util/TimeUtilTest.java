/*
 * Builds three times: now, another day of this year, and that day three years earlier. It passes
 * each as an epoch-millisecond string to TimeUtil.LongFormatTime and compares the result with
 * SimpleDateFormat in the China locale. Input that is not a number must give an empty string.
 */
package com.telteza.yushu.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtilTest {

    /** The chat list shows today's messages as HH:mm, other days of this year as MM-dd, older ones with the year. */
    @Test
    public void formatsByDay() {
        Calendar now = Calendar.getInstance();
        assertEquals(format("HH:mm", now), TimeUtil.LongFormatTime(String.valueOf(now.getTimeInMillis())));
        Calendar other = Calendar.getInstance();
        // Steps one day back, or one day forward on the year's first day, so the other day never
        // leaves the current year.
        other.add(Calendar.DAY_OF_YEAR, other.get(Calendar.DAY_OF_YEAR) > 1 ? -1 : 1);
        assertEquals(format("MM-dd", other), TimeUtil.LongFormatTime(String.valueOf(other.getTimeInMillis())));
        other.add(Calendar.YEAR, -3);
        assertEquals(format("yyyy-MM-dd", other), TimeUtil.LongFormatTime(String.valueOf(other.getTimeInMillis())));
        assertEquals("", TimeUtil.LongFormatTime("abc"));
    }

    private static String format(String pattern, Calendar time) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(time.getTime());
    }
}
