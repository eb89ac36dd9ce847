/*
 * Types text into SearchAccountActivity and checks three things: which of its person and group
 * entries show, their labels, and the intents they start.
 */
package com.telteza.yushu;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class SearchAccountActivityTest extends AppTestBase {

    /** Digits offer 找人 and 找群, other text only 找群, empty text neither; each opens its info screen. */
    @Test
    public void searchOffersPersonAndGroupByText() {
        SearchAccountActivity search = open(SearchAccountActivity.class);
        View person = search.findViewById(R.id.search_friend);
        View group = search.findViewById(R.id.search_group);

        // Text that is not all digits hides the person entry but still offers the group entry.
        type(search, R.id.edit_text_search, "登山");
        assertEquals(View.GONE, person.getVisibility());
        assertEquals(View.VISIBLE, group.getVisibility());
        assertEquals("找群: 登山", text(search, R.id.group_id));
        // Empty text hides both entries.
        type(search, R.id.edit_text_search, "");
        assertEquals(View.GONE, person.getVisibility());
        assertEquals(View.GONE, group.getVisibility());
        // BOB's number is all digits, so both entries show it in their labels.
        type(search, R.id.edit_text_search, BOB);
        assertEquals(View.VISIBLE, person.getVisibility());
        assertEquals("找人: " + BOB, text(search, R.id.friends_id));
        assertEquals("找群: " + BOB, text(search, R.id.group_id));

        person.performClick();
        assertOpens(nextStarted(search), PersonalInfoActivity.class);
        group.performClick();
        assertOpens(nextStarted(search), GroupInfoActivity.class);
    }

    /**
     * Both entries pass the typed text as opposite_id and layout_type 1. The default 0 makes a
     * missing layout_type fail.
     */
    private static void assertOpens(Intent intent, Class<?> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(BOB, intent.getStringExtra("opposite_id"));
        assertEquals(1, intent.getIntExtra("layout_type", 0));
    }
}
