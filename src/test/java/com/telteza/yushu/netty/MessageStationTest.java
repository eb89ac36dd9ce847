/*
 * Tests the chat message path end to end and in isolation. One test signs in, checks that a peer's
 * text arrives, then breaks the Netty connection twice. This shows that the watchdog, and then
 * (with the watchdog removed) a network callback, each restore the connection. The other two tests
 * feed hand-built protobuf messages straight into MessageStation.emit and check the LitePal rows
 * (ChatRecord, ChatList, ApplyRecord) and the sticky EventBus events it leaves. Rows are filtered
 * by holder, so each test sets or signs in the account first; assertDelivered and channel() are
 * reused across reconnects to read the live static channel.
 */
package com.telteza.yushu.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.telteza.yushu.AppTestBase;
import com.telteza.yushu.ChatPeer;
import com.telteza.yushu.MainActivity;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.ApplyRecord;
import com.telteza.yushu.database.ChatList;
import com.telteza.yushu.database.ChatRecord;
import com.telteza.yushu.event.ContactsEvent;
import com.telteza.yushu.event.GroupMsgEvent;
import com.telteza.yushu.event.SingleMsgEvent;
import com.telteza.yushu.protobuf.MessageProtobuf;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowNetwork;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

public class MessageStationTest extends AppTestBase {

