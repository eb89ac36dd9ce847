/*
 * Exercises the one-to-one chat screen with ALICE signed in and BOB connected as a second chat
 * client through ChatPeer. Messages travel both ways through the chat server and are checked in
 * three places: the screen's bubbles, ChatRecord rows, and what BOB receives. ChatPeer's static
 * helpers read and drive the chat screen, and its instance methods send and await messages as BOB.
 */
package com.telteza.yushu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.telteza.yushu.adapter.ImageText;
import com.telteza.yushu.database.ChatRecord;
import com.telteza.yushu.protobuf.MessageProtobuf;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.UUID;

public class PersonalChatActivityTest extends AppTestBase {

    /** BOB's text arrives and is stored, ALICE's reaches BOB; history, delete, back (789) and the detail screen. */
    @Test
    public void textChatWithBob() {
        signIn(ALICE, PASSWORD);
        try (ChatPeer bob = new ChatPeer(BOB, PASSWORD)) {
            // The controller is kept so that the same screen can later go through pause, stop,
            // restart and resume.
            ActivityController<PersonalChatActivity> screen = build(PersonalChatActivity.class, "opposite_id", BOB).setup();
            PersonalChatActivity chat = screen.get();
            // A random suffix makes the text unique, so the ChatRecord count of exactly 1 and the
            // bubble lookups cannot match messages from earlier runs.
            String hello = "你好 " + UUID.randomUUID();
            bob.send(2001, 101, ALICE, hello, null);
            ChatPeer.bubble(chat, hello);
            // BOB's message is stored once, under holder ALICE with BOB as senderId.
            assertEquals(1, LitePal.where("holder = ? and senderId = ? and content = ?", ALICE, BOB, hello).count(ChatRecord.class));

            String reply = "收到 " + UUID.randomUUID();
            ChatPeer.say(chat, reply);
            // bob.next waits for the first message matching the predicate. ALICE's reply reaches
            // BOB with type 2001 and ALICE as sender.
            MessageProtobuf.Msg got = bob.next("ALICE's reply", m -> reply.equals(m.getBody()));
            assertEquals(2001, got.getHead().getMsgType());
            assertEquals(ALICE, got.getHead().getSenderId());

            // A second screen for the same contact shows the stored history, so both the reply and
            // hello appear there.
            PersonalChatActivity again = open(PersonalChatActivity.class, "opposite_id", BOB);
            ChatPeer.bubble(again, reply);
            RecyclerView list = again.findViewById(R.id.msg_recycler_view);
            // A long press opens a popup whose first item is 删除. Clicking it removes the row, and
            // the main looper is idled for one second so the removal lands before counting.
            ChatPeer.bubble(again, hello).findViewById(R.id.msg_text).performLongClick();
            ListView menu = (ListView) shadowOf(again.getApplication()).getLatestPopupWindow().getContentView();
            assertEquals("删除", menu.getAdapter().getItem(0).toString());
            int before = list.getAdapter().getItemCount();
            menu.performItemClick(null, 0, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(before - 1, list.getAdapter().getItemCount());
            assertNull(ChatPeer.shown(again, hello));

            // Home finishes the screen with result code 789, carrying the contact's number and the
            // latest content, which is the reply.
            shadowOf(again).clickMenuItem(android.R.id.home);
            assertEquals(789, shadowOf(again).getResultCode());
            assertEquals(BOB, shadowOf(again).getResultIntent().getStringExtra("oppositeId"));
            assertEquals(reply, shadowOf(again).getResultIntent().getStringExtra("content"));
            assertTrue(again.isFinishing());

            // Back on the first screen, the device button opens PersonalDeviceActivity for BOB.
            // Its grid lists BOB's pen name first and 邀请 second.
            chat.findViewById(R.id.device).performClick();
            Intent detail = nextStarted(chat);
            assertEquals(BOB, detail.getStringExtra("opposite_id"));
            GridView grid = ((PersonalDeviceActivity) open(detail)).findViewById(R.id.grid_view);
            waitFor("BOB's pen name", () -> "明月".equals(((ImageText) grid.getAdapter().getItem(0)).getText()));
            assertEquals("邀请", ((ImageText) grid.getAdapter().getItem(1)).getText());
            // The row count must match before and after a pause-stop-restart-resume cycle, so
            // returning to the screen does not add duplicate bubbles.
            int rows = chat.<RecyclerView>findViewById(R.id.msg_recycler_view).getChildCount();
            screen.pause().stop().restart().resume();
            settle(0);
            assertEquals(rows, chat.<RecyclerView>findViewById(R.id.msg_recycler_view).getChildCount());
        }
    }

    /** A picked picture travels to BOB as its bytes in extend, and BOB's picture shows from the same bytes. */
    @Test
    public void picturesTravelAsBytes() throws Exception {
        signIn(ALICE, PASSWORD);
        try (ChatPeer bob = new ChatPeer(BOB, PASSWORD)) {
            PersonalChatActivity chat = open(PersonalChatActivity.class, "opposite_id", BOB);
            // The start time, content type 102 and ALICE as sender filter out pictures left over
            // from earlier runs.
            long start = System.currentTimeMillis();
            ChatPeer.pickPicture(chat);
            MessageProtobuf.Msg got = bob.next("ALICE's picture", m -> m.getHead().getMsgContentType() == 102
                    && m.getHead().getTimestamp() >= start && ALICE.equals(m.getHead().getSenderId()));
            // The message's extend carries the picture, decoded back by imageBytes. ALICE's own
            // latest picture bubble (true) shows the same bytes.
            assertArrayEquals(ChatPeer.PNG, ChatPeer.imageBytes(got.getHead().getExtend()));
            assertArrayEquals(ChatPeer.PNG, ChatPeer.lastPicture(chat, true));

            // BOB sends the same PNG encoded by imageExtend; lastPicture(chat, false) reads it
            // from BOB's side of the chat.
            bob.send(2001, 102, ALICE, "[图片]", ChatPeer.imageExtend(ChatPeer.PNG));
            assertArrayEquals(ChatPeer.PNG, ChatPeer.lastPicture(chat, false));
        }
    }
}
