/*
 * Lists pending contact applications stored in the local database, lets the user accept one, and
 * opens the applicant's profile when a row is tapped. On creation it resets the stored counter for
 * the contacts entry and builds one ChatData row per ApplyRecord. For each row it then starts a
 * background lookup that fills in the applicant's avatar and pen name and refreshes the list on
 * the UI thread. Accepting a row sets its state to 1 and records the agreement in the database. It
 * then sends an agreement message through NettyClient and posts the agreement to the server.
 */
package com.telteza.yushu;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telteza.yushu.chat.BaseMessage;
import com.telteza.yushu.chat.ChatData;
import com.telteza.yushu.chat.ChatDataAdapter;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.ApplyRecord;
import com.telteza.yushu.database.DatabaseHelper;
import com.telteza.yushu.net.OkHttpService;
import com.telteza.yushu.netty.NettyClient;
import com.telteza.yushu.protobuf.MsgContentType;
import com.telteza.yushu.protobuf.MsgType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ContactsNewsActivity extends AppCompatActivity implements ChatDataAdapter.InnerItemOnclickListener,
        AdapterView.OnItemClickListener{

    private static final String TAG = "ContactsNewsActivity";

    private Toolbar toolbar;

    private ListView listView;

    private ChatDataAdapter adapter;

    /**
     * Backing list shared by the adapter, the background lookups and the click handlers; a row's
     * index here is the position those callers use to find it again.
     */
    private List<ChatData> chatList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_news);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        toolbar = findViewById(R.id.toolbar);
        listView = findViewById(R.id.list_view);

        toolbar.setTitle("通讯录消息");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Resets the stored chat-list counter for the contacts entry as soon as the screen opens,
        // before any rows are loaded.
        DatabaseHelper.zeroChatList(AppConfig.CONTACTS_ID);

        chatList = new ArrayList<>();

        // The adapter keeps this same list, so rows added or changed later only show after a
        // notifyDataSetChanged call.
        adapter = new ChatDataAdapter(ContactsNewsActivity.this, R.layout.item_contacts_news, chatList);
        adapter.setOnInnerItemOnClickListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        initListView();
    }

    private void initListView() {
        // apply数据存储在数据库中
        List<ApplyRecord> applyRecordList = DatabaseHelper.readApply();
        Log.d(TAG, "initListView: " + applyRecordList);
        for (ApplyRecord applyRecord : applyRecordList) {
            Log.d(TAG, "initListView: " + applyRecord);
            ChatData chat = new ChatData();
            chat.setSenderId(applyRecord.getLinoNo());
            chat.setReceiverId(applyRecord.getAddressee());
            chat.setSenderType(applyRecord.getType());
            chat.setState(applyRecord.getStatus());
            chat.setContent(applyRecord.getPostscript());
            Log.d(TAG, "initListView: " + chat);
            chatList.add(chat);

            // The index passed is the row just appended, for example 0 for the first record and 1
            // for the second, so the lookup writes its result back into that row.
            queryOpposite(applyRecord.getLinoNo(), chatList.size() - 1);
        }

        // One refresh after all database rows are added; each finished lookup triggers its own
        // refresh later.
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on a new thread because syncPost blocks. Only a "200" status updates the row; any other
     * status, or any exception, leaves the row without avatar and name and only prints the error.
     */
    private void queryOpposite(String opposite, int position) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("operator", AppConfig.getLinoNo());
                    params.put("token", AppConfig.getToken());
                    params.put("linoNo", opposite);
                    String requestUrl = "http://api.chat.example/accounts//query/base";
                    String responseText = OkHttpService.syncPost(requestUrl, params).body().string();
                    JSONObject object = JSON.parseObject(responseText);
                    String status = object.getString("status");
                    if (status.equals("200")) {
                        JSONObject data = JSON.parseObject(object.getString("data"));

                        ChatData chat = chatList.get(position);
                        chat.setSenderAvatar(data.getString("avatar"));
                        chat.setSenderName(data.getString("penName"));
                        ContactsNewsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void itemClick(View v) {
        // The clicked view's tag must hold the row index as an Integer, or the cast fails.
        int position = (Integer) v.getTag();
        // The row is marked accepted and redrawn before the server has answered.
        chatList.get(position).setState(1);
        adapter.notifyDataSetChanged();
        // The local record is updated first, then the message and server request are sent,
        // whatever the server later replies.
        DatabaseHelper.agreeApply(chatList.get(position).getSenderId(), chatList.get(position).getReceiverId());

        agreeApply(chatList.get(position).getSenderId(), chatList.get(position).getReceiverId());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, PersonalInfoActivity.class);
        intent.putExtra("opposite_id", chatList.get(position).getSenderId());
        intent.putExtra("layout_type", 3);
        startActivity(intent);
    }

    private void agreeApply(String opposite, final String addressee) {
        BaseMessage baseMessage = new BaseMessage();

        baseMessage.setMsgId(UUID.randomUUID().toString());
        // The addressee's length picks the message, for example "12345678" (8 characters) gives
        // AGREE_FRIEND and "123456" (6) gives AGREE_GROUP; any other length leaves type and
        // content unset.
        if(addressee.length() == 8) {
            baseMessage.setMsgType(MsgType.AGREE_FRIEND);
        } else if(addressee.length() == 6) {
            baseMessage.setMsgType(MsgType.AGREE_GROUP);
        }
        baseMessage.setMsgContentType(MsgContentType.TEXT);
        baseMessage.setSenderId(AppConfig.getLinoNo());
        baseMessage.setReceiverId(opposite);
        baseMessage.setTimestamp(System.currentTimeMillis());
        if(addressee.length() == 8) {
            baseMessage.setContent("我已同意添加你为好友！");
        } else if(addressee.length() == 6) {
            baseMessage.setContent("我已同意你加入群聊！");
        }
        // The socket message goes out before the HTTP request starts and does not depend on its
        // result.
        NettyClient.sendMessage(baseMessage);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("operator", AppConfig.getLinoNo());
                    params.put("token", AppConfig.getToken());
                    params.put("linoNo", opposite);
                    params.put("addressee", addressee);
                    String requestUrl = "http://api.chat.example/apply/agree";
                    String responseText = OkHttpService.syncPost(requestUrl, params).body().string();
                    JSONObject object = JSON.parseObject(responseText);
                    String status = object.getString("status");
                    // Only a "200" reply shows the toast; other replies and errors are silent to
                    // the user.
                    if (status.equals("200")) {
                        ContactsNewsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ContactsNewsActivity.this, "已接受"
                                        , Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen, and every item is reported as handled by returning
        // true.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
