/*
 * Shows a user's profile page (avatar, pen name, and a list that switches between the users they
 * follow and their fans) and lets the viewer follow that user. onCreate reads the profile's number
 * from the intent. It takes the name and avatar from the local Account row when the number is the
 * signed-in user's own, and from intent extras otherwise, then fires two asynchronous posts whose
 * callbacks fill followedList and fansList. Two tab bars hold the same tabs and are kept in step
 * by onTabSelected, which swaps in an adapter over the matching list. onWindowFocusChanged
 * measures the thresholds that onScroll uses to reveal the pinned tab bar and fade the toolbar;
 * they stay 0 until the first focus change.
 */
package com.telteza.yushu.paradigm.yanji;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.telteza.yushu.R;
import com.telteza.yushu.chat.ChatData;
import com.telteza.yushu.chat.ChatDataAdapter;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.Account;
import com.telteza.yushu.database.Follows;
import com.telteza.yushu.net.OkHttpService;
import com.telteza.yushu.util.GlideCircleTransform;
import com.telteza.yushu.view.CustScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.litepal.LitePal;

public class YanjiPersonalActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, CustScrollView.OnScrollListener, View.OnClickListener {
    /**
     * Scroll offset at which tabLayout's top reaches the bottom of the toolbar; measured in
     * onWindowFocusChanged.
     */
    private int height;
    /**
     * Scroll distance over which the toolbar fades in: the pinned tab bar's height plus the action
     * bar and status bar heights.
     */
    private int bgHeight;
    /**
     * Ensures the extra bottom padding in onScroll is applied only once.
     */
    private boolean needsListPadding = true;
    private ImageView avatar, bg;
    /**
     * tab is the copy that onScroll shows or hides, while tabLayout sits in the scrolling content
     * and its screen position gives height.
     */
    private TabLayout tab, tabLayout;
    private CustScrollView scrollView;
    private TextView penName, follow;
    /**
     * linoNo is the number of the profile being shown; ownAvatar is a server-relative path.
     */
    private String ownAvatar, ownPenName, linoNo;
    private Toolbar toolbar;
    private ChatDataAdapter adapter;
    private ListView listView;
    private List<ChatData> followedList = new ArrayList<>(), fansList = new ArrayList<>();
    private static final String TAG = "YanjiPersonalActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yanji_personal);
        Window window = getWindow();
        //全屏显示布局
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //绘制系统栏背景，透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        toolbar = findViewById(R.id.toolbar);
        follow = findViewById(R.id.follow);
        tab = findViewById(R.id.tab);
        bg = findViewById(R.id.bg);
        avatar = findViewById(R.id.avatar);
        penName = findViewById(R.id.pen_name);
        tabLayout = findViewById(R.id.tab_layout);
        scrollView = findViewById(R.id.scroll_view);
        listView = findViewById(R.id.list_view);

