package com.telteza.yushu;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.Friends;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowToast;

public class PersonalInfoActivityTest extends AppTestBase {

    /** The profile screen of a number, opened by the search's 找人. */
    private static PersonalInfoActivity findPerson(String linoNo) {
        SearchAccountActivity search = open(SearchAccountActivity.class);
        type(search, R.id.edit_text_search, linoNo);
        search.findViewById(R.id.search_friend).performClick();
        return open(nextStarted(search));
    }

    /** A friend from the synced contacts gets 发消息 (not 添加, though found by search), which opens the chat. */
    @Test
    public void friendGetsSendMessage() {
        MainActivity main = open(signIn(CAROL, "abc123"));
        main.findViewById(R.id.tab_contacts).performClick();
        waitFor("the synced friends", () -> LitePal.where("holder = ? and linoNo = ?", CAROL, ALICE).count(Friends.class) > 0);

        PersonalInfoActivity info = findPerson(ALICE);
        assertEquals("灵诺号: " + ALICE, text(info, R.id.lino_no));
        assertEquals(View.GONE, info.findViewById(R.id.add_contact).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.send_message).getVisibility());
        info.findViewById(R.id.send_message).performClick();
        Intent chat = nextStarted(info);
        assertEquals(PersonalChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ALICE, chat.getStringExtra("opposite_id"));
    }

    /** A stranger is looked up by /accounts//query/base; 添加 applies and the 2002 request reaches them. */
    @Test
    public void strangerIsAskedToBeFriends() {
        try (ChatPeer stranger = new ChatPeer(newAccount("陌生人"), PASSWORD)) {
            signInByPhone();
            PersonalInfoActivity info = findPerson(stranger.linoNo);
            waitFor("the stranger's profile", () -> "昵称: 陌生人".equals(text(info, R.id.nick_name)));
            assertEquals(View.GONE, info.findViewById(R.id.send_message).getVisibility());
            assertEquals(View.VISIBLE, info.findViewById(R.id.add_contact).getVisibility());

            info.findViewById(R.id.add_contact).performClick();
            waitFor("申请成功", () -> "申请成功".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("希望添加您为好友！", stranger.next("the request", m -> m.getHead().getMsgType() == 2002
                    && m.getHead().getSenderId().equals(AppConfig.getLinoNo())).getBody());
        }
    }

    /** A stranger's profile closed before /accounts//query/base answers: nothing loads into the destroyed screen. */
    @Test
    public void profileClosedBeforeLookupAnswers() {
        signInByPhone();
        build(PersonalInfoActivity.class, "opposite_id", DAVE).create().destroy();
        settle(1000);
    }

    /** A number without an account: 查无此人 and the screen closes. */
    @Test
    public void unknownNumberIsRefused() {
        signInByPhone();
        PersonalInfoActivity info = findPerson("00000000");
        waitFor("the screen to close", info::isFinishing);
        assertEquals("查无此人", ShadowToast.getTextOfLatestToast());
    }
}
