/*
 * Shows another user's profile along with the action buttons that fit the current user's
 * relationship to them. onCreate reads the other user's number and a layout type from the
 * launching intent, then queryOppositeDB looks that number up in the local LitePal Friends table.
 * A match fills the views from the stored row and forces the send-message layout. No match applies
 * the intent's layout type and fetches the profile on a worker thread through queryOppositeNet.
 * onClick turns add, agree and reject taps into a BaseMessage sent through NettyClient, or opens
 * the chat screen; adding also posts an application over HTTP through applyContacts.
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
import com.telteza.yushu.chat.MessageTypeEnum;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.constant.AccountType;
import com.telteza.yushu.database.Friends;
import com.telteza.yushu.net.OkHttpService;
import com.telteza.yushu.netty.NettyClient;
import com.telteza.yushu.protobuf.MsgContentType;
import com.telteza.yushu.protobuf.MsgType;

import java.util.UUID;

import okhttp3.Response;

import org.litepal.LitePal;

public class PersonalInfoActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "PersonalInfoActivity";

    private Toolbar toolbar;

    private ImageView headAvatar;
    private TextView headline;
    private TextView nickName;
    private TextView university;
    private TextView linoNo;

    private Button addContact;
    private EditText addPostscript;
    private Button agreeContact;
    private Button rejectContact;
    private Button sendMessage;

    /**
     * The other user's number from the "opposite_id" extra; it is the local lookup key, the
     * network query field and the receiver id of every message sent from this screen.
     */
    private String oppositeId;
    /**
     * Only takes effect when the user is not found locally; a stored friend always gets layout 3,
     * whatever the caller asked for.
     */
    private int layoutType;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);

        // 状态栏使用深色图标
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The light status bar flag exists only from API 23, hence the version check;
            // setSystemUiVisibility replaces the whole flag set rather than adding to it.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("用户资料");
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so these calls
        // must follow it.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        headAvatar = findViewById(R.id.head_avatar);
        headline = findViewById(R.id.headline);
        nickName = findViewById(R.id.nick_name);
        university = findViewById(R.id.university);
        linoNo = findViewById(R.id.lino_no);

        addContact = findViewById(R.id.add_contact);
        addPostscript = findViewById(R.id.add_postscript);
        agreeContact = findViewById(R.id.agree_contact);
        rejectContact = findViewById(R.id.reject_contact);
        sendMessage = findViewById(R.id.send_message);

        Intent intent = getIntent();
        oppositeId = intent.getStringExtra("opposite_id");
        // Missing extra gives 0, which btnVisibility ignores, so the visibilities from the layout
        // XML stay in place.
        layoutType = intent.getIntExtra("layout_type", 0); // 0-特异值 1-添加 2-同意 3-发消息
        // Every view must be looked up before this call, because both lookup paths write into
        // them.
        queryOppositeDB(oppositeId);

        addContact.setOnClickListener(this);
        agreeContact.setOnClickListener(this);
        rejectContact.setOnClickListener(this);
        sendMessage.setOnClickListener(this);


    }

    /**
     * 查询本地数据库判断两个人的关系
     */
    private void queryOppositeDB(String oppositeLinoNo) {
        // The presence of a Friends row with this number is what counts as an existing friendship;
        // findFirst yields null when no row matches.
        Friends oppositeInfo = LitePal.where("linoNo = ?", oppositeLinoNo).findFirst(Friends.class);
        if (oppositeInfo != null) {
            btnVisibility(3);
            nickName.setText("昵称: " + oppositeInfo.getPenName());
            linoNo.setText("灵诺号: " + oppositeInfo.getLinoNo());
            university.setText("学校: " + oppositeInfo.getUniversity());
            // Rounding is applied after the center crop, so the square crop gets 25-pixel corners.
            RoundedCorners roundedCorners= new RoundedCorners(25);
            // Disk and memory caching are both off, so the avatar is fetched from the server on
            // every visit and a changed picture shows at once.
            RequestOptions options = new RequestOptions()
                    .transforms(new CenterCrop(), roundedCorners)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true);
            Glide.with(this).load("http://api.chatapp.example" + oppositeInfo.getAvatar()).apply(options).into(headAvatar);
            // The headline prefers the full name and falls back to the pen name when the full name
            // is null or empty.
            if (oppositeInfo.getFullName() == null || oppositeInfo.getFullName().equals("")) {
                headline.setText(oppositeInfo.getPenName());
            } else {
                headline.setText(oppositeInfo.getFullName());
            }
        } else {
            // Stranger path: for example, the search screen passes 1, which shows the add button
            // and the postscript field while the profile loads.
            btnVisibility(layoutType);
            queryOppositeNet(oppositeLinoNo);
        }
    }

    /**
     * 未查到本地库，从网络查询用户的基本信息
     */
    private void queryOppositeNet(String opposite) {
        // OkHttpService.syncPost blocks, so it runs off the main thread, where Android forbids
        // network calls; views are only touched back on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject postData = new JSONObject();
                    postData.put("operator", AppConfig.getLinoNo());
                    postData.put("token", AppConfig.getToken());
                    postData.put("linoNo", opposite);
                    Response response = OkHttpService.syncPost("http://api.chatapp.example/accounts//query/base", postData);
                    String responseData = response.body().string();
                    Log.d(TAG, responseData);

                    JSONObject jsonObject = JSON.parseObject(responseData);
                    // Only status "200" updates the screen. Any other status, or an exception
                    // caught below, leaves the placeholder views as they are and only logs the
                    // error.
                    if (jsonObject.getString("status").equals("200")) {
                        PersonalInfoActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // The screen may have closed while the request was in flight; this
                                // skips view updates and a Glide load aimed at a destroyed
                                // activity.
                                if (isDestroyed()) return;
                                // A 200 reply without data means the number matches no user, so
                                // the screen tells the user and closes.
                                JSONObject data = JSON.parseObject(jsonObject.getString("data"));
                                if (data == null) {
                                    Toast.makeText(PersonalInfoActivity.this, "查无此人", Toast.LENGTH_LONG).show();
                                    finish();
                                } else {
                                    String penName = data.getString("penName");
                                    String uniName = data.getString("university");

                                    headline.setText(penName);
                                    nickName.setText("昵称: " + penName);
                                    linoNo.setText("灵诺号: " + data.getString("linoNo"));
                                    // University is optional; without it the view keeps its layout
                                    // text.
                                    if (uniName != null) {
                                        university.setText("学校: " + uniName);
                                    }
                                    RoundedCorners roundedCorners= new RoundedCorners(25);
                                    RequestOptions options = new RequestOptions()
                                            .transforms(new CenterCrop(), roundedCorners)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .skipMemoryCache(true);
                                    Glide.with(PersonalInfoActivity.this).load("http://api.chatapp.example" + data.getString("avatar")).apply(options).into(headAvatar);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 处理 Button 的点击事件
     */
    public void onClick(View v) {
        // One message object per click; only the add, agree and reject branches fill and send it.
        BaseMessage baseMessage = new BaseMessage();
        switch (v.getId()) {
            case R.id.add_contact:
                // An empty postscript is replaced here, before both the HTTP application and the
                // socket message read the field.
                if (addPostscript.getText().toString().equals("")) {
                    addPostscript.setText("希望添加您为好友！");
                }
                // applyContacts returns at once after starting its thread, so the socket message
                // and finish() below do not wait for the HTTP result.
                applyContacts();

                baseMessage.setMsgId(UUID.randomUUID().toString());
                baseMessage.setMsgType(MsgType.ADD_FRIEND);
                baseMessage.setMsgContentType(MsgContentType.TEXT);
                baseMessage.setSenderId(AppConfig.getLinoNo());
                baseMessage.setReceiverId(oppositeId);
                baseMessage.setTimestamp(System.currentTimeMillis());
                baseMessage.setContent(addPostscript.getText().toString());
                NettyClient.sendMessage(baseMessage);
                // Closing right after sending returns the user to the previous screen.
                finish();
                break;
            case R.id.agree_contact:
                baseMessage.setMsgId(UUID.randomUUID().toString());
                baseMessage.setMsgType(MessageTypeEnum.AGREE_FRIEND.type);
                baseMessage.setMsgContentType(MsgContentType.TEXT);
                baseMessage.setSenderId(AppConfig.getLinoNo());
                baseMessage.setReceiverId(oppositeId);
                baseMessage.setTimestamp(System.currentTimeMillis());
                baseMessage.setContent("同意对方好友申请");
                // Agree and reject leave this screen open after sending.
                NettyClient.sendMessage(baseMessage);
                break;
            case R.id.reject_contact:
                baseMessage.setMsgId(UUID.randomUUID().toString());
                baseMessage.setMsgType(MessageTypeEnum.REFUSE_FRIEND.type);
                baseMessage.setMsgContentType(MsgContentType.TEXT);
                baseMessage.setSenderId(AppConfig.getLinoNo());
                baseMessage.setReceiverId(oppositeId);
                baseMessage.setTimestamp(System.currentTimeMillis());
                baseMessage.setContent("拒绝对方好友申请");
                NettyClient.sendMessage(baseMessage);
                break;
            case R.id.send_message:
                // Opens the chat with the same user and closes this screen, so Back from the chat
                // skips the profile.
                Intent intent = new Intent(PersonalInfoActivity.this, PersonalChatActivity.class);
                intent.putExtra("opposite_id", oppositeId);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 控制 Button 的可见性
     *
     * @param layoutType Button布局类型：1-添加好友 2-同意好友申请 3-发送消息
     */
    private void btnVisibility(int layoutType) {
        // Each case sets all five controls, so the result never depends on an earlier call; any
        // other value, such as 0, changes nothing.
        switch (layoutType) {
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

    /**
     * 处理 Toolbar 的返回按钮
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate; this method returns true for every item, handled
            // or not.
            case android.R.id.home:
                finish();
                break;
            default:
        }
        return true;
    }

    /**
     * 申请成为好友联系人
     */
    private void applyContacts() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject postData = new JSONObject();
                    postData.put("operator", AppConfig.getLinoNo());
                    postData.put("token", AppConfig.getToken());
                    // Both operator and linoNo carry the current user's number; the target user
                    // goes in addressee.
                    postData.put("linoNo", AppConfig.getLinoNo());
                    postData.put("addressee", oppositeId);
                    // This fallback is used when the field is still empty at the moment the thread
                    // reads it.
                    if (addPostscript.getText().toString().equals("")) {
                        postData.put("postscript", "请求添加您为好友！");
                    } else {
                        postData.put("postscript", addPostscript.getText().toString());
                    }
                    postData.put("type", AccountType.PERSONAL);
                    Response response = OkHttpService.syncPost("http://api.chatapp.example/apply/contacts", postData);
                    String responseData = response.body().string();
                    Log.d(TAG, responseData);

                    JSONObject jsonObject = JSON.parseObject(responseData);
                    // Success is reported with a toast; any other status or an exception is only
                    // logged.
                    if (jsonObject.getString("status").equals("200")) {
                        PersonalInfoActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(PersonalInfoActivity.this, "申请成功", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
