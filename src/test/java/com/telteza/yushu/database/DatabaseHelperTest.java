/*
 * Checks how DatabaseHelper saves and resets ChatList rows for one opposite number, ALICE, under
 * two holders. The holder is whatever number AppConfig holds at the time of each call.
 */
package com.telteza.yushu.database;

import static org.junit.Assert.assertEquals;

import com.telteza.yushu.AppTestBase;
import com.telteza.yushu.config.AppConfig;

import org.junit.Test;
import org.litepal.LitePal;

public class DatabaseHelperTest extends AppTestBase {

    /** A new conversation is inserted for the holder; a known one merges the non-empty fields and counts up. */
    @Test
    public void saveChatListInsertsMergesAndCounts() {
        // Rows are keyed by the current AppConfig number, so switching it later gives a separate
        // row.
        AppConfig.setLinoNo(CAROL);
        DatabaseHelper.saveChatList(chat("青山", "/a.png", 100L, "一", 1));
        assertRow(CAROL, "青山", "/a.png", 100L, "一", 1);
        // An empty name and a null avatar keep the stored "青山" and "/a.png". The timestamp and
        // content are replaced, and the count adds up: 1 + 1 = 2.
        DatabaseHelper.saveChatList(chat("", null, 200L, "二", 1));
        assertRow(CAROL, "青山", "/a.png", 200L, "二", 2);
        // A null timestamp and empty content keep 200 and "二", and a count of 0 leaves 2. A
        // non-empty name and avatar replace the old ones.
        DatabaseHelper.saveChatList(chat("新名", "/b.png", null, "", 0));
        assertRow(CAROL, "新名", "/b.png", 200L, "二", 2);

        // Under BOB, a new row is stored with null name and avatar as given.
        AppConfig.setLinoNo(BOB);
        DatabaseHelper.saveChatList(chat(null, null, 300L, "三", 1));
        assertRow(BOB, null, null, 300L, "三", 1);
        // Only the current holder BOB's count drops to 0; CAROL's row keeps 2.
        DatabaseHelper.zeroChatList(ALICE);
        assertRow(BOB, null, null, 300L, "三", 0);
        assertRow(CAROL, "新名", "/b.png", 200L, "二", 2);
    }

    private static ChatList chat(String name, String avatar, Long timestamp, String content, int count) {
        ChatList chat = new ChatList();
        chat.setOppositeId(ALICE);
        chat.setOppositeName(name);
        chat.setOppositeAvatar(avatar);
        chat.setTimestamp(timestamp);
        chat.setContent(content);
        chat.setCount(count);
        return chat;
    }

    private static void assertRow(String holder, String name, String avatar, Long timestamp, String content, int count) {
        ChatList row = LitePal.where("holder = ? and oppositeId = ?", holder, ALICE).findFirst(ChatList.class);
        assertEquals(name, row.getOppositeName());
        assertEquals(avatar, row.getOppositeAvatar());
        assertEquals(timestamp, row.getTimestamp());
        assertEquals(content, row.getContent());
        assertEquals(count, (int) row.getCount());
    }
}
