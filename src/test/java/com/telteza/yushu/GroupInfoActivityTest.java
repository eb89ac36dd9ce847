package com.telteza.yushu;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.telteza.yushu.config.AppConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GroupInfoActivityTest extends AppTestBase {

    /** The group screen of a text, opened by the search's 找群. */
    private static GroupInfoActivity findGroup(String text) {
        SearchAccountActivity search = open(SearchAccountActivity.class);
        type(search, R.id.edit_text_search, text);
        search.findViewById(R.id.search_group).performClick();
        return open(nextStarted(search));
    }

    /** A group found by name through /group/find shows name, id and type; a non-member applies and the owner gets 3002. */
    @Test
    public void groupIsShownAndJoinRequested() {
        try (ChatPeer owner = new ChatPeer(CAROL, "abc123")) {
            signInByPhone();
            GroupInfoActivity info = findGroup("登山");
            waitFor("the group", () -> "周末登山社".equals(text(info, R.id.group_name)));
            assertEquals("群号: 100002", text(info, R.id.group_id));
            assertEquals("群类型: 社团", text(info, R.id.group_type));
            assertEquals(View.GONE, info.findViewById(R.id.send_message).getVisibility());
            assertEquals(View.VISIBLE, info.findViewById(R.id.add_contact).getVisibility());

            info.findViewById(R.id.add_contact).performClick();
            waitFor("申请成功", () -> "申请成功".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("100002", owner.next("the join request", m -> m.getHead().getMsgType() == 3002
                    && m.getHead().getSenderId().equals(AppConfig.getLinoNo())).getHead().getReceiverId());
        }
    }

    /** A member of a group found by name gets 发消息, which opens the chat of its id; an unknown group gives 不存在该群聊. */
    @Test
    public void memberChatsAndUnknownGroupIsRefused() {
        signIn(CAROL, "abc123");
        GroupInfoActivity info = findGroup("登山");
        waitFor("发消息", () -> info.findViewById(R.id.send_message).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, info.findViewById(R.id.add_contact).getVisibility());
        info.findViewById(R.id.send_message).performClick();
        Intent chat = nextStarted(info);
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("100002", chat.getStringExtra("opposite_id"));

        GroupInfoActivity unknown = findGroup("999999");
        waitFor("the screen to close", unknown::isFinishing);
        assertEquals("不存在该群聊", ShadowToast.getTextOfLatestToast());
    }
}
