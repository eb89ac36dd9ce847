/*
 * Shows a group chat's details: the group id from the "opposite_id" extra is looked up in the
 * local Groups table for the logged-in holder, and the group's name and a five-column member grid
 * are shown. Each member id comes from the stored member string. A member's name and avatar come
 * from the local Friends table, or from the logged-in Account when the id is the holder's own.
 * Otherwise a placeholder is added and a background query fills it in later. memberList is shared
 * by onCreate, the adapter and those query callbacks, which find their entry by its index.
 */
package com.telteza.yushu;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telteza.yushu.chat.ChatData;
import com.telteza.yushu.chat.GroupMemberAdapter;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.Account;
import com.telteza.yushu.database.Friends;
import com.telteza.yushu.database.Groups;
import com.telteza.yushu.net.OkHttpService;
import com.telteza.yushu.net.URL;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * 群聊详情：群名和群成员
 */
public class GroupDeviceActivity extends AppCompatActivity {

    private static final String TAG = "GroupDeviceActivity";

    private Toolbar toolbar;

    private TextView groupName;

    private RecyclerView memberRecyclerView;

    private GroupMemberAdapter adapter;

    /**
     * Handed to the adapter by reference, so appends here appear after a notify call. Entries are
     * only appended, in onCreate, so an index given to queryMember keeps pointing at the same
     * member.
     */
    private List<ChatData> memberList = new ArrayList<>();

    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_device);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("群聊信息");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        groupName = findViewById(R.id.group_name);
        memberRecyclerView = findViewById(R.id.member_recycler_view);
        // Five member cells per row.
        memberRecyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        // The adapter is attached before the id and group checks, so an early return still leaves
        // an empty grid in place.
        adapter = new GroupMemberAdapter(this, memberList);
        memberRecyclerView.setAdapter(adapter);

        groupId = getIntent().getStringExtra("opposite_id");
        // With no group id nothing can be looked up, so the screen closes.
        if (groupId == null) {
            finish();
            return;
        }

        String holder = AppConfig.getLinoNo();
        // Filtering by holder keeps each logged-in account to its own group rows.
        Groups group = LitePal.where("holder = ? and groupId = ?", holder, groupId).findFirst(Groups.class);
        if (group == null) {
            // The group isn't stored locally, so the raw id stands in for the name and the member
            // grid stays empty.
            groupName.setText(groupId);
            return;
        }
        groupName.setText(group.getGroupName());

        // groupMember 中的每一段数字是一个成员的 linoNo
        String members = group.getGroupMember() == null ? "" : group.getGroupMember();
        Account account = AppConfig.getAccount();
        // Every run of non-digits is a separator, so any separator style works. For example
        // "[1001,1002]" splits into "", "1001", "1002". The empty token made by a leading
        // separator is skipped below.
        for (String member : members.split("[^0-9]+")) {
            if (member.equals("")) {
                continue;
            }
            ChatData chat = new ChatData();
            chat.setSenderId(member);
            Friends friend = LitePal.where("holder = ? and linoNo = ?", holder, member).findFirst(Friends.class);
            if (friend != null) {
                chat.setSenderName(friend.getPenName());
                chat.setSenderAvatar(friend.getAvatar());
                memberList.add(chat);
            } else if (member.equals(holder) && account != null) {
                chat.setSenderName(account.getPenName());
                chat.setSenderAvatar(account.getAvatar());
                memberList.add(chat);
            } else {
                // The placeholder holds only the id and is added before the query starts, so its
                // index is size()-1. For example, if the third member is unknown, it gets index 2
                // and the query later updates item 2.
                memberList.add(chat);
                queryMember(member, memberList.size() - 1);
            }
        }
        // One full refresh after the loop. Network results later refresh only their own cell.
        adapter.notifyDataSetChanged();
    }

    /**
     * 不是好友的成员从网络查询头像和昵称
     */
    private void queryMember(String member, int position) {
        // The synchronous post must not run on the UI thread, so each unknown member gets its own
        // plain thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("operator", AppConfig.getLinoNo());
                    params.put("token", AppConfig.getToken());
                    params.put("linoNo", member);
                    // operator and token identify the logged-in user, and linoNo is the member
                    // being looked up.
                    String responseText = OkHttpService.syncPost(URL.QUERY_BASE, params).body().string();
                    JSONObject object = JSON.parseObject(responseText);
                    // Only a "200" status with a non-null data object updates the cell. Any other
                    // reply, or an exception, leaves the placeholder as it was.
                    if ("200".equals(object.getString("status"))) {
                        JSONObject data = JSON.parseObject(object.getString("data"));
                        if (data != null) {
                            // memberList and the adapter are touched only on the UI thread.
                            GroupDeviceActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The index was captured when the query started. It stays
                                    // correct only while the list is not reordered or shortened.
                                    ChatData chat = memberList.get(position);
                                    chat.setSenderName(data.getString("penName"));
                                    chat.setSenderAvatar(data.getString("avatar"));
                                    adapter.notifyItemChanged(position);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Failures are only logged, and the member keeps showing the placeholder.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen. Every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
