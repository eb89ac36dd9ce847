/*
 * Shows a group's profile and lets the user apply to join it or open its chat. onCreate reads the
 * "opposite_id" and "layout_type" extras. An all-digit id is looked up first in the local LitePal
 * Groups table, falling back to the server's find endpoint when no row matches, while any other
 * string goes straight to the server. Each lookup fills the name, number, type and avatar views
 * and calls btnVisibility to pick which buttons show. oppositeId is shared state: a successful
 * server lookup replaces it with the returned group number, which the join and chat actions then
 * use.
 */
package com.telteza.yushu;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.telteza.yushu.chat.BaseMessage;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.constant.AccountType;
import com.telteza.yushu.constant.GroupClassifyEnum;
import com.telteza.yushu.database.Groups;
import com.telteza.yushu.net.OkHttpService;
import com.telteza.yushu.netty.NettyClient;
import com.telteza.yushu.protobuf.MsgContentType;
import com.telteza.yushu.protobuf.MsgType;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.litepal.LitePal;

/**
 * 群聊资料页面
 *
 */
public class GroupInfoActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "GroupInfoActivity";

    private ImageView groupAvatar;
    private TextView groupName;
    private TextView groupId;
    private TextView groupType;
    private Button addContact;
    private EditText addPostscript;
    private Button agreeContact;
    private Button rejectContact;
    private Button sendMessage;

    private Toolbar toolbar;

    /**
     * Starts as the intent extra; queryOppositeNet overwrites it with the server's groupId, so
     * later actions address the number even if a name was given.
     */
    private String oppositeId;  //群号或群名
    private int layoutType;     //布局状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        //状态栏字体设置成黑色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The light status bar flag only exists from API 23, hence the version check.
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        toolbar = findViewById(R.id.toolbar);    //初始化Toolbar
        toolbar.setTitle("群聊资料");             //设置Toolbar上的标题
        setSupportActionBar(toolbar);       //将Toolbar设置成ActionBar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar installed just above, so it is not null here.
        actionBar.setHomeButtonEnabled(true);           //显示Home按钮
        actionBar.setDisplayHomeAsUpEnabled(true);      //启动返回键功能

        groupAvatar = findViewById(R.id.group_avatar);
        groupName = findViewById(R.id.group_name);
        groupId = findViewById(R.id.group_id);
        groupType = findViewById(R.id.group_type);
        addContact = findViewById(R.id.add_contact);
        addPostscript = findViewById(R.id.add_postscript);
        agreeContact = findViewById(R.id.agree_contact);
        rejectContact = findViewById(R.id.reject_contact);
        sendMessage = findViewById(R.id.send_message);

        Intent intent = getIntent();
        oppositeId = intent.getStringExtra("opposite_id");
        layoutType = intent.getIntExtra("layout_type", 0);
        // Picks the lookup route: "123456" is tried in the local database first, while "Study
        // group" goes directly to the server.
        if (oppositeId.matches("[0-9]*")) {
            queryOppositeDB(oppositeId);
        } else {
            queryOppositeNet();
        }

        addContact.setOnClickListener(this);
        agreeContact.setOnClickListener(this);
        rejectContact.setOnClickListener(this);
        sendMessage.setOnClickListener(this);
    }

    /**
     * 从本地数据库查找群聊资料
     *
     */
    private void queryOppositeDB(String oppositeGroupId) {
        // The id is concatenated into the where clause; findFirst yields null when no row matches,
        // which sends control to the network lookup below.
        Groups group = LitePal.where("groupId=" + oppositeGroupId).findFirst(Groups.class);
        if (group != null) {
            // A local row is handled like membership: only the send-message button is shown.
            btnVisibility(3);
            groupName.setText(group.getGroupName());
            groupId.setText("群号: " + group.getGroupId());
            // groupClassify is stored as a string, so it is parsed to an int before
            // GroupClassifyEnum.codeOf maps it to display text.
            groupType.setText("群类型: " + GroupClassifyEnum.codeOf(Integer.valueOf(group.getGroupClassify())));
            // Avatars are center-cropped and then given 25 px rounded corners. Disk and memory
            // caches are skipped, so a changed avatar is fetched again on each visit. The stored
            // path is relative and appended to the server base address.
            RoundedCorners roundedCorners = new RoundedCorners(25);
            RequestOptions options = new RequestOptions().transforms(new CenterCrop(), roundedCorners)
                    .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
            Glide.with(GroupInfoActivity.this).load("http://api.chatapp.example" + group.getGroupAvatar()).apply(options).into(groupAvatar);
        } else {
            queryOppositeNet();
        }
    }

    /**
     * 从远端数据库查找群聊资料
     *
     */
    private void queryOppositeNet() {
        // OkHttp calls these methods on a background thread, so every view change is posted with
        // runOnUiThread. onFailure does nothing, so on a network error the views keep their layout
        // defaults.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonStr = response.body().string();
                Log.e(TAG, jsonStr);
                JSONObject jsonObject = JSON.parseObject(jsonStr);
                // The status is compared as the string "200"; any other value shows a toast and
                // closes the page.
                if (jsonObject.getString("status").equals("200")) {
                    runOnUiThread(() -> {
                        // The activity may have been destroyed while the request was in flight,
                        // and Glide.with rejects a destroyed activity, so the update is dropped.
                        if (isDestroyed()) return;
                        // The data field holds a JSON string that must be parsed a second time.
                        JSONObject data = JSON.parseObject(jsonObject.getString("data"));
                        oppositeId = data.getString("groupId");
                        groupName.setText(data.getString("groupName"));
                        groupId.setText("群号: " + data.getString("groupId"));
                        groupType.setText("群类型: " + GroupClassifyEnum.codeOf(data.getInteger("groupClassify")));
                        // Membership is a substring test on the groupMember string: with members
                        // "1001,1002" and current user "1001", mode 3 shows send-message;
                        // otherwise mode 1 shows the join controls.
                        if (data.getString("groupMember").contains(AppConfig.getLinoNo())) {
                            btnVisibility(3);
                        } else {
                            btnVisibility(1);
                        }
                        RoundedCorners roundedCorners = new RoundedCorners(25);
                        RequestOptions options = new RequestOptions().transforms(new CenterCrop(), roundedCorners)
                                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
                        Glide.with(GroupInfoActivity.this).load("http://api.chatapp.example" + data.getString("groupAvatar")).apply(options).into(groupAvatar);
                    });
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(GroupInfoActivity.this, "不存在该群聊", Toast.LENGTH_LONG).show();
                        GroupInfoActivity.this.finish();
                    });
                }
            }
        };
        JSONObject jsonObject = new JSONObject();
        // Uses the same digit test as onCreate, so "123456" is sent as groupId and "Study group"
        // as groupName; operator and token identify the caller.
        jsonObject.put(oppositeId.matches("[0-9]*") ? "groupId" : "groupName", oppositeId);
        jsonObject.put("operator", AppConfig.getLinoNo());
        jsonObject.put("token", AppConfig.getToken());
        OkHttpService.asynPost("http://api.chatapp.example/group/find", jsonObject, callback);
    }

    /**
     * 设置对应按钮的可见性
     *
     */
    private void btnVisibility(int visibility) {
        // Mode 1 shows the join button and postscript, mode 2 the agree and reject buttons, and
        // mode 3 only send-message; any other value leaves visibility unchanged.
        switch (visibility) {
            case 1:
                addContact.setVisibility(View.VISIBLE);
                addPostscript.setVisibility(View.VISIBLE);
                agreeContact.setVisibility(View.GONE);
                rejectContact.setVisibility(View.GONE);
                sendMessage.setVisibility(View.GONE);
                break;
            case 2:
                addContact.setVisibility(View.GONE);
                addPostscript.setVisibility(View.GONE);
                agreeContact.setVisibility(View.VISIBLE);
                rejectContact.setVisibility(View.VISIBLE);
                sendMessage.setVisibility(View.GONE);
                break;
            case 3:
                addContact.setVisibility(View.GONE);
                addPostscript.setVisibility(View.GONE);
                agreeContact.setVisibility(View.GONE);
                rejectContact.setVisibility(View.GONE);
                sendMessage.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Created for every click but only filled and sent on the add path.
        BaseMessage message = new BaseMessage();
        switch (v.getId()) {
            case R.id.add_contact:
                // An empty postscript gets a default before applyContacts runs, so the HTTP
                // request and the socket message below carry the same text.
                if (addPostscript.getText().toString().equals("")) addPostscript.setText("希望加入群聊！");
                // applyContacts starts its HTTP request on another thread and sends its own
                // ADD_GROUP socket message. This case then sends a second, ADD_FRIEND message with
                // the postscript to the same id and closes the page without waiting for the server
                // reply.
                applyContacts();
                message.setMsgId(UUID.randomUUID().toString());         //消息唯一标识符
                message.setMsgType(MsgType.ADD_FRIEND);                 //请求加群消息
                message.setMsgContentType(MsgContentType.TEXT);         //消息内容类型
                message.setSenderId(AppConfig.getLinoNo());             //消息发送者ID
                message.setReceiverId(oppositeId);                      //消息接收者ID
                message.setTimestamp(System.currentTimeMillis());       //消息发送时间
                message.setContent(addPostscript.getText().toString()); //消息文本内容
                NettyClient.sendMessage(message);                       //通过网络发送消息
                finish();
                break;
            case R.id.send_message:
                // Opens the chat with the current oppositeId, which after a server lookup is the
                // group number, and closes this page so back does not return here.
                Intent intent = new Intent(GroupInfoActivity.this, GroupChatActivity.class);
                intent.putExtra("opposite_id", oppositeId);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 申请加入群聊
     *
     */
    private void applyContacts() {
        // syncPost blocks, so the request runs on a new thread. Any exception is caught and
        // printed. A non-200 reply shows nothing; only status "200" posts the success toast to the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("operator", AppConfig.getLinoNo());    //LINO号
                    jsonObject.put("token", AppConfig.getToken());
                    jsonObject.put("linoNo", AppConfig.getLinoNo());
                    jsonObject.put("addressee", oppositeId);      //被申请人
                    if (addPostscript.getText().toString().equals(""))
                        jsonObject.put("postscript", "请求加入" + groupName + "！");   //附言
                    else jsonObject.put("postscript", addPostscript.getText().toString());   //附言
                    // AccountType.GROUP marks the request as an application to join a group.
                    jsonObject.put("type", AccountType.GROUP);
                    Response response = OkHttpService.syncPost("http://api.chatapp.example/apply/contacts", jsonObject);
                    String jsonStr = response.body().string();  //获得返回的jsonStr数据
                    Log.d(TAG, jsonStr);
                    JSONObject dataJson = JSON.parseObject(jsonStr);
                    if (dataJson.getString("status").equals("200")) {
                        runOnUiThread(() -> Toast.makeText(GroupInfoActivity.this, "申请成功", Toast.LENGTH_LONG).show());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Sent right away on the caller's thread, independent of the HTTP result, so it goes out
        // even when the request fails.
        BaseMessage message = new BaseMessage();

        message.setMsgId(UUID.randomUUID().toString());         //消息唯一标识符
        message.setMsgType(MsgType.ADD_GROUP);                  //请求加群消息
        message.setMsgContentType(MsgContentType.TEXT);         //消息内容类型
        message.setSenderId(AppConfig.getLinoNo());             //消息发送者ID
        message.setReceiverId(oppositeId);                      //消息接收者ID
        message.setTimestamp(System.currentTimeMillis());       //消息发送时间
        message.setContent("希望可以加入群聊");                   //消息文本内容
        NettyClient.sendMessage(message);                       //通过网络发送消息
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        //toolbar上的返回按钮
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and closes the page.
            // The method returns true for every item, so all selections are reported as handled.
            case android.R.id.home:
                GroupInfoActivity.this.finish();
                break;
            default:
                break;
        }
        return true;
    }
}