    /** The connection handshakes with the token, beats when idle, and comes back by the watchdog and by NetworkHelper. */
    @Test
    public void connectionHandshakesBeatsAndReconnects() throws Exception {
        MainActivity main = open(signIn(ALICE, PASSWORD));
        try (ChatPeer bob = new ChatPeer(BOB, PASSWORD)) {
            assertDelivered(bob);
            Channel first = channel();
            List<Integer> written = new CopyOnWriteArrayList<>();
            // The recorder sits on the head side of ConnectorIdleStateTrigger, so writes the
            // trigger issues through its context pass through it, as do writes made on the channel
            // itself.
            first.pipeline().addBefore(first.pipeline().context(ConnectorIdleStateTrigger.class).name(), "recorder",
                    new ChannelDuplexHandler() {
                        @Override
                        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                            // Assumes every outbound message on this pipeline is a Msg; only the
                            // type from its head is kept.
                            written.add(((MessageProtobuf.Msg) msg).getHead().getMsgType());
                            // Forwarding with the same promise keeps the write and its completion
                            // intact.
                            ctx.write(msg, promise);
                        }
                    });
            // 1002 is the type the wait names as the heartbeat; it is recorded only once such a
            // write passes through.
            waitFor("a heartbeat", () -> written.contains(1002));

            // The watchdog is still in this pipeline, so closing the channel is what triggers its
            // reconnect.
            first.close().sync();
            // Being active is not enough: the old channel must also have been replaced in
            // NettyClient's static field.
            waitFor("the watchdog's new connection", () -> NettyClient.isActive() && channel() != first);
            assertDelivered(bob);

            Channel second = channel();
            // Without the watchdog nothing in the pipeline reconnects, so the new connection can
            // only come from the network callback below.
            second.pipeline().remove(ConnectionWatchdog.class);
            second.close().sync();
            ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Robolectric's shadow lists the callbacks registered with the ConnectivityManager;
            // firing onAvailable on each simulates the network coming back.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            }
            waitFor("NetworkHelper's new connection", NettyClient::isActive);
            assertNotSame(second, channel());
            assertDelivered(bob);
        }
    }

    /** BOB's text reaches the app: MessageStation stores it and posts it. */
    private static void assertDelivered(ChatPeer bob) {
        // The random suffix makes the text unique, so the count of 1 below matches only this call,
        // even though it runs three times in one test.
        String text = "在吗 " + UUID.randomUUID();
        bob.send(2001, 101, ALICE, text, null);
        // Storage is checked through the row count for the signed-in holder, polled because
        // delivery is asynchronous.
        waitFor("the stored message", () -> LitePal.where("holder = ? and content = ?", ALICE, text).count(ChatRecord.class) == 1);
        // The sticky event holds the latest SingleMsgEvent, which must carry this text.
        assertEquals(text, EventBus.getDefault().getStickyEvent(SingleMsgEvent.class).getContent());
    }

    private static Channel channel() {
        try {
            // Reads NettyClient's private static channel field (hence get with null); a reflective
            // failure fails the test as an AssertionError.
            Field field = NettyClient.class.getDeclaredField("channel");
            field.setAccessible(true);
            return (Channel) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** 2001 and 3001: a ChatRecord, the conversation (by sender, or by group) with its unread count, and the event. */
    @Test
    public void chatMessagesAreStoredListedAndPosted() {
        // MessageStation stores rows under this account, and every query below filters on it.
        AppConfig.setLinoNo(ALICE);
        MessageStation.emit(msg(2001, BOB, ALICE, "早"));
        // Both messages come from BOB, so they share one conversation keyed by the sender: its
        // content is the latest text and its unread count is 2.
        MessageStation.emit(msg(2001, BOB, ALICE, "在吗"));
        // A 3001 message is listed under its receiver, the group, not under the sender.
        MessageStation.emit(msg(3001, BOB, GROUP, "开会"));

        assertEquals(3, LitePal.where("holder = ?", ALICE).count(ChatRecord.class));
        ChatList person = LitePal.where("holder = ? and oppositeId = ?", ALICE, BOB).findFirst(ChatList.class);
        assertEquals("在吗", person.getContent());
        assertEquals(2, (int) person.getCount());
        ChatList group = LitePal.where("holder = ? and oppositeId = ?", ALICE, GROUP).findFirst(ChatList.class);
        assertEquals("开会", group.getContent());
        assertEquals(1, (int) group.getCount());
        assertEquals("在吗", EventBus.getDefault().getStickyEvent(SingleMsgEvent.class).getContent());
        assertEquals(GROUP, EventBus.getDefault().getStickyEvent(GroupMsgEvent.class).getReceiverId());
    }

    /** 2002/3002 become requests under the contacts entry "2002"; 2003/3003 only post an event; 2004 is ignored. */
    @Test
    public void contactMessagesBecomeRequestsOrEvents() {
        AppConfig.setLinoNo(ALICE);
        // Clearing sticky events first keeps an earlier test's ContactsEvent from satisfying the
        // null check.
        EventBus.getDefault().removeAllStickyEvents();
        MessageStation.emit(msg(2004, DAVE, ALICE, "删除好友"));
        assertNull(EventBus.getDefault().getStickyEvent(ContactsEvent.class));

        MessageStation.emit(msg(2002, DAVE, ALICE, "我是流云"));
        MessageStation.emit(msg(3002, CAROL, GROUP, "想进群"));
        List<ApplyRecord> requests = LitePal.where("holder = ?", ALICE).find(ApplyRecord.class);
        assertEquals(2, requests.size());
        // Four fields are joined into one string, e.g. DAVE + "我是流云" + "1" + "0": a request of
        // type 1 with status 0.
        assertEquals(DAVE + "我是流云1" + 0, requests.get(0).getLinoNo() + requests.get(0).getPostscript() + requests.get(0).getType() + requests.get(0).getStatus());
        // The group request records the group as addressee and has type 2.
        assertEquals(CAROL + GROUP + 2, requests.get(1).getLinoNo() + requests.get(1).getAddressee() + requests.get(1).getType());
        // Both requests update a single ChatList entry whose oppositeId is the literal "2002". It
        // shows the latest request as "sender: text" and counts 2.
        ChatList contacts = LitePal.where("holder = ? and oppositeId = ?", ALICE, "2002").findFirst(ChatList.class);
        assertEquals(CAROL + ": 想进群", contacts.getContent());
        assertEquals(2, (int) contacts.getCount());
        assertEquals(3002, EventBus.getDefault().getStickyEvent(ContactsEvent.class).getMsgType());

        // 2003 and 3003 only replace the sticky ContactsEvent; the counts after them show no new
        // request, list entry or chat record.
        MessageStation.emit(msg(2003, DAVE, ALICE, ""));
        assertEquals(2003, EventBus.getDefault().getStickyEvent(ContactsEvent.class).getMsgType());
        MessageStation.emit(msg(3003, CAROL, ALICE, ""));
        assertEquals(3003, EventBus.getDefault().getStickyEvent(ContactsEvent.class).getMsgType());
        assertEquals(2, LitePal.where("holder = ?", ALICE).count(ApplyRecord.class));
        assertEquals(1, LitePal.where("holder = ?", ALICE).count(ChatList.class));
        assertEquals(0, LitePal.where("holder = ?", ALICE).count(ChatRecord.class));
    }

    /**
     * Builds a message with a fresh id, content type 101 and the current time; only type, sender,
     * receiver and body vary.
     */
    private static MessageProtobuf.Msg msg(int type, String from, String to, String body) {
        return MessageProtobuf.Msg.newBuilder().setBody(body).setHead(MessageProtobuf.Head.newBuilder()
                .setMsgId(UUID.randomUUID().toString()).setMsgType(type).setMsgContentType(101)
                .setSenderId(from).setReceiverId(to).setTimestamp(System.currentTimeMillis())).build();
    }
}
