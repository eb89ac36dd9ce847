/*
 * Chooses a display format for a millisecond timestamp by comparing its calendar year and day of
 * year with the current time in the default time zone.
 */
package com.telteza.yushu.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * 把毫秒时间戳字符串格式化为显示时间：今天显示 "HH:mm"，今年显示 "MM-dd"，更早显示 "yyyy-MM-dd"。
     * 不是数字时返回空串。
     */
    public static String LongFormatTime(String time) {
        long millis;
        try {
            // A null argument fails at trim and, like non-numeric text, is caught below and
            // returns an empty string.
            millis = Long.parseLong(time.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        String pattern;
        // Year is checked first because a day-of-year number recurs every year; day 5 of last year
        // must still get the full date.
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd";
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd";
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }
}
