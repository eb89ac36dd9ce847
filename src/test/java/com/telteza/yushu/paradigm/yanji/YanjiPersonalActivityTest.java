/*
 * Checks CAROL's 言记 personal page as seen by a brand-new account: the pen name passed in the
 * intent, the 关注 list, and following her. On a second visit, the new follower must appear in the
 * 粉丝 tab.
 */
package com.telteza.yushu.paradigm.yanji;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.telteza.yushu.R;
import com.telteza.yushu.database.Follows;

import org.junit.Test;
import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

public class YanjiPersonalActivityTest extends YanjiTestBase {

    /** Pen name, the 关注 list, follow (server and Follows row), then the 粉丝 list on the next visit. */
    @Test
    public void pageListsFollowedAndFansAndFollows() {
        // nanoTime makes the pen name unique, so finding it among CAROL's fans proves this run's
        // follow.
        String name = "拾穗" + System.nanoTime();
        String me = newAccount(name);
        signIn(me, PASSWORD);
        YanjiPersonalActivity page = open(YanjiPersonalActivity.class, "linoNo", CAROL, "penName", "清风");
        assertEquals("清风", text(page, R.id.pen_name));
        assertEquals(List.of("青山"), waitFor("关注", () -> names(page)));
        page.findViewById(R.id.follow).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.follow).getVisibility());
        assertEquals(1, LitePal.where("holder=? and linoNo=?", me, CAROL).count(Follows.class));
        waitFor("the follow", () -> ask("/follow/fans", "linoNo", CAROL).getString("data").contains(me));

        YanjiPersonalActivity again = open(YanjiPersonalActivity.class, "linoNo", CAROL, "penName", "清风");
        // The follow button is already hidden on reopening, since the follow now exists.
        assertEquals(View.GONE, again.findViewById(R.id.follow).getVisibility());
        // Waits for the first tab's list before switching to 粉丝, the tab at index 1.
        waitFor("关注", () -> names(again));
        ((TabLayout) again.findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitFor("粉丝", () -> names(again).contains(name));
    }

    private static List<String> names(Activity page) {
        ListView list = page.findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        // Returns null rather than an empty list, so a wait can tell "not loaded yet" from "loaded
        // and empty".
        if (adapter == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.sender_name)).getText().toString());
        }
        return names;
    }
}
