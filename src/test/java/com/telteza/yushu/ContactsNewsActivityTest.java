/*
 * Tests the friend and group request screen. A request comes either from a ChatPeer sending it
 * through the server or from MessageStation.emit injecting it locally. The screen is then opened,
 * each row is awaited until the applicant's name has loaded, and 同意 is clicked. Results are
 * checked in the stored ApplyRecord, the toast and row label, the answer the peer receives, and
 * each side's contact list fetched over HTTP.
 */
package com.telteza.yushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.ApplyRecord;
import com.telteza.yushu.net.URL;
import com.telteza.yushu.netty.MessageStation;
import com.telteza.yushu.protobuf.MessageProtobuf;
import com.telteza.yushu.util.MD5Utils;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

public class ContactsNewsActivityTest extends AppTestBase {

    /** The request rows once each shows the applicant's name (from /accounts//query/base). */
    private static ContactsNewsActivity openNews(int rows, String name) {
        ContactsNewsActivity news = open(ContactsNewsActivity.class);
        // A row that is not laid out yet returns false, so the wait goes on instead of failing.
        waitFor("the requests with the applicant's name", () -> {
            ListView list = news.findViewById(R.id.list_view);
            for (int i = 0; i < rows; i++) {
                View row = list.getChildAt(i);
                if (row == null || !name.equals(((TextView) row.findViewById(R.id.sender_name)).getText().toString())) {
                    return false;
                }
            }
            return true;
        });
        return news;
    }

    private static View row(ContactsNewsActivity news, int i) {
        // getChildAt counts visible children, which match list positions only while the list is
        // scrolled to the top.
        return ((ListView) news.findViewById(R.id.list_view)).getChildAt(i);
    }

    private static String friendsOf(String linoNo) {
        // Logs in again with PASSWORD only to get a token for the contacts call.
        String token = post(URL.LOGIN_PWD, "linoNo", linoNo, "password", MD5Utils.parseStrToMd5L32(PASSWORD))
                .getJSONObject("data").getString("token");
        // Returns the data field as raw JSON text, so callers test membership with contains on
        // that string.
        return post(URL.CONTACTS_LINKMAN, "operator", linoNo, "token", token, "linoNo", linoNo).getString("data");
    }

    /** A friend request (2002) shows with the applicant's name; 同意 marks it, answers 2003 and makes both friends. */
    @Test
    public void agreeingFriendRequestMakesFriends() {
        // try-with-resources closes the peer's connection even when an assertion fails.
        try (ChatPeer applicant = new ChatPeer(newAccount("申请人"), PASSWORD)) {
            signIn(newAccount("审批人"), PASSWORD);
            String me = AppConfig.getLinoNo();
            // A 2002 with content type 101 to the signed-in account; its body is what the row must
            // show as msg_content.
            applicant.send(2002, 101, me, "你好", "");
            // The request must be stored under holder = me before the screen opens, or the list
            // would have no row.
            waitFor("the stored request", () -> LitePal.where("holder = ?", me).count(ApplyRecord.class) > 0);

            ContactsNewsActivity news = openNews(1, "申请人");
            assertEquals("你好", ((TextView) row(news, 0).findViewById(R.id.msg_content)).getText().toString());
            row(news, 0).findViewById(R.id.agree_button).performClick();
            waitFor("已接受", () -> "已接受".equals(ShadowToast.getTextOfLatestToast()));
            // The click must write status 1 to the stored record.
            assertEquals(1, (int) LitePal.where("holder = ?", me).findFirst(ApplyRecord.class).getStatus());
            waitFor("已同意", () -> "已同意".equals(((TextView) row(news, 0).findViewById(R.id.is_agree_state)).getText().toString()));
            assertEquals("我已同意添加你为好友！", applicant.next("2003", m -> m.getHead().getMsgType() == 2003).getBody());
            // Both directions are checked, so the server must have linked the two accounts on each
            // side.
            assertTrue(friendsOf(me).contains(applicant.linoNo));
            assertTrue(friendsOf(applicant.linoNo).contains(me));
        }
    }

    /** 同意 on a group request (6-digit addressee, from 3002) answers the applicant with 3003, not 2003. */
    @Test
    public void agreeingGroupRequestAnswers3003() {
        try (ChatPeer applicant = new ChatPeer(newAccount("入群人"), PASSWORD)) {
            signInByPhone();
            // Injected through MessageStation.emit rather than sent by the peer, so it enters the
            // app as if it came from the server, with GROUP as the receiver.
            MessageStation.emit(MessageProtobuf.Msg.newBuilder().setBody("希望可以加入群聊").setHead(MessageProtobuf.Head.newBuilder()
                    .setMsgId(UUID.randomUUID().toString()).setMsgType(3002).setMsgContentType(101)
                    .setSenderId(applicant.linoNo).setReceiverId(GROUP).setTimestamp(System.currentTimeMillis())).build());

            ContactsNewsActivity news = openNews(1, "入群人");
            row(news, 0).findViewById(R.id.agree_button).performClick();
            // Matches any type of 2000 or more (integer division), so a wrong 2003 answer is
            // caught by the next assert instead of timing out.
            MessageProtobuf.Msg answer = applicant.next("the answer", m -> m.getHead().getMsgType() / 1000 >= 2);
            assertEquals(3003, answer.getHead().getMsgType());
            assertEquals("我已同意你加入群聊！", answer.getBody());
        }
    }
}
