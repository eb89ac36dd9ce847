/*
 * Stacking effect for a ViewPager of cards: the current page and pages to its left are left
 * unchanged, while pages to the right shrink and slide left.
 */
package com.telteza.yushu.paradigm.yanji.card;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * 卡片堆叠效果：当前卡片原样显示，右侧的卡片缩小并向左靠拢，像叠在后面。
 */
public class CustomPagerTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.9f;

    private int maxTranslateOffsetX;

    public CustomPagerTransformer(Context context) {
        // 右侧卡片最多向左移 30dp
        maxTranslateOffsetX = (int) (30 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void transformPage(View page, float position) {
        if (position <= 0) {
            page.setScaleX(1);
            page.setScaleY(1);
            page.setTranslationX(0);
        } else {
            // Clamped at 1 so pages further right look the same as the next one; at position 0.5
            // the scale is 0.95 and the shift is 15dp.
            float p = Math.min(position, 1);
            float scale = 1 - (1 - MIN_SCALE) * p;
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setTranslationX(-maxTranslateOffsetX * p);
        }
    }
}