        //获取号码
        Intent intent = getIntent();
        linoNo = intent.getStringExtra("linoNo");
        // A missing or empty number ends the screen.
        if (linoNo != null && !linoNo.equals("")) {
            if (linoNo.equals(AppConfig.getLinoNo())) {
                Account account = LitePal.where("linoNo=?", AppConfig.getLinoNo()).findFirst(Account.class);
                ownPenName = account.getPenName();
                ownAvatar = account.getAvatar();

            } else {
                //设置图像和笔名
                ownAvatar = getIntent().getStringExtra("avatar");
                ownPenName = getIntent().getStringExtra("penName");
                //显示关注按钮
                if (LitePal.where("holder=? and linoNo=?", AppConfig.getLinoNo(), linoNo).count(Follows.class) != 1) {
                    follow.setVisibility(View.VISIBLE);
                }
            }

        } else finish();

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        //显示返回按钮
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Crops to a circle and bypasses both Glide caches, so a new image uploaded at the same
        // path is fetched again.
        RequestOptions requestOptions = new RequestOptions()
                .transform(new GlideCircleTransform(avatar.getContext()))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);
        Glide.with(this).load("http://api.social.example" + ownAvatar).apply(requestOptions).into(avatar);
        penName.setText(ownPenName);



        // Both bars get the same tabs in the same order, so a position picked in one means the
        // same list in the other.
        tab.addTab(tab.newTab().setText("关注"));
        tab.addTab(tab.newTab().setText("粉丝"));
        tabLayout.addTab(tabLayout.newTab().setText("关注"));
        tabLayout.addTab(tabLayout.newTab().setText("粉丝"));
        tab.addOnTabSelectedListener(this);
        tabLayout.addOnTabSelectedListener(this);
        scrollView.setOnScrollListener(this);

        // The same body serves both requests; operator and token identify the caller, linoNo names
        // the profile queried.
        JSONObject jsonobj = new JSONObject();
        jsonobj.put("linoNo", linoNo);
        jsonobj.put("operator", AppConfig.getLinoNo());
        jsonobj.put("token", AppConfig.getToken());
        OkHttpService.asynPost("http://api.social.example/follow/followed", jsonobj, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on an OkHttp worker thread; rows are kept only when status is the string
                // "200", and data is parsed as an array of objects with linoNo, penName and
                // avatar.
                JSONObject jsonObject = JSON.parseObject(response.body().string());
                if (jsonObject.getString("status").equals("200")) {
                    JSONArray jsonArray = JSON.parseArray(jsonObject.getString("data"));
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject jsonTemp = JSON.parseObject(jsonArray.get(i).toString());
                        String linoNo = jsonTemp.getString("linoNo");
                        String penName = jsonTemp.getString("penName");
                        String avatar = jsonTemp.getString("avatar");
                        ChatData data = new ChatData();
                        data.setSenderId(linoNo);
                        data.setSenderName(penName);
                        data.setSenderAvatar(avatar);
                        data.setContent("");
                        followedList.add(data);
                    }
                    // The first adapter is created here over followedList, so the follow tab's
                    // list is what shows first; views may only be touched on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter = new ChatDataAdapter(YanjiPersonalActivity.this, R.layout.contact_item, followedList);
                            listView.setAdapter(adapter);
                        }
                    });
                }
            }
        });


        OkHttpService.asynPost("http://api.social.example/follow/fans", jsonobj, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject jsonObject = JSON.parseObject(response.body().string());
                if (jsonObject.getString("status").equals("200")) {
                    JSONArray jsonArray = JSON.parseArray(jsonObject.getString("data"));
                    // Fans are gathered into a local list and appended to fansList on the UI
                    // thread, so that list changes on the thread that draws it. If this reply
                    // arrives before the followed reply, adapter is still null and the rows appear
                    // once the fans tab builds its adapter.
                    final List<ChatData> fans = new ArrayList<>();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject jsonTemp = JSON.parseObject(jsonArray.get(i).toString());
                        String linoNo = jsonTemp.getString("linoNo");
                        String penName = jsonTemp.getString("penName");
                        String avatar = jsonTemp.getString("avatar");
                        ChatData data = new ChatData();
                        data.setSenderId(linoNo);
                        data.setSenderName(penName);
                        data.setSenderAvatar(avatar);
                        data.setContent("");
                        fans.add(data);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fansList.addAll(fans);
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        follow.setOnClickListener(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Returns to the header each time the screen resumes.
        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Selecting the same position in both bars mirrors them. When a bar's tab is already
        // selected, select() fires only the empty onTabReselected, so the mirroring stops after
        // one round.
        this.tab.getTabAt(tab.getPosition()).select();
        tabLayout.getTabAt(tab.getPosition()).select();
        // Position 0 is the follow tab and 1 the fans tab; a new adapter is built each time rather
        // than notifying the old one.
        switch (tab.getPosition()) {
            case 0:
                adapter = new ChatDataAdapter(YanjiPersonalActivity.this, R.layout.contact_item, followedList);
                break;
            case 1:
                adapter = new ChatDataAdapter(YanjiPersonalActivity.this, R.layout.contact_item, fansList);
                break;
        }
        listView.setAdapter(adapter);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onScroll(int scrollY) {
        // Past height the in-content bar has slid under the toolbar, so the pinned copy is shown
        // in its place.
        if (scrollY >= height) {
            if (needsListPadding) {
                // Adds bottom room once so the list can scroll far enough; e.g. height 660 and tab
                // height 120 give (660 + 120) × 1.31 = 1021 px.
                listView.setPadding(0, 0, 0, (int) ((height + tab.getMeasuredHeight()) * 1.31));
                needsListPadding = false;
            }
            tab.setVisibility(View.VISIBLE);
        } else {
            tab.setVisibility(View.INVISIBLE);
        }

        if (scrollY >= bgHeight) {
            toolbar.setAlpha(1);
            bg.setVisibility(View.VISIBLE);
        } else {
            // Linear fade: with bgHeight 360 and scrollY 180, alpha is 0.5, so the pen name is
            // half faded and the toolbar half opaque.
            float alpha = 1f / bgHeight * scrollY;
            penName.setAlpha(1 - alpha);
            toolbar.setAlpha(alpha);
            bg.setVisibility(View.INVISIBLE);
        }

        // At the very top the title is cleared and the toolbar forced opaque, overriding the alpha
        // just set above.
        if (scrollY == 0) {
            toolbar.setTitle("");
            toolbar.setAlpha(1);
        } else {
            toolbar.setTitle(ownPenName);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // position[1] is tabLayout's top on screen in pixels. With top 900, action bar 168 and
        // status bar 72, height = 900 − 168 − 72 = 660.
        int[] position = new int[2];
        tabLayout.getLocationOnScreen(position);
        int actionHeight = getSupportActionBar().getHeight(), statusHeight = getStatusBarHeight();
        height = position[1] - actionHeight - statusHeight;
        bgHeight = tab.getMeasuredHeight() + actionHeight + statusHeight;
    }

    /**
     * Reads the platform's status_bar_height dimen by name; returns 0 when the resource is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        //获取状态栏高度的资源id
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void followUser() {
        // Network calls are not allowed on the main thread, so the synchronous post runs on a new
        // thread; the response is closed and its result ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonobj = new JSONObject();
                // The signed-in user is the follower (linoNo) and the shown profile is followedNo.
                jsonobj.put("linoNo", AppConfig.getLinoNo());
                jsonobj.put("followedNo", linoNo);
                jsonobj.put("operator", AppConfig.getLinoNo());
                jsonobj.put("token", AppConfig.getToken());
                try {
                    OkHttpService.syncPost("http://api.social.example/follow/follow", jsonobj).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu item is passed further.
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.follow:
                followUser();
                // The button is hidden and the Follows row saved at once, without waiting for the
                // server; that row is what the count check in onCreate finds on the next visit.
                follow.setVisibility(View.GONE);
                Follows follows = new Follows();
                follows.setHolder(AppConfig.getLinoNo());
                follows.setLinoNo(linoNo);
                follows.setPenName(ownPenName);
                follows.setAvatar(ownAvatar);
                follows.save();
                break;
            default:
                break;
        }
    }

}
