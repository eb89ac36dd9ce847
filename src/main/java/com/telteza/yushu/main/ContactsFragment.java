/*
 * Lists the current account's friends, then its groups, from the local LitePal tables, and then
 * pulls both from the server to update those tables. On each resume, showContacts first rebuilds
 * contactList from local rows so something appears at once, then syncContacts runs on a background
 * thread. Two requests go through requestData, each in its own try block, so a failed friends
 * request does not stop the groups request. After both, showContacts runs again on the UI thread,
 * but only if the fragment is still attached. A tap opens group info or personal info, chosen by
 * the entry's senderType.
 */
package com.telteza.yushu.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telteza.yushu.GroupInfoActivity;
import com.telteza.yushu.PersonalInfoActivity;
import com.telteza.yushu.R;
import com.telteza.yushu.chat.ChatData;
import com.telteza.yushu.chat.ChatDataAdapter;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.constant.AccountType;
import com.telteza.yushu.database.Friends;
import com.telteza.yushu.database.Groups;
import com.telteza.yushu.net.OkHttpService;
import com.telteza.yushu.net.URL;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * 通讯录页：好友和群组，先显示本地库，再从服务器同步
 */
public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "ContactsFragment";

    private ListView listView;

    private ChatDataAdapter adapter;

    /**
     * Shared with the adapter by reference, so it is only cleared and refilled in place.
     */
    private List<ChatData> contactList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        listView = view.findViewById(R.id.contacts_list_view);
        adapter = new ChatDataAdapter(getContext(), R.layout.contact_item, contactList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Local data is drawn first; the sync redraws the list once the server replies.
        showContacts();
        syncContacts();
    }

    /**
     * senderType 沿用申请记录的约定：1-好友，2-群组
     */
    private void showContacts() {
        // Only rows stored for the current account are listed.
        String holder = AppConfig.getLinoNo();
        contactList.clear();
        // Friends are added before groups, so every friend appears above every group.
        for (Friends friend : LitePal.where("holder = ?", holder).find(Friends.class)) {
            ChatData chat = new ChatData();
            chat.setSenderId(friend.getLinoNo());
            chat.setSenderName(friend.getPenName());
            chat.setSenderAvatar(friend.getAvatar());
            // A missing university becomes an empty string, leaving the second line blank.
            chat.setContent(friend.getUniversity() == null ? "" : friend.getUniversity());
            chat.setSenderType(AccountType.PERSONAL);
            contactList.add(chat);
        }
        for (Groups group : LitePal.where("holder = ?", holder).find(Groups.class)) {
            ChatData chat = new ChatData();
            chat.setSenderId(group.getGroupId());
            chat.setSenderName(group.getGroupName());
            chat.setSenderAvatar(group.getGroupAvatar());
            // Groups have no comparable detail field, so their id is shown as the second line.
            chat.setContent("群号: " + group.getGroupId());
            chat.setSenderType(AccountType.GROUP);
            contactList.add(chat);
        }
        adapter.notifyDataSetChanged();
    }

    private void syncContacts() {
        // OkHttpService.syncPost is a blocking call, so the requests must run off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String holder = AppConfig.getLinoNo();
                // One params object serves both requests; operator and linoNo are both the current
                // account.
                JSONObject params = new JSONObject();
                params.put("operator", holder);
                params.put("token", AppConfig.getToken());
                params.put("linoNo", holder);
                try {
                    JSONArray friends = requestData(URL.CONTACTS_LINKMAN, params);
                    // A null array means the server status was not 200, and the loop is skipped;
                    // local rows are only inserted or updated here, never deleted.
                    for (int i = 0; friends != null && i < friends.size(); i++) {
                        JSONObject data = friends.getJSONObject(i);
                        Friends friend = new Friends();
                        friend.setHolder(holder);
                        friend.setLinoNo(data.getString("linoNo"));
                        friend.setPenName(data.getString("penName"));
                        friend.setAvatar(data.getString("avatar"));
                        friend.setUniversity(data.getString("university"));
                        friend.setFullName(data.getString("fullName"));
                        // saveOrUpdate updates the row matching this holder and linoNo, or inserts
                        // a new one, so repeated syncs do not duplicate friends.
                        friend.saveOrUpdate("holder = ? and linoNo = ?", holder, data.getString("linoNo"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    JSONArray groups = requestData(URL.CONTACTS_GROUP, params);
                    for (int i = 0; groups != null && i < groups.size(); i++) {
                        JSONObject data = groups.getJSONObject(i);
                        Groups group = new Groups();
                        group.setHolder(holder);
                        group.setGroupId(data.getString("groupId"));
                        group.setGroupName(data.getString("groupName"));
                        group.setGroupAvatar(data.getString("groupAvatar"));
                        group.setGroupClassify(data.getString("groupClassify"));
                        group.setGroupMember(data.getString("groupMember"));
                        group.setOwner(data.getString("owner"));
                        // Keyed by holder and groupId, so the same group stored for two accounts
                        // stays as two rows.
                        group.saveOrUpdate("holder = ? and groupId = ?", holder, data.getString("groupId"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // getActivity() is null if the fragment detached during the requests; isAdded() is
                // checked again on the UI thread because detaching can also happen after the post.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                showContacts();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * POST 请求，status 为 200 时返回 data 数组，否则返回 null
     */
    private static JSONArray requestData(String url, JSONObject params) throws Exception {
        // Reads the whole body as text; network and parse errors propagate to the caller's catch
        // block.
        String responseText = OkHttpService.syncPost(url, params).body().string();
        JSONObject result = JSON.parseObject(responseText);
        // getString turns a numeric status into text, so a status of 200 matches whether it
        // arrives as a number or a string; a missing status gives null and the method returns
        // null.
        if ("200".equals(result.getString("status"))) {
            return JSON.parseArray(result.getString("data"));
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ChatData contact = contactList.get(position);
        Intent intent;
        // Any type other than GROUP, including an unset one, opens personal info.
        if (contact.getSenderType() == AccountType.GROUP) {
            intent = new Intent(getActivity(), GroupInfoActivity.class);
        } else {
            intent = new Intent(getActivity(), PersonalInfoActivity.class);
            intent.putExtra("layout_type", 3);
        }
        intent.putExtra("opposite_id", contact.getSenderId());
        startActivity(intent);
    }
}
