/*
 * Runs a one-to-one chat screen with one partner, whose id arrives as the "opposite_id" intent
 * extra. On creation it calls DatabaseHelper.zeroChatList for that partner, loads names and
 * avatars through LitePal, and fills msgList from stored records, which ChatMsgAdapter renders.
 * Text sent with the keyboard's send action and images picked through Matisse go out via
 * NettyClient and are appended locally. Incoming messages arrive as SingleMsgEvent on EventBus,
 * which is registered at the end of onCreate and unregistered in onDestroy. Images travel inside
 * the message's extend JSON as comma-separated signed byte values, which parseImageBytes turns
 * back into bytes.
 */
package com.telteza.yushu;

import android.Manifest;
import android.annotation.SuppressLint;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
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
import com.telteza.yushu.event.SingleMsgEvent;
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

/**
 * Every change to msgList happens on the main thread, through UI callbacks and the MAIN-mode
 * subscriber. The list is both the adapter's data and the source of the result returned by the
 * home button.
 */
public class PersonalChatActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "PersonalChatActivity";

    private Toolbar toolbar;

    /**
     * The adapter is given this same list object, so each add or remove here needs a matching
     * notify call on the adapter to keep the RecyclerView in step.
     */
    private List<ChatData> msgList = new ArrayList<>();

    private EditText inputText;

    private RecyclerView msgRecyclerView;

    private ImageView device;

    /**
     * Toggles the visibility of extendView, the panel that holds the picture entry.
     */
    private ImageButton inputAdd;

    private View extendView;

    private View picture;

    private ChatMsgAdapter adapter;

    /**
     * Id of the chat partner; onCreate finishes the activity when the extra is missing.
     */
    private String oppositeId;

    /**
     * Holds the literal "default" when no Friends row matches the partner.
     */
    private String oppositeAvatar;

    private String ownAvatar;

    private String oppositeName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_chat);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        oppositeId = getIntent().getStringExtra("opposite_id");

        // Without a partner id there is nothing to load or send to, so the activity closes before
        // reading the database or registering with EventBus.
        if (oppositeId == null) {
            finish();
            return;
        }

        DatabaseHelper.zeroChatList(oppositeId);

        // Looks the partner up among the current account's friends; holder is matched against the
        // own account number.
        Friends friends = LitePal.where("holder = ? and linoNo = ?", AppConfig.getLinoNo(), oppositeId).findFirst(Friends.class);

        if (friends != null) {
            oppositeAvatar = friends.getAvatar();
        } else {
            oppositeAvatar = "default";
        }

        // The own avatar comes from the Account row whose linoNo equals the current account
        // number.
        ownAvatar = LitePal.where("linoNo=" + AppConfig.getLinoNo()).findFirst(Account.class).getAvatar();

        toolbar = findViewById(R.id.toolbar);
        device = findViewById(R.id.device);
        inputAdd = findViewById(R.id.input_add);
        extendView = findViewById(R.id.extend_view);
        picture = findViewById(R.id.picture);
        inputText = findViewById(R.id.input_text);

        if (friends != null) {
            oppositeName = friends.getPenName();
            toolbar.setTitle(friends.getPenName());
        } else {
            oppositeName = "";
            toolbar.setTitle("");
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inputAdd.setOnClickListener(this);
        picture.setOnClickListener(this);
        device.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        adapter = new ChatMsgAdapter(PersonalChatActivity.this, msgList);
        // Long-pressing a bubble opens a popup; its del_msg item removes that entry from msgList
        // and the adapter. The position is the one captured when the menu was opened, and this
        // handler touches no stored records.
        adapter.setOnItemClickListener(new ChatMsgAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                PopupMenu pm = new PopupMenu(PersonalChatActivity.this, view);
                pm.getMenuInflater().inflate(R.menu.chat_long_click_menu,pm.getMenu());
                pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @SuppressLint("NonConstantResourceId")
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.del_msg) {
                            msgList.remove(position);
                            adapter.notifyItemRemoved(position);
                        }

                        return false;
                    }
                });
                pm.show();
            }
        });

        msgRecyclerView= findViewById(R.id.msg_recycler_view);
        msgRecyclerView.setLayoutManager(layoutManager);
        msgRecyclerView.setAdapter(adapter);

        // Rebuilds the history from stored records. A record counts as own when its sender id
        // equals the current account number, which gives it sender type 1 and the own avatar;
        // otherwise it gets 0 and the partner's avatar. The adapter is refreshed for these entries
        // in onStart.
        List<ChatRecord> records = DatabaseHelper.readRecord(AppConfig.getLinoNo(), oppositeId, AccountType.PERSONAL);
        for (ChatRecord r : records) {
            ChatData c = new ChatData();
            if (r.getSenderId().equals(AppConfig.getLinoNo())) {
                c.setSenderAvatar(ownAvatar);
                c.setSenderType(1);
                c.setContent(r.getContent());
            } else {
                c.setSenderAvatar(oppositeAvatar);
                c.setSenderType(0);
                c.setContent(r.getContent());
            }
            msgList.add(c);
        }

        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String content = inputText.getText().toString();
                    if (!"".equals(content)) {
                        BaseMessage baseMessage = new BaseMessage();
                        baseMessage.setMsgId(UUID.randomUUID().toString().replace("-",""));
                        baseMessage.setMsgType(MsgType.SINGLE_CHAT);
                        baseMessage.setMsgContentType(MsgContentType.TEXT);
                        baseMessage.setSenderId(AppConfig.getLinoNo());
                        baseMessage.setReceiverId(oppositeId);
                        baseMessage.setTimestamp(System.currentTimeMillis());
                        baseMessage.setContent(content);

                        NettyClient.sendMessage(baseMessage);

                        ChatList chatList = new ChatList();
                        chatList.setOppositeId(oppositeId);
                        chatList.setOppositeName(oppositeName);
                        chatList.setOppositeAvatar(oppositeAvatar);
                        chatList.setTimestamp(System.currentTimeMillis());
                        chatList.setContent(content);
                        chatList.setCount(0);

                        DatabaseHelper.saveChatList(chatList);

                        ChatData chatData = new ChatData();
                        chatData.setSenderAvatar(ownAvatar);
                        chatData.setContent(content);
                        chatData.setSenderType(1);
                        msgList.add(chatData);
                        adapter.notifyItemInserted(msgList.size() - 1);
                        msgRecyclerView.scrollToPosition(msgList.size() - 1);
                        inputText.setText("");
                    }
                }
                return false;
            }
        });

        // Registered last because singleMsgEventBus uses the adapter, the list and the
        // RecyclerView, which exist only from this point on.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redraws the whole list, including the history loaded in onCreate, and jumps to the
        // newest entry.
        adapter.notifyDataSetChanged();
        msgRecyclerView.scrollToPosition(msgList.size() - 1);
    }

    /**
     * Runs on the main thread and shows only events whose sender is the current partner. An IMAGE
     * event whose extend cannot be parsed is still added, but without the IMAGE type or a bitmap,
     * carrying only the event's content.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void singleMsgEventBus(SingleMsgEvent singleMsgEvent) {
        if (singleMsgEvent.getSenderId().equals(oppositeId)) {
            ChatData c = new ChatData();
            c.setSenderAvatar(oppositeAvatar);
            c.setContent(singleMsgEvent.getContent());
            c.setSenderType(0);
            if (singleMsgEvent.getMsgContentType() == MsgContentType.IMAGE) {
                byte[] bytes = parseImageBytes(singleMsgEvent.getExtend());
                if (bytes != null) {
                    Bitmap bitmap = ImageUtil.getPicFromBytes(bytes,new BitmapFactory.Options());

                    c.setExtendImage(bitmap);
                    c.setMsgContentType(MsgContentType.IMAGE);
                }
            }
            msgList.add(c);
            adapter.notifyItemInserted(msgList.size() - 1);
            msgRecyclerView.scrollToPosition(msgList.size() - 1);
        }
    }

    /**
     * Reverses the encoding built in onActivityResult. It returns null for null input, for JSON
     * that fails to parse or is not an object, for a missing "image" field, and for any part that
     * is not an integer in -128..127. Example: {"image":"47,-104,"} splits into ["47","-104"],
     * because split drops the trailing empty piece, and yields {47, -104}.
     */
    private static byte[] parseImageBytes(String extend) {
        if (extend == null) {
            return null;
        }
        JSONObject jsonObject;
        try {
            jsonObject = JSON.parseObject(extend);
        } catch (JSONException | ClassCastException e) {
            return null;
        }
        if (jsonObject == null) {
            return null;
        }
        String image = jsonObject.getString("image");
        if (image == null) {
            return null;
        }
        String[] parts = image.split(",");
        // Reached when the field holds only commas; for example ",,," splits into an empty array.
        // An empty string instead splits into one empty part, which then fails in Byte.valueOf
        // below.
        if (parts.length < 1) {
            return null;
        }
        byte[] bytes = new byte[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                bytes[i] = Byte.valueOf(parts[i]).byteValue();
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return bytes;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the register call at the end of onCreate, so a destroyed activity stops
        // receiving messages.
        EventBus.getDefault().unregister(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // input_add toggles the extra panel. picture opens the picker when storage permission is
        // held, or requests it with code 101. device opens PersonalDeviceActivity for the same
        // partner.
        switch (v.getId()) {
            case R.id.input_add:
                if (extendView.getVisibility() == View.GONE) {
                    extendView.setVisibility(View.VISIBLE);
                } else {
                    extendView.setVisibility(View.GONE);
                }
                break;

            case R.id.picture:
                if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Allows a single image; request code 0 is what onActivityResult checks for.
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
                    // The answer arrives in onRequestPermissionsResult under code 101, which
                    // launches the same picker.
                    ActivityCompat.requestPermissions(PersonalChatActivity.this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},101);
                }
                break;

            case R.id.device:
                Intent intent = new Intent(PersonalChatActivity.this, PersonalDeviceActivity.class);
                intent.putExtra("opposite_id", oppositeId);
                startActivity(intent);
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A grant launches the same picker as onClick. On a denial, a toast is shown while the
        // system still permits asking again. Otherwise a dialog offers to open this app's details
        // page in system settings, where the permission can be granted by hand.
        if (requestCode == 101) {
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
                if (ActivityCompat.shouldShowRequestPermissionRationale(PersonalChatActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(PersonalChatActivity.this,"请开启相册权限",Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(PersonalChatActivity.this)
                            .setTitle("权限禁止")
                            .setMessage("请前往设置中心")
                            .setPositiveButton("添加权限", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);

                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("残忍拒绝", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();

                    alertDialog.show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reads the whole picked file into memory and writes each byte as its signed decimal value
        // followed by a comma; for example {47, -104} becomes "47,-104,". That string goes under
        // "image" in the extend JSON, while content carries a fixed placeholder text.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {
                List<String> paths = Matisse.obtainPathResult(data);
                // Only the first path is used, which matches the one-item limit set on the picker.
                File file = new File(paths.get(0));
                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
                byte[] bytes = new byte[(int) file.length()];
                randomAccessFile.read(bytes);
                randomAccessFile.close();
                StringBuilder sb = new StringBuilder();
                //遍历byte数组,byte存储就是 ： 47 104 114 24 ……
                for (byte b : bytes) {
                    sb.append(b + ",");
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("image",sb);

                BaseMessage baseMessage = new BaseMessage();
                baseMessage.setMsgId(UUID.randomUUID().toString().replace("-",""));
                baseMessage.setMsgType(MsgType.SINGLE_CHAT);
                baseMessage.setMsgContentType(MsgContentType.IMAGE);
                baseMessage.setSenderId(AppConfig.getLinoNo());
                baseMessage.setReceiverId(oppositeId);
                baseMessage.setTimestamp(System.currentTimeMillis());
                baseMessage.setContent("[图片]");
                baseMessage.setExtend(jsonObject.toJSONString());

                NettyClient.sendMessage(baseMessage);

                // The local bubble is decoded from the raw bytes read above, not from the JSON
                // that was sent.
                ChatData chatData = new ChatData();
                chatData.setSenderAvatar(ownAvatar);
                chatData.setMsgContentType(MsgContentType.IMAGE);
                chatData.setExtendImage(ImageUtil.getPicFromBytes(bytes, new BitmapFactory.Options()));
                chatData.setSenderType(1);
                msgList.add(chatData);
                adapter.notifyItemInserted(msgList.size() - 1);
                msgRecyclerView.scrollToPosition(msgList.size() - 1);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes the activity. When the newest entry is the user's own (sender
        // type 1), its content and the partner id are first set as the result with code 789. An
        // empty list, or a partner's message last, finishes without setting a result.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!msgList.isEmpty()) {
                    ChatData chat = msgList.get(msgList.size() - 1);

                    if (chat.getSenderType() == 1) {
                        Intent intent = new Intent();
                        intent.putExtra("oppositeId",oppositeId);
                        intent.putExtra("content", chat.getContent());
                        setResult(789, intent);
                    }
                }

                finish();
                break;
            default:
        }
        // Reports every item as handled, including ones other than home.
        return true;
    }
}
