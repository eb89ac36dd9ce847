/*
 * Shows the current account's conversation rows from the local LitePal store, newest first, and
 * opens the matching screen when a row is tapped. refresh() is the only path that fills
 * chatDataList: it reads ChatList rows, sorts them, fills in missing names and avatars from
 * Friends or Groups, then notifies the adapter. It runs on every resume, after a chat screen
 * returns a result, and on each SingleMsgEvent, GroupMsgEvent or ContactsEvent. Events are only
 * received between onStart and onStop; the refresh in onResume catches up on anything posted while
 * stopped.
 */
package com.telteza.yushu.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.telteza.yushu.ContactsNewsActivity;
import com.telteza.yushu.GroupChatActivity;
import com.telteza.yushu.PersonalChatActivity;
import com.telteza.yushu.R;
import com.telteza.yushu.chat.ChatData;
import com.telteza.yushu.chat.ChatDataAdapter;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.ChatList;
import com.telteza.yushu.database.DatabaseHelper;
import com.telteza.yushu.database.Friends;
import com.telteza.yushu.database.Groups;
import com.telteza.yushu.event.ContactsEvent;
import com.telteza.yushu.event.GroupMsgEvent;
import com.telteza.yushu.event.SingleMsgEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

/**
 * 消息页：登录用户的会话列表（ChatList），最新的在前
 */
public class ChatListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "ChatListFragment";

    /**
     * 打开聊天的请求码，聊天页返回 789 时带回最后一条自己发的消息
     */
    private static final int REQUEST_CHAT = 1;

    private ListView listView;

    private ChatDataAdapter adapter;

    /**
     * Bound to the adapter by reference in onCreateView, so it is cleared and refilled in place
     * and never reassigned; a new list would leave the ListView showing the old one.
     */
    private List<ChatData> chatDataList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);

        listView = view.findViewById(R.id.chat_list_view);
        adapter = new ChatDataAdapter(getContext(), R.layout.item_chat_list, chatDataList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must stay paired with the unregister in onStop; EventBus rejects registering the same
        // subscriber twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume shows rows that changed while a chat or other screen was on
        // top.
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void refresh() {
        String holder = AppConfig.getLinoNo();
        // Filtering by holder keeps each account's conversations apart when several accounts have
        // used the device.
        List<ChatList> rows = LitePal.where("holder = ?", holder).find(ChatList.class);
        // Sorts by timestamp, largest first, with a null timestamp counted as 0 so such rows sink
        // to the end; for example times 100, null and 300 come out as 300, 100, null.
        Collections.sort(rows, new Comparator<ChatList>() {
            @Override
            public int compare(ChatList a, ChatList b) {
                long ta = a.getTimestamp() == null ? 0 : a.getTimestamp();
                long tb = b.getTimestamp() == null ? 0 : b.getTimestamp();
                return Long.compare(tb, ta);
            }
        });

        // Cleared in place because the adapter holds this same list instance.
        chatDataList.clear();
        for (ChatList row : rows) {
            ChatData chat = new ChatData();
            chat.setSenderId(row.getOppositeId());
            chat.setSenderName(row.getOppositeName());
            chat.setSenderAvatar(row.getOppositeAvatar());
            // 收到的消息不带名字和头像，从好友或群组补上
            if (row.getOppositeName() == null || row.getOppositeName().equals("")) {
                // Both lookups run for the same id; a friend match wins over a group match, and if
                // neither matches the raw id is shown as the name and the row's own avatar is
                // kept.
                Friends friend = LitePal.where("holder = ? and linoNo = ?", holder, row.getOppositeId()).findFirst(Friends.class);
                Groups group = LitePal.where("holder = ? and groupId = ?", holder, row.getOppositeId()).findFirst(Groups.class);
                if (friend != null) {
                    chat.setSenderName(friend.getPenName());
                    chat.setSenderAvatar(friend.getAvatar());
                } else if (group != null) {
                    chat.setSenderName(group.getGroupName());
                    chat.setSenderAvatar(group.getGroupAvatar());
                } else {
                    chat.setSenderName(row.getOppositeId());
                }
            }
            // "default" 表示没有头像，保留布局里的默认头像
            if ("default".equals(chat.getSenderAvatar())) {
                chat.setSenderAvatar(null);
            }
            chat.setContent(row.getContent());
            // Null counts and timestamps become 0 so the adapter never has to check for null.
            chat.setMsgCount(row.getCount() == null ? 0 : row.getCount());
            chat.setTimestamp(row.getTimestamp() == null ? 0L : row.getTimestamp());
            chatDataList.add(chat);
        }
        // Safe to touch the adapter here because every caller runs on the main thread: lifecycle
        // callbacks, onActivityResult and the MAIN-mode subscribers.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String oppositeId = chatDataList.get(position).getSenderId();
        // The contacts conversation opens its own news screen instead of a chat, and no result is
        // awaited for it.
        if (AppConfig.CONTACTS_ID.equals(oppositeId)) {
            startActivity(new Intent(getActivity(), ContactsNewsActivity.class));
            return;
        }
        Intent intent;
        // A group is detected only by a matching Groups row for this account; any other id, even
        // one absent from Friends, opens a personal chat.
        if (LitePal.where("holder = ? and groupId = ?", AppConfig.getLinoNo(), oppositeId).count(Groups.class) > 0) {
            intent = new Intent(getActivity(), GroupChatActivity.class);
        } else {
            intent = new Intent(getActivity(), PersonalChatActivity.class);
        }
        intent.putExtra("opposite_id", oppositeId);
        // Started for a result so onActivityResult can write the last message sent there onto this
        // conversation.
        startActivityForResult(intent, REQUEST_CHAT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 789：聊天页返回最后一条自己发的消息，写到该会话上
        if (requestCode == REQUEST_CHAT && resultCode == 789 && data != null) {
            String content = data.getStringExtra("content");
            if (content != null) {
                // Only oppositeId, content and a count of 0 are set; matching to an existing row
                // and any other fields are left to DatabaseHelper.saveChatList.
                ChatList chatList = new ChatList();
                chatList.setOppositeId(data.getStringExtra("oppositeId"));
                chatList.setContent(content);
                chatList.setCount(0);
                DatabaseHelper.saveChatList(chatList);
            }
            // The list is rebuilt even when no content came back.
            refresh();
        }
    }

    /**
     * All three subscribers rebuild the whole list; MAIN mode is required because refresh updates
     * the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void singleMsgEventBus(SingleMsgEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void groupMsgEventBus(GroupMsgEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void contactsEventBus(ContactsEvent event) {
        refresh();
    }
}
