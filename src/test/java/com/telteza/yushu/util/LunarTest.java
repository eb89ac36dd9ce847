package com.telteza.yushu.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

public class LunarTest {

    /** The lunar date of the day in the device's time zone, with 二十, 三十, a new year and a leap month. */
    @Test
    public void namesLunarDateOfTheLocalDay() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            assertEquals("癸卯年 腊月初八", lunar(2024, 1, 18));
            assertEquals("癸卯年 腊月二十", lunar(2024, 1, 30));
            assertEquals("癸卯年 腊月三十", lunar(2024, 2, 9));
            assertEquals("甲辰年 正月初一", lunar(2024, 2, 10));
            assertEquals("癸卯年 闰二月十一", lunar(2023, 4, 1));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /** Half past midnight in Beijing, still the day before in UTC. */
    private static String lunar(int year, int month, int day) {
        return new Lunar(ZonedDateTime.of(year, month, day, 0, 30, 0, 0, ZoneId.of("Asia/Shanghai"))
                .toInstant().toEpochMilli()).toString();
    }
}
