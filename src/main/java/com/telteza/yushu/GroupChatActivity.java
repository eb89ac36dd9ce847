/*
 * Runs the chat screen for one group, whose id comes from the "opposite_id" intent extra. Startup
 * checks that the id and the stored group record exist, then loads the saved history into msgList
 * and wires up text sending. Messages sent with NettyClient are not added to the list at send
 * time. Rows appear only when a matching GroupMsgEvent arrives on the main thread, for the user's
 * own messages and for other members' messages alike. Pictures are picked with Matisse and sent as
 * comma-separated decimal byte values inside the message's extend JSON, and incoming ones are
 * decoded the same way. For messages from other members, a background server lookup fills in the
 * sender's avatar and pen name.
 */
package com.telteza.yushu;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telteza.yushu.chat.BaseMessage;
import com.telteza.yushu.chat.ChatData;
import com.telteza.yushu.chat.ChatMsgAdapter;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.constant.AccountType;
import com.telteza.yushu.database.Account;
import com.telteza.yushu.database.ChatList;
import com.telteza.yushu.database.ChatRecord;
import com.telteza.yushu.database.DatabaseHelper;
import com.telteza.yushu.database.Friends;
import com.telteza.yushu.database.Groups;
import com.telteza.yushu.event.GroupMsgEvent;
import com.telteza.yushu.net.OkHttpService;
import com.telteza.yushu.netty.NettyClient;
import com.telteza.yushu.protobuf.MsgContentType;
import com.telteza.yushu.protobuf.MsgType;
import com.telteza.yushu.util.Glide4Engine;
import com.telteza.yushu.util.ImageUtil;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class GroupChatActivity extends AppCompatActivity implements View.OnClickListener{

    private static final String TAG = "GroupChatActivity";

    /**
     * Set once from the intent and used to filter incoming events, as the receiver of sent
     * messages and as the chat-list key.
     */
    private String groupId;

    /**
     * Name and avatar of the group, copied into the chat-list entry written each time a text is
     * sent.
     */
    private String groupName;

    private String groupAvatar;

    /**
     * Avatar for the user's own rows; an empty string when no Account matches the current id.
     */
    private String ownAvatar;

    private Toolbar toolbar;

    /**
     * Backing list shared by the adapter and the background lookups; positions handed to
     * queryOpposite index into it.
     */
    private List<ChatData> msgList = new ArrayList<>();

    private RecyclerView msgRecyclerView;

    private ChatMsgAdapter adapter;

    private ImageButton inputAdd;

    private EditText inputText;

    private View extendView;

    private View picture;

    private ImageView device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        Intent intent = getIntent();
        groupId = intent.getStringExtra("opposite_id");
        // Without the extra there is no group to show, so the activity closes; the return stops
        // the rest of setup from running with a null id.
        if(groupId == null) {
            finish();
            return;
        }
        // Resets the stored counter for this group's chat-list entry; it runs before the group
        // check, so it happens even when the group record is missing.
        DatabaseHelper.zeroChatList(groupId);
        // The lookup is scoped by holder, so only a group stored for the current account opens; if
        // none exists the screen closes.
        Groups groups = LitePal.where("holder = ? and groupId = ?",
                AppConfig.getLinoNo(), groupId).findFirst(Groups.class);
        if (groups == null) {
            finish();
            return;
        }
        groupName = groups.getGroupName();
        groupAvatar = groups.getGroupAvatar();
        Account account = LitePal.where("linoNo = ?", AppConfig.getLinoNo()).findFirst(Account.class);
        if (account != null) {
            ownAvatar = account.getAvatar();
        } else {
            ownAvatar = "";
        }

        inputAdd = findViewById(R.id.input_add);
        extendView = findViewById(R.id.extend_view);
        picture = findViewById(R.id.picture);
        device = findViewById(R.id.device);
        inputAdd.setOnClickListener(this);
        picture.setOnClickListener(this);
        device.setOnClickListener(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(groups.getGroupName());
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //创建布局管理器，设置RecyclerView为垂直方向
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        adapter = new ChatMsgAdapter(this, msgList);
        msgRecyclerView = findViewById(R.id.msg_recycler_view);
        //设置RecyclerView的布局管理器和适配器
        msgRecyclerView.setLayoutManager(linearLayoutManager);
        msgRecyclerView.setAdapter(adapter);
        // 从数据库中加载历史记录
        List<ChatRecord> chatRecordList = DatabaseHelper.readRecord(AppConfig.getLinoNo(), groupId, AccountType.GROUP);
        // History rows get sender type 1 and the user's avatar when the record's sender is the
        // current user. Other senders get type 0 and the avatar of the matching friend, or the
        // literal "default" when the sender is not in the friend table. Only the text content is
        // copied over.
        for (ChatRecord chatRecord : chatRecordList) {
            ChatData chatData = new ChatData();
            if (chatRecord.getSenderId().equals(AppConfig.getLinoNo())) {
                chatData.setSenderAvatar(ownAvatar);
                chatData.setSenderType(1);
                chatData.setContent(chatRecord.getContent());
            } else {
                Friends friend = LitePal.where("holder = ? and linoNo = ?", AppConfig.getLinoNo(), chatRecord.getSenderId())
                        .findFirst(Friends.class);
                if (friend != null) {
                    chatData.setSenderAvatar(friend.getAvatar());
                } else {
                    chatData.setSenderAvatar("default");
                }
                chatData.setSenderType(0);
                chatData.setContent(chatRecord.getContent());
            }
            msgList.add(chatData);
        }

        inputText = findViewById(R.id.input_text);
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action sends; an empty input does nothing and the text box
                // keeps its state.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String content = inputText.getText().toString();
                    if (!"".equals(content)) {
                        BaseMessage baseMessage = new BaseMessage();

                        // The message id is a random UUID with hyphens removed, giving 32 hex
                        // characters.
                        baseMessage.setMsgId(UUID.randomUUID().toString().replace("-", ""));
                        baseMessage.setMsgType(MsgType.GROUP_CHAT);
                        baseMessage.setMsgContentType(MsgContentType.TEXT);
                        baseMessage.setSenderId(AppConfig.getLinoNo());
                        baseMessage.setReceiverId(groupId);
                        baseMessage.setTimestamp(System.currentTimeMillis());
                        baseMessage.setContent(content);

                        // No row is added here; the message shows up when its GroupMsgEvent
                        // arrives through groupMsgEventBus.
                        NettyClient.sendMessage(baseMessage);
                        // 将该条消息在消息列表进行更新
                        ChatList chatListItem = new ChatList();
                        chatListItem.setOppositeId(groupId);
                        chatListItem.setOppositeName(groupName);
                        chatListItem.setOppositeAvatar(groupAvatar);
                        chatListItem.setTimestamp(System.currentTimeMillis());
                        chatListItem.setContent(content);
                        // Count is 0 because the user's own message leaves nothing unread in this
                        // conversation.
                        chatListItem.setCount(0);
                        DatabaseHelper.saveChatList(chatListItem);
                        inputText.setText("");
                    }
                }
                // Returning false marks the action as not consumed, so the default handling still
                // runs.
                return false;
            }
        });

        // Registration comes last, so events are only delivered once the list, adapter and views
        // exist.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redraws the list and jumps to the newest row each time the screen becomes visible,
        // covering the history loaded in onCreate.
        adapter.notifyDataSetChanged();
        msgRecyclerView.scrollToPosition(msgList.size() - 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode keeps every change to msgList and the adapter on the UI thread. Events for
     * any other group id are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void groupMsgEventBus(GroupMsgEvent groupMsgEvent) {
        if (groupMsgEvent.getReceiverId().equals(groupId)) {
            // 将该消息添加进msgList，以驱动用户界面产生相应变化
            if (groupMsgEvent.getSenderId().equals(AppConfig.getLinoNo())) {
                ChatData chatData = new ChatData();
                chatData.setSenderAvatar(ownAvatar);
                chatData.setContent(groupMsgEvent.getContent());
                if (groupMsgEvent.getMsgContentType() == MsgContentType.IMAGE) {
                    // The "image" value is a comma-separated list of signed decimal bytes. For
                    // example "12,-3,7," splits into "12", "-3" and "7", because the trailing
                    // empty piece is dropped by split, and Byte.valueOf turns them into 12, -3 and
                    // 7 before decoding the bitmap.
                    JSONObject extend = JSON.parseObject(groupMsgEvent.getExtend());
                    String[] parts = extend.getString("image").split(",");
                    byte[] bytes = new byte[parts.length];
                    for (int i = 0;i < parts.length;i++) {
                        bytes[i] = Byte.valueOf(parts[i]);
                    }
                    Bitmap bitmap = ImageUtil.getPicFromBytes(bytes, new BitmapFactory.Options());
                    chatData.setExtendImage(bitmap);
                    chatData.setMsgContentType(MsgContentType.IMAGE);
                }
                chatData.setSenderType(1);
                msgList.add(chatData);
                // Inserting only the new last item and scrolling to it avoids redrawing the whole
                // list.
                adapter.notifyItemInserted(msgList.size() - 1);
                msgRecyclerView.scrollToPosition(msgList.size() - 1);
            } else {
                // Another member's row starts without avatar or name; queryOpposite fills both in
                // afterwards.
                ChatData chatData = new ChatData();
                chatData.setContent(groupMsgEvent.getContent());
                if (groupMsgEvent.getMsgContentType() == MsgContentType.IMAGE) {
                    JSONObject extend = JSON.parseObject(groupMsgEvent.getExtend());
                    String[] parts = extend.getString("image").split(",");
                    byte[] bytes = new byte[parts.length];
                    for (int i = 0;i < parts.length;i++) {
                        bytes[i] = Byte.valueOf(parts[i]);
                    }
                    Bitmap bitmap = ImageUtil.getPicFromBytes(bytes, new BitmapFactory.Options());
                    chatData.setExtendImage(bitmap);
                    chatData.setMsgContentType(MsgContentType.IMAGE);
                }
                chatData.setSenderType(0);
                msgList.add(chatData);
                adapter.notifyItemInserted(msgList.size() - 1);
                msgRecyclerView.scrollToPosition(msgList.size() - 1);
                // Passes the index of the row just appended so the lookup updates that row.
                queryOpposite(groupMsgEvent.getSenderId(), msgList.size() - 1);
            }
        }
    }

    /**
     * Blocks on syncPost, so it runs on its own thread. On a "200" reply, the row change and the
     * refresh both happen inside the UI-thread runnable. Other statuses and exceptions leave the
     * row as it was and only print the error.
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

                        GroupChatActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ChatData chat = msgList.get(position);
                                chat.setSenderAvatar(data.getString("avatar"));
                                chat.setSenderName(data.getString("penName"));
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
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.input_add:
                // The add button toggles the extra panel between GONE and VISIBLE.
                if (extendView.getVisibility() == View.GONE) {
                    extendView.setVisibility(View.VISIBLE);
                } else {
                    extendView.setVisibility(View.GONE);
                }
                break;
            case R.id.picture:
                //Android 6.0以上需要动态申请权限
                if (ContextCompat.checkSelfPermission(getApplication(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    //打开相册
                    Matisse.from(this)
                            .choose(MimeType.ofImage())
                            .countable(true)
                            .maxSelectable(1)
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            .thumbnailScale(0.85f)
                            .theme(R.style.Matisse_Dracula)
                            .imageEngine(new Glide4Engine())
                            .forResult(0);
                } else { //请求权限
                    // Request code 101 is the value onRequestPermissionsResult checks before
                    // reacting to the user's choice.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                }
                break;
            case R.id.device:
                // The device screen gets the group id under the same "opposite_id" key this
                // activity reads.
                Intent intent = new Intent(this, GroupDeviceActivity.class);
                intent.putExtra("opposite_id", groupId);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When the permission is granted, the picker opens with the same settings as in onClick.
        // When it is refused but a rationale can still be shown, a toast asks again. Otherwise the
        // user has blocked further prompts, and a dialog offers to open the app's settings page.
        if (requestCode == 101) {
            //说明权限已被用户同意
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Matisse.from(this)
                        .choose(MimeType.ofImage())
                        .countable(true)
                        .maxSelectable(1)
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                        .thumbnailScale(0.85f)
                        .theme(R.style.Matisse_Dracula)
                        .imageEngine(new Glide4Engine())
                        .forResult(0);
            } else {
                //判断用户是否勾选了“不再提示”
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "请开启相册权限", Toast.LENGTH_SHORT).show();
                } else { //已勾选
                    new AlertDialog.Builder(this)
                            .setTitle("权限禁止")
                            .setMessage("请前往设置中心")
                            .setPositiveButton("添加权限", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens this app's details page in system settings, identified
                                    // by a package URI built from getPackageName.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            }).setNegativeButton("残忍拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //图片选择
        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {
                List<String> pathList = Matisse.obtainPathResult(data);
                //因为一次只可以选择一张照片 所以直接取索引0就可以
                String imagePath = pathList.get(0);
                //文件转byte数组
                File image = new File(imagePath);

                // The whole file is read into an array sized from the file length in a single read
                // call, then the file is closed.
                RandomAccessFile raf = new RandomAccessFile(image, "r");
                byte[] imgBytes = new byte[(int)image.length()];
                raf.read(imgBytes);
                raf.close();

                // Each signed byte becomes its decimal value plus a comma, so bytes {12, -3} give
                // "12,-3,"; the receiving side splits on commas to rebuild them.
                StringBuilder img = new StringBuilder();
                for (byte imgByte : imgBytes) {
                    img.append(imgByte).append(",");
                }
                JSONObject extendObj = new JSONObject();
                extendObj.put("image", img);

                BaseMessage baseMessage = new BaseMessage();

                baseMessage.setMsgId(UUID.randomUUID().toString().replace("-", ""));
                baseMessage.setMsgType(MsgType.GROUP_CHAT);
                baseMessage.setMsgContentType(MsgContentType.IMAGE);
                baseMessage.setSenderId(AppConfig.getLinoNo());
                baseMessage.setReceiverId(groupId);
                baseMessage.setTimestamp(System.currentTimeMillis());
                // Content carries fixed text for lists and previews, while the picture itself
                // travels in the extend JSON under "image".
                baseMessage.setContent("[图片]");
                baseMessage.setExtend(extendObj.toJSONString());

                // As with text, no row is added here; the picture appears when the group event for
                // it comes back.
                NettyClient.sendMessage(baseMessage);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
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
