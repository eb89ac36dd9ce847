/*
 * Drives the 言记 feed screen against the server. The scope tabs switch which posts the card pager
 * holds, the side buttons start the personal and publish screens, and paging appends older posts.
 * Each test signs in first, because the feeds are read as that account.
 */
package com.telteza.yushu.paradigm.yanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.telteza.yushu.R;
import com.telteza.yushu.paradigm.yanji.bean.YanjiNews;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class YanjiActivityTest extends YanjiTestBase {

    /** The cards of 世界, 校园 and 好友, the entries to the own page and to publishing, close. */
    @Test
    public void feedShowsPostsOfEachScope() {
        signIn(BOB, PASSWORD);
        // A scope-"3" post of BOB's own, expected first in the 好友 feed.
        YanjiNews mine = publish("3", "{\"content\":\"小圈\"}");
        YanjiActivity yanji = open(YanjiActivity.class);
        for (YanjiNews news : cards(yanji)) {
            assertEquals("1", news.getNewsScope());
        }
        // After a scope tab is clicked, cards() waits for the new cards; every one must carry that
        // scope.
        yanji.findViewById(R.id.campus).performClick();
        assertEquals("北京大学", text(yanji, R.id.campus));
        for (YanjiNews news : cards(yanji)) {
            assertEquals("2", news.getNewsScope());
        }
        yanji.findViewById(R.id.friends).performClick();
        assertEquals(mine.getNewsId(), cards(yanji).get(0).getNewsId());

        yanji.findViewById(R.id.centre).performClick();
        Intent own = nextStarted(yanji);
        assertEquals(YanjiPersonalActivity.class.getName(), own.getComponent().getClassName());
        assertEquals(BOB, own.getStringExtra("linoNo"));
        yanji.findViewById(R.id.publish).performClick();
        assertEquals(YanjiPublishActivity.class.getName(), nextStarted(yanji).getComponent().getClassName());
        yanji.findViewById(R.id.close).performClick();
        assertTrue(yanji.isFinishing());
    }

    /** A scope chosen while the first feed is on its way shows only that scope's posts. */
    @Test
    public void scopeChosenDuringLoadShowsOnlyItsPosts() {
        signIn(BOB, PASSWORD);
        // The activity is only created, not started, so the campus click lands while the initial
        // 世界 feed is still loading.
        ActivityController<YanjiActivity> screen = build(YanjiActivity.class).create();
        screen.get().findViewById(R.id.campus).performClick();
        screen.start().resume().visible();
        // Lets both loads finish; a late 世界 answer must not replace the 校园 cards.
        settle(1000);
        for (YanjiNews news : cards(screen.get())) {
            assertEquals("2", news.getNewsScope());
        }
    }

    /** Paging: near the end the next page loads after the last newsId, without repeats; 校园 without a university. */
    @Test
    public void nextPageContinuesAfterLastCard() {
        signIn(newAccount("翻页"), PASSWORD);
        for (int i = 0; i < 6; i++) {
            publish("4", "{\"content\":\"私密" + i + "\"}");
        }
        YanjiActivity yanji = open(YanjiActivity.class);
        // Waits for the initial feed before switching scope, so its answer cannot arrive
        // afterwards.
        cards(yanji);
        yanji.findViewById(R.id.campus).performClick();
        assertEquals("校园", text(yanji, R.id.campus));
        yanji.findViewById(R.id.friends).performClick();
        ViewPager pager = yanji.findViewById(R.id.view_pager);
        // Six posts exist, but the first page holds five.
        waitFor("the first page", () -> pager.getAdapter().getCount() == 5);
        // Jumping to 3 and then scrolling to 4, the last card, is what makes the screen ask for
        // the next page.
        pager.setCurrentItem(3, false);
        pager.setCurrentItem(4, true);
        waitFor("the second page", () -> pager.getAdapter().getCount() == 6);
        List<YanjiNews> cards = cards(yanji);
        // Strictly falling newsIds across all six cards show that the second page began after the
        // last card's id and repeated none.
        for (int i = 1; i < 6; i++) {
            assertTrue(Long.parseLong(cards.get(i).getNewsId()) < Long.parseLong(cards.get(i - 1).getNewsId()));
        }
    }
}
