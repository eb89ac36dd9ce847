/*
 * Runs group chat end to end against the live server. ALICE signs in and opens contacts so the
 * groups sync into LitePal. A GroupChatActivity for GROUP then exchanges a text and a picture with
 * BOB through a ChatPeer. The test also checks a second chat screen, the detail screen's name and
 * member list, and that a stop and restart keeps the same number of rows. The second test checks
 * that creating the screen with no id, or with an unknown one, finishes it.
 */
package com.telteza.yushu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telteza.yushu.database.Groups;
import com.telteza.yushu.protobuf.MessageProtobuf;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class GroupChatActivityTest extends AppTestBase {

    /** ALICE's text and picture reach BOB and show from the server's echo; BOB's text shows with his name; the detail screen. */
    @Test
    public void groupChatWithBob() throws Exception {
        MainActivity main = open(signIn(ALICE, PASSWORD));
        main.findViewById(R.id.tab_contacts).performClick();
        // The chat is opened only after GROUP is stored for ALICE, since the second test shows the
        // screen closes otherwise.
        waitFor("the groups synced", () -> LitePal.where("holder = ? and groupId = ?", ALICE, GROUP).count(Groups.class) > 0);
        try (ChatPeer bob = new ChatPeer(BOB, PASSWORD)) {
            // setup runs the lifecycle through resume and makes the screen visible, so views lay
            // out and bubbles can be found.
            ActivityController<GroupChatActivity> screen = build(GroupChatActivity.class, "opposite_id", GROUP).setup();
            GroupChatActivity chat = screen.get();
            // A random UUID makes the text unique, so it cannot match a message left over from an
            // earlier run.
            String hello = "大家好 " + UUID.randomUUID();
            ChatPeer.say(chat, hello);
            MessageProtobuf.Msg got = bob.next("ALICE's text", m -> hello.equals(m.getBody()));
            assertEquals(3001, got.getHead().getMsgType());
            assertEquals(GROUP, got.getHead().getReceiverId());
            ChatPeer.bubble(chat, hello);

            // Limits the picture search to messages sent from now on, so an older picture from
            // ALICE to GROUP cannot match.
            long start = System.currentTimeMillis();
            ChatPeer.pickPicture(chat);
            got = bob.next("ALICE's picture", m -> m.getHead().getMsgContentType() == 102 && m.getHead().getTimestamp() >= start
                    && ALICE.equals(m.getHead().getSenderId()) && GROUP.equals(m.getHead().getReceiverId()));
            assertArrayEquals(ChatPeer.PNG, ChatPeer.imageBytes(got.getHead().getExtend()));
            // own is true, so the last row must use ALICE's own layout, and its bitmap must come
            // from exactly the PNG bytes.
            assertArrayEquals(ChatPeer.PNG, ChatPeer.lastPicture(chat, true));

            String reply = "收到 " + UUID.randomUUID();
            // A null extend is sent as "".
            bob.send(3001, 101, GROUP, reply, null);
            TextView name = ChatPeer.bubble(chat, reply).findViewById(R.id.msg_name);
            // The sender's name fills in after the bubble appears, so it is polled rather than
            // read once.
            waitFor("BOB's name", () -> "明月".contentEquals(name.getText()));

            // A second chat screen on the same group must also show the earlier text.
            ChatPeer.bubble(open(GroupChatActivity.class, "opposite_id", GROUP), hello);
            chat.findViewById(R.id.device).performClick();
            Intent detail = nextStarted(chat);
            assertEquals(GROUP, detail.getStringExtra("opposite_id"));
            GroupDeviceActivity members = open(detail);
            assertEquals("计科一班", ((TextView) members.findViewById(R.id.group_name)).getText().toString());
            RecyclerView grid = members.findViewById(R.id.member_recycler_view);
            waitFor("the members' names", () -> {
                List<String> names = new ArrayList<>();
                for (int i = 0; i < grid.getChildCount(); i++) {
                    names.add(((TextView) grid.getChildAt(i).findViewById(R.id.nick_name)).getText().toString());
                }
                return names.equals(Arrays.asList("青山", "明月"));
            });
            // Rows are counted before the screen is paused, stopped and restarted; settle(0) lets
            // pending work run, and an equal count means the restart neither lost nor duplicated
            // rows.
            int rows = chat.<RecyclerView>findViewById(R.id.msg_recycler_view).getChildCount();
            screen.pause().stop().restart().resume();
            settle(0);
            assertEquals(rows, chat.<RecyclerView>findViewById(R.id.msg_recycler_view).getChildCount());
        }
    }

    /** A chat opened without a group, or for a group not stored here, closes. */
    @Test
    public void chatWithoutStoredGroupCloses() {
        // create alone is enough: the screen must already be finishing by the end of onCreate.
        assertTrue(build(GroupChatActivity.class).create().get().isFinishing());
        assertTrue(build(GroupChatActivity.class, "opposite_id", "999999").create().get().isFinishing());
    }
}
