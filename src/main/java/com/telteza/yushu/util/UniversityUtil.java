/*
 * Filters the app's string-array resource of university names by substring, reading the resources
 * through LitePal's application context.
 */
package com.telteza.yushu.util;

import com.telteza.yushu.R;

import org.litepal.LitePalApplication;

import java.util.ArrayList;

public class UniversityUtil {

    /**
     * 在院校列表（R.array.universities）中查找名称包含 text 的院校，text 为空时返回空列表。
     */
    public static ArrayList<String> getUniversity(String text) {
        ArrayList<String> result = new ArrayList<>();
        if (text == null || text.equals("")) {
            return result;
        }
        String[] universities = LitePalApplication.getContext().getResources().getStringArray(R.array.universities);
        for (String university : universities) {
            // Matching is a case-sensitive substring test and the results keep the resource's
            // order, so "北京" matches every name that contains it.
            if (university.contains(text)) {
                result.add(university);
            }
        }
        return result;
    }
}
