/*
 * Feeds DragFragment pages to a ViewPager straight from the caller's list, which is kept by
 * reference rather than copied, so the page count and pages always follow that list.
 */
package com.telteza.yushu.paradigm.yanji.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.telteza.yushu.paradigm.yanji.card.DragFragment;

import java.util.List;

/**
 * 言记卡片的 ViewPager 适配器。列表由调用方持有，追加后调用 notifyDataSetChanged。
 */
public class CardPagerAdapter extends FragmentStatePagerAdapter {

    private List<DragFragment> fragments;

    public CardPagerAdapter(FragmentManager fm, int behavior, List<DragFragment> fragments) {
        super(fm, behavior);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The list's own fragment instance is returned, so each position keeps one fragment
        // object.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
