/*
 * Drives MainActivity against the running chat server and the app's LitePal database. Each test
 * signs in, opens the main screen, switches tabs by clicking them, and then checks three things:
 * list rows, stored contact rows, and the intents the screen starts. The private helpers find a
 * list row by the text in its sender_name view, so rows are matched by displayed name and never by
 * a fixed position. tap then clicks that row's position the way a user's touch would.
 */
package com.telteza.yushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.Friends;
import com.telteza.yushu.database.Groups;
import com.telteza.yushu.netty.MessageStation;
import com.telteza.yushu.paradigm.yanji.YanjiActivity;
import com.telteza.yushu.protobuf.MessageProtobuf;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowDialog;


public class MainActivityTest extends AppTestBase {

    /**
     * CAROL signs in with this password, while the accounts created in this file use PASSWORD.
     */
    private static final String CAROL_PASSWORD = "abc123";

    /** Messages arriving from the chat server show as conversations; a tap opens the chat or the contacts news. */
    @Test
    public void messagesPageShowsArrivingConversations() {
        signIn(CAROL, CAROL_PASSWORD);
        MainActivity main = open(MainActivity.class);
        ListView list = main.findViewById(R.id.chat_list_view);
        // A freshly created account sends the messages, so its conversation row starts empty and
        // the unread count is exactly what this test sends. The try block closes the peer before
        // the final tap on the contacts row.
        try (ChatPeer sender = new ChatPeer(newAccount("来信人"), PASSWORD)) {
            String id = sender.linoNo;
            // Two messages of type 2001 and one of type 2002. The test expects the two 2001
            // messages to land in the sender's own row. The 2002 one appears under the contacts
            // row instead.
            sender.send(2001, 1, CAROL, "你好", null);
            sender.send(2001, 1, CAROL, "在吗", null);
            sender.send(2002, 1, CAROL, "加个好友", null);
            // position and row rebuild views from the adapter on every check, so the condition
            // sees updates. A count of "2" shows that both 2001 messages were merged into one
            // conversation row.
            waitFor("two unread messages", () -> position(list, id) >= 0 && "2".equals(text(row(list, id), R.id.msg_count)));
            View row = row(list, id);
            // The row shows the latest message of the two, "在吗", and its time as two digits, a
            // colon and two digits.
            assertEquals("在吗", text(row, R.id.msg_content));
            assertTrue(text(row, R.id.msg_time).matches("\\d\\d:\\d\\d"));
            // The contacts row shows "<sender number>: <body>". For example, the new account's
            // number followed by ": 加个好友".
            waitFor("the contacts news", () -> position(list, AppConfig.CONTACTS_NAME) >= 0
                    && text(row(list, AppConfig.CONTACTS_NAME), R.id.msg_content).equals(id + ": 加个好友"));
            // nextStarted(main) returns the intent that the tap started; the chat screen gets the
            // conversation's number as opposite_id.
            tap(list, id);
            Intent chat = nextStarted(main);
            assertEquals(PersonalChatActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals(id, chat.getStringExtra("opposite_id"));
        }
        // The contacts row is tapped after the peer has closed; the row is still listed and opens
        // ContactsNewsActivity.
        tap(list, AppConfig.CONTACTS_NAME);
        assertEquals(ContactsNewsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /** Messages page rules: names come from Friends and Groups, the newest is first, a group opens the group chat. */
    @Test
    public void conversationsTakeNamesFromContactsAndOpenGroupChat() {
        signIn(CAROL, CAROL_PASSWORD);
        MainActivity main = open(MainActivity.class);
        // Opening the contacts tab syncs the contacts. The wait checks the database rather than
        // the UI, so the conversations created below can take their names from Friends and Groups.
        main.findViewById(R.id.tab_contacts).performClick();
        waitFor("the contacts", () -> LitePal.where("holder = ? and groupId = ?", CAROL, "100002").count(Groups.class) > 0
                && LitePal.where("holder = ? and linoNo = ?", CAROL, ALICE).count(Friends.class) > 0);
        // MessageStation.emit feeds messages straight into the app without a second chat client.
        // The first comes from ALICE to CAROL; the second is addressed to group 100002.
        MessageStation.emit(msg(2001, ALICE, CAROL, "早"));
        MessageProtobuf.Msg group = msg(3001, ALICE, "100002", "出发了");
        // The group message's timestamp is set one second ahead, so it is strictly newer than
        // ALICE's and the order check below cannot tie.
        MessageStation.emit(group.toBuilder().setHead(group.getHead().toBuilder()
                .setTimestamp(System.currentTimeMillis() + 1000)).build());
        main.findViewById(R.id.tab_chats).performClick();
        ListView list = main.findViewById(R.id.chat_list_view);
        // Rows show the names stored locally, "周末登山社" for group 100002 and "青山" for ALICE, instead
        // of their numbers.
        waitFor("both conversations", () -> position(list, "周末登山社") >= 0 && position(list, "青山") >= 0);
        // The newest conversation comes first, so the group row with the later timestamp has the
        // smaller position.
        assertTrue(position(list, "周末登山社") < position(list, "青山"));
        tap(list, "周末登山社");
        Intent chat = nextStarted(main);
        // A group conversation opens GroupChatActivity, with the group number as opposite_id.
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("100002", chat.getStringExtra("opposite_id"));
    }

    /** Friends and groups are synced into Friends and Groups and open their info screens. */
    @Test
    public void contactsPageSyncsFriendsAndGroups() {
        signIn(CAROL, CAROL_PASSWORD);
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.tab_contacts).performClick();
        ListView list = main.findViewById(R.id.contacts_list_view);
        // After the rows appear, the stored rows are checked: ALICE's pen name, and CAROL as owner
        // of group 100002.
        waitFor("the synced contacts", () -> position(list, "青山") >= 0 && position(list, "周末登山社") >= 0);
        assertEquals("青山", LitePal.where("holder = ? and linoNo = ?", CAROL, ALICE).findFirst(Friends.class).getPenName());
        assertEquals(CAROL, LitePal.where("holder = ? and groupId = ?", CAROL, "100002").findFirst(Groups.class).getOwner());
        // A friend row opens PersonalInfoActivity and a group row opens GroupInfoActivity; both
        // pass the contact's number as opposite_id.
        tap(list, "青山");
        Intent info = nextStarted(main);
        assertEquals(PersonalInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(ALICE, info.getStringExtra("opposite_id"));
        tap(list, "周末登山社");
        info = nextStarted(main);
        assertEquals(GroupInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("100002", info.getStringExtra("opposite_id"));
    }

    /** The 我 page shows the account, opens its details and offers the newer version. */
    @Test
    public void accountsPageShowsAccountAndOffersUpdate() {
        signIn(CAROL, CAROL_PASSWORD);
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.tab_accounts).performClick();
        // These texts come from CAROL's stored account, with the prefixes "灵诺号: " and "学校: " added
        // to the number and school.
        assertEquals("清风", text(main, R.id.pen_name));
        assertEquals("灵诺号: " + CAROL, text(main, R.id.lino_no));
        assertEquals("学校: 清华大学", text(main, R.id.school_name));
        main.findViewById(R.id.account_info).performClick();
        assertEquals(AccountInfoActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // The dialog appears only after the version check answers. The supplier returns null until
        // the latest dialog is an AlertDialog, and waitFor hands that dialog back.
        main.findViewById(R.id.update_version).performClick();
        AlertDialog dialog = waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        // "1.1.0" matches the versionName that OkHttpServiceTest reads from URL.VERSION.
        assertEquals("发现新版本 1.1.0", text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
    }

    /** Without a stored account the 我 page says 网络异常... */
    @Test
    public void accountsPageWithoutAccount() {
        // There is no signIn here, so no account is stored, and the pen name view shows the
        // fallback text.
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.tab_accounts).performClick();
        assertEquals("网络异常...", text(main, R.id.pen_name));
    }

    /** The toolbar opens search and 言记. */
    @Test
    public void toolbarOpensSearchAndYanji() {
        signIn(CAROL, CAROL_PASSWORD);
        MainActivity main = open(MainActivity.class);
        // open(nextStarted(main)) actually creates the started screen, so the check covers both
        // the intent's target and that the screen starts.
        main.findViewById(R.id.main_search).performClick();
        assertTrue(open(nextStarted(main)) instanceof SearchAccountActivity);
        main.findViewById(R.id.main_yanji).performClick();
        assertTrue(open(nextStarted(main)) instanceof YanjiActivity);
    }

    /**
     * Builds a message with content type 1 and the current time. The msgId is the hex form of
     * System.nanoTime, which differs from call to call. Callers rebuild the head when they need a
     * different timestamp.
     */
    private static MessageProtobuf.Msg msg(int type, String from, String to, String body) {
        return MessageProtobuf.Msg.newBuilder().setBody(body).setHead(MessageProtobuf.Head.newBuilder()
                .setMsgId(Long.toHexString(System.nanoTime())).setMsgType(type).setMsgContentType(1)
                .setSenderId(from).setReceiverId(to).setTimestamp(System.currentTimeMillis())).build();
    }

    /**
     * Casts the found view, so id must name a TextView under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row view through the adapter rather than reading an on-screen child, so rows
     * that are not laid out still work. If name is missing, position is -1 and getView fails.
     */
    private static View row(ListView list, String name) {
        int position = position(list, name);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Scans every adapter row in order, building each view, and returns the first row whose
     * sender_name equals name, or -1. With duplicate names, the earliest row wins.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(text(list.getAdapter().getView(i, null, list), R.id.sender_name))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clicks with a newly built row view, passing the position as both position and id; an unknown
     * name gives -1.
     */
    private static void tap(ListView list, String name) {
        int position = position(list, name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
