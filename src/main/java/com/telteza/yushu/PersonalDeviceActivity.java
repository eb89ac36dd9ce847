/*
 * Shows details for a one-to-one chat as a grid of two cells: the other party and an invite cell.
 * The other party's id comes from the "opposite_id" extra. If that id is a stored friend of the
 * logged-in holder, the first cell uses the friend's avatar and pen name. Otherwise the first cell
 * starts with no image and the raw id, and a background query replaces it later on the UI thread.
 * imageTexts is shared by onCreate, the adapter and that query callback.
 */
package com.telteza.yushu;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telteza.yushu.adapter.ImageText;
import com.telteza.yushu.adapter.ImageTextAdapter;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.Friends;
import com.telteza.yushu.net.OkHttpService;
import com.telteza.yushu.net.URL;

import java.util.ArrayList;

import org.litepal.LitePal;

/**
 * 单聊详情：对方的头像和昵称，以及邀请格
 */
public class PersonalDeviceActivity extends AppCompatActivity {

    private static final String TAG = "PersonalDeviceActivity";

    private Toolbar toolbar;

    private GridView gridView;

    private ImageTextAdapter adapter;

    /**
     * Index 0 is the other party and index 1 is the invite cell. queryOpposite depends on this
     * order when it replaces index 0.
     */
    private ArrayList<ImageText> imageTexts = new ArrayList<>();

    private String oppositeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_device);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("聊天详情");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        gridView = findViewById(R.id.grid_view);
        adapter = new ImageTextAdapter(this, imageTexts);
        gridView.setAdapter(adapter);

        oppositeId = getIntent().getStringExtra("opposite_id");
        // With no id there is no one to show, so the screen closes.
        if (oppositeId == null) {
            finish();
            return;
        }

        // 第一格是对方，第二格是邀请格（路径 "default"）
        Friends friend = LitePal.where("holder = ? and linoNo = ?", AppConfig.getLinoNo(), oppositeId).findFirst(Friends.class);
        if (friend != null) {
            imageTexts.add(new ImageText(friend.getAvatar(), friend.getPenName()));
        } else {
            // A null image path and the raw id serve until the query answers.
            imageTexts.add(new ImageText(null, oppositeId));
            // The query result is posted with runOnUiThread. It cannot run until onCreate returns,
            // which is after the invite cell below has been added.
            queryOpposite();
        }
        // A path of "default" marks this cell as the invite cell.
        imageTexts.add(new ImageText("default", "邀请"));
        adapter.notifyDataSetChanged();
    }

    /**
     * 对方不是好友时从网络查询头像和昵称
     */
    private void queryOpposite() {
        // The synchronous post runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("operator", AppConfig.getLinoNo());
                    params.put("token", AppConfig.getToken());
                    // Looks up the id that was read from the intent in onCreate.
                    params.put("linoNo", oppositeId);
                    String responseText = OkHttpService.syncPost(URL.QUERY_BASE, params).body().string();
                    JSONObject object = JSON.parseObject(responseText);
                    // Only a "200" status with a non-null data object changes the cell. Other
                    // replies and exceptions leave the placeholder in place.
                    if ("200".equals(object.getString("status"))) {
                        JSONObject data = JSON.parseObject(object.getString("data"));
                        if (data != null) {
                            PersonalDeviceActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // ImageText has no setters, so the cell is replaced with a new
                                    // object instead of being edited.
                                    imageTexts.set(0, new ImageText(data.getString("avatar"), data.getString("penName")));
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the screen, and every item is reported as handled.
            finish();
        }
        return true;
    }
}
