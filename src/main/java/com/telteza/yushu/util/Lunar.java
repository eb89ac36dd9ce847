/*
 * Converts an instant into a Chinese lunar date and formats it. The constructor counts whole days
 * from the table's first lunar new year to the local calendar date. It then subtracts whole lunar
 * years and months, read bit by bit from LUNAR_INFO through the static helpers, until the
 * remainder falls inside one month, and that remainder gives the day. toString turns the stored
 * year, month, leap flag and day into the sexagenary year name and the Chinese month and day
 * words.
 */
package com.telteza.yushu.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 农历日期，例如 "甲辰年 腊月初八"。按本地时区的公历日期换算，范围 1900-01-31 至 2100 年末。
 */
public class Lunar {

    /**
     * 1900-2100 年的农历数据。每年一个数：低 4 位为闰月月份（0 表示无闰月），
     * 第 16 位为闰月大小（1 为 30 天），第 15 位到第 4 位依次为 1-12 月的大小（1 为 30 天）。
     */
    private static final int[] LUNAR_INFO = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900-1909
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910-1919
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920-1929
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930-1939
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940-1949
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950-1959
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960-1969
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970-1979
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980-1989
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990-1999
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000-2009
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010-2019
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020-2029
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030-2039
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040-2049
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050-2059
            0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060-2069
            0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070-2079
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080-2089
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090-2099
            0x0d520                                                                                    // 2100
    };

    private static final String[] GAN = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    private static final String[] ZHI = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    private static final String[] MONTH = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DAY_TEN = {"初", "十", "廿", "三"};
    private static final String[] DAY_ONE = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    private int year;
    private int month;
    private int day;
    private boolean leap;

    /**
     * @param millis 毫秒时间戳
     */
    public Lunar(long millis) {
        // Year, month and day are read in the device's default time zone, so the lunar day follows
        // the local calendar date.
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(millis);
        // 用 UTC 下的同一公历日期计算与 1900-01-31（农历庚子年正月初一）相差的天数
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.clear();
        date.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        Calendar base = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        base.clear();
        base.set(1900, Calendar.JANUARY, 31);
        // Both calendars are at midnight UTC, so the difference is an exact multiple of 86400000
        // ms with no daylight-saving shift, and the division gives a whole day count.
        int offset = (int) ((date.getTimeInMillis() - base.getTimeInMillis()) / 86400000L);
        // Dates before the table's start are clamped to its first day.
        if (offset < 0) {
            offset = 0;
        }

        int y = 1900;
        // The y < 2100 guard keeps the index inside LUNAR_INFO; days past the end of 2100 stay
        // counted in 2100.
        while (y < 2100 && offset >= yearDays(y)) {
            offset -= yearDays(y);
            y++;
        }
        int leapMonth = leapMonth(y);
        int m = 1;
        boolean isLeap = false;
        while (true) {
            // At m == 12 the loop stops on the last month of the year, unless a leap 12th month
            // still follows, which happens when leapMonth is 12 and isLeap is still false.
            int days = isLeap ? leapDays(y) : monthDays(y, m);
            // 超出 2100 年的日期停在该年最后一个月
            if (offset < days || (m == 12 && (isLeap || leapMonth != 12))) {
                break;
            }
            offset -= days;
            // 闰月紧跟在同名的月份之后
            if (!isLeap && m == leapMonth) {
                isLeap = true;
            } else {
                isLeap = false;
                m++;
            }
        }
        year = y;
        month = m;
        // For dates inside the table, offset is below the month length, so day is offset + 1
        // (offset 0 gives 初一); the cap of 30 only bounds clamped dates past 2100.
        day = Math.min(offset + 1, 30);
        leap = isLeap;
    }

    // 农历 y 年的总天数
    private static int yearDays(int y) {
        // 348 is twelve 29-day months. The mask walks bit 0x8000 down to 0x10, twelve bits, adding
        // a day for each 30-day month, and the leap month's days are then added.
        int sum = 348;
        for (int i = 0x8000; i > 0x8; i >>= 1) {
            if ((LUNAR_INFO[y - 1900] & i) != 0) {
                sum += 1;
            }
        }
        return sum + leapDays(y);
    }

    // 农历 y 年闰哪个月，没有闰月返回 0
    private static int leapMonth(int y) {
        return LUNAR_INFO[y - 1900] & 0xf;
    }

    // 农历 y 年闰月的天数
    private static int leapDays(int y) {
        if (leapMonth(y) != 0) {
            return (LUNAR_INFO[y - 1900] & 0x10000) != 0 ? 30 : 29;
        }
        return 0;
    }

    // 农历 y 年 m 月的天数
    private static int monthDays(int y, int m) {
        // 0x10000 >> m picks bit 15 for month 1 down to bit 4 for month 12, the same twelve bits
        // that yearDays counts.
        return (LUNAR_INFO[y - 1900] & (0x10000 >> m)) != 0 ? 30 : 29;
    }

    private static String dayName(int d) {
        // 10 and 20 need their own names because the general rule would give 十十 and 廿十; 30 is
        // listed with them.
        if (d == 10) {
            return "初十";
        } else if (d == 20) {
            return "二十";
        } else if (d == 30) {
            return "三十";
        }
        // For d = 21, DAY_TEN[2] is 廿 and DAY_ONE[0] is 一, giving 廿一; d = 5 gives 初五.
        return DAY_TEN[d / 10] + DAY_ONE[(d - 1) % 10];
    }

    @Override
    public String toString() {
        // For year 1900, 1896 % 10 = 6 gives 庚 and 1896 % 12 = 0 gives 子, so the year is 庚子.
        String cyclical = GAN[(year - 4) % 10] + ZHI[(year - 4) % 12];
        return cyclical + "年 " + (leap ? "闰" : "") + MONTH[month - 1] + "月" + dayName(day);
    }
}
