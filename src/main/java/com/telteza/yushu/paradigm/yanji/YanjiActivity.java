/*
 * Shows news items as swipeable cards in a ViewPager and lets the user switch between world,
 * campus and friends scopes from the toolbar. Each scope switch calls initViewPager to replace the
 * fragment list and adapter, then loadData requests the first page for the current scopePoint.
 * resDispose parses each response, remembers the last newsId as a paging cursor and, on the UI
 * thread, turns every JSON item into a DragFragment. When the pager settles on the second-to-last
 * card, onPageScrollStateChanged requests the next page using that cursor.
 */
package com.telteza.yushu.paradigm.yanji;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.telteza.yushu.R;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.constant.YanjiType;
import com.telteza.yushu.net.OkHttpService;
import com.telteza.yushu.paradigm.yanji.adapter.CardPagerAdapter;
import com.telteza.yushu.paradigm.yanji.bean.YanjiNews;
import com.telteza.yushu.paradigm.yanji.card.CustomPagerTransformer;
import com.telteza.yushu.paradigm.yanji.card.DragFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class YanjiActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private static final String TAG = "YanjiActivity";
    private Toolbar toolbar;
    private View secondToolbar;
    private ViewPager viewPager;
    private TextView friends;
    private TextView campus;
    private TextView world;
    private ImageView avatar, publish, close;
    private View centre;
    private FragmentStatePagerAdapter adapter;
    /**
     * Replaced with a new list on every scope switch, never cleared. In-flight requests keep a
     * reference to the list they were started for, which is how resDispose recognises a stale
     * response.
     */
    private List<DragFragment> fragments;
    private String ownUniversity;
    private String scopePoint;//范围点  1.全部 2.院校 3.好友
    private TextView[] textArray;
    /**
     * Paging cursor: the newsId of the last item in the most recent accepted response. loadData
     * sends it to fetch the page after it.
     */
    private String lastNewsId;
    /**
     * Index of the last selected page, updated by onPageSelected and read when scrolling settles.
     */
    private int pagePoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yanji);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        //获取自己的大学名字
        ownUniversity = AppConfig.getAccount().getUniversity();
        // Starting scope. It matches the textChange(world) highlight below, so the first loadData
        // call fetches the world feed.
        scopePoint = YanjiType.NewsScope.WORLD;
        //获取ToolBar对象
        toolbar = findViewById(R.id.toolbar);
        secondToolbar = findViewById(R.id.second_toolbar);
        avatar = findViewById(R.id.avatar);
        publish = findViewById(R.id.publish);
        close = findViewById(R.id.close);
        centre = findViewById(R.id.centre);
        friends = findViewById(R.id.friends);
        campus = findViewById(R.id.campus);
        world = findViewById(R.id.world);
        viewPager = findViewById(R.id.view_pager);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Must be built before textChange is called, because textChange iterates over this array.
        textArray = new TextView[]{friends, campus, world};
        textChange(world);
        // Combined with CenterCrop, a 200px corner radius rounds a typical avatar into a circle or
        // pill shape.
        RoundedCorners roundedCorners = new RoundedCorners(200);
        RequestOptions options = new RequestOptions()
                .transforms(new CenterCrop(), roundedCorners)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);
        // Skipping both the disk cache and the memory cache makes Glide fetch the avatar from the
        // server on every launch.
        Glide.with(this).load("http://api.social.example" + AppConfig.getAccount().getAvatar()).apply(options).into(avatar);

        // initViewPager must run before loadData, since loadData captures the current fragments
        // list as its target. An empty newsId requests the first page.
        initViewPager();
        loadData("");

        publish.setOnClickListener(this);
        close.setOnClickListener(this);
        centre.setOnClickListener(this);
        friends.setOnClickListener(this);
        campus.setOnClickListener(this);
        world.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
            case R.id.centre:
                //跳转到个人界面
                Intent intent = new Intent(this, YanjiPersonalActivity.class);
                intent.putExtra("linoNo", AppConfig.getLinoNo());
                startActivity(intent);
                break;
            case R.id.publish:
                startActivity(new Intent(this, YanjiPublishActivity.class));
                break;
            case R.id.friends:
                // Tapping the active scope returns early, so the cards are not rebuilt and no
                // duplicate request is sent.
                if (scopePoint == YanjiType.NewsScope.FRIENDS) {
                    return;
                }
                initViewPager();
                scopePoint = YanjiType.NewsScope.FRIENDS;
                textChange(friends);
                // Selecting campus replaces this label with the university name, so leaving campus
                // restores the default label.
                campus.setText("校园");
                secondToolbar.setVisibility(View.INVISIBLE);
                loadData("");
                break;
            case R.id.campus:
                if (scopePoint == YanjiType.NewsScope.CAMPUS) {
                    return;
                }
                initViewPager();
                scopePoint = YanjiType.NewsScope.CAMPUS;
                textChange(campus);
                // If no university is known, the pager was already reset above but nothing is
                // loaded, so the campus view stays empty.
                if (ownUniversity != null && !ownUniversity.equals("")) {
                    campus.setText(ownUniversity);
                    loadData("");
                }
                secondToolbar.setVisibility(View.INVISIBLE);
                break;
            case R.id.world:
                if (scopePoint == YanjiType.NewsScope.WORLD) {
                    return;
                }
                initViewPager();
                scopePoint = YanjiType.NewsScope.WORLD;
                textChange(world);
                campus.setText("校园");
                // The second toolbar is shown only in the world scope and is hidden by the other
                // two scopes.
                secondToolbar.setVisibility(View.VISIBLE);
                loadData("");
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        pagePoint = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Prefetch trigger. For example, with 10 cards, settling on index 8 loads the page after
        // lastNewsId. With one card, size - 2 is -1, so this never fires.
        if (state == ViewPager.SCROLL_STATE_SETTLING && pagePoint == fragments.size() - 2) {
            loadData(lastNewsId);
        }
    }

    //修改Toolbar上的文字颜色
    private void textChange(TextView textView) {
        // The selected scope label gets a dark red colour at size 25, and the other two get grey
        // at size 20.
        for (int i = 0; i < textArray.length; i++) {
            if (textArray[i] == textView) {
                textArray[i].setTextColor(Color.rgb(128, 20, 44));
                textArray[i].setTextSize(25);
            } else {
                textArray[i].setTextColor(Color.rgb(101, 101, 101));
                textArray[i].setTextSize(20);
            }
        }
    }

    //装载ViewPager和适配器
    private void initViewPager() {
        // A fresh list and adapter discard the previous scope's cards. The old list then no longer
        // equals fragments, so late responses for it are dropped.
        fragments = new ArrayList<DragFragment>();
        //创建CardPagerAdapter对象
        adapter = new CardPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, fragments);
        //创建自定义的viewPager动画
        final CustomPagerTransformer customPagerTransformer = new CustomPagerTransformer(this);
        //设置ViewPager动画
        viewPager.setPageTransformer(false, customPagerTransformer);
        viewPager.setAdapter(adapter);
        // Removing before adding keeps exactly one registration, because this method runs on every
        // scope switch.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * 从网络获取信息到fragments中
     *
     * @param newsId 上一次加载的数据的最后一个id
     */
    private void loadData(String newsId) {
        // Captured now so that the response is checked against the list that was current when the
        // request started.
        final List<DragFragment> target = fragments;
        switch (scopePoint) {
            case YanjiType.NewsScope.WORLD:
                //获取所有的数据
                OkHttpService.asynGet("http://api.social.example/news/all?id=" + newsId, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        resDispose(response, target);
                    }
                });
                break;
            case YanjiType.NewsScope.CAMPUS:
                //学校范围
                JSONObject campusParams = new JSONObject();
                campusParams.put("operator", AppConfig.getLinoNo());
                campusParams.put("token", AppConfig.getToken());
                campusParams.put("newsId", newsId);
                // The university is read from the account again here, not from ownUniversity.
                campusParams.put("university", AppConfig.getAccount().getUniversity());
                OkHttpService.asynPost("http://api.social.example/news/campus", campusParams, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        resDispose(response, target);
                    }
                });
                break;
            case YanjiType.NewsScope.FRIENDS:
                //好友范围
                JSONObject friendsParams = new JSONObject();
                friendsParams.put("operator", AppConfig.getLinoNo());
                friendsParams.put("token", AppConfig.getToken());
                friendsParams.put("newsId", newsId);
                friendsParams.put("linoNo", AppConfig.getLinoNo());
                // Both operator and linoNo carry the current user's lino number.
                OkHttpService.asynPost("http://api.social.example/news/friends", friendsParams, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        resDispose(response, target);
                    }
                });
                break;
        }
    }

    /**
     * Runs on the OkHttp callback thread. Only the fragment creation is posted to the UI thread.
     */
    private void resDispose(Response response, List<DragFragment> target) {
        //对信息进行加载
        try {
            // The response body can be read only once, so it is kept in a string for both logging
            // and parsing.
            String body = response.body().string();
            Log.d(TAG, "resDispose: " + body);
            JSONObject resultJson = JSON.parseObject(body);
            // Status is compared as the string "200". A missing status field throws a
            // NullPointerException, which the catch below swallows.
            if (resultJson.getString("status").equals("200")) {
                final JSONArray jsonArray = JSON.parseArray(resultJson.getString("data"));
                // An empty page or a stale target returns without touching lastNewsId, so a later
                // prefetch repeats the same cursor.
                if (jsonArray.size() > 0 && target == fragments) {
                    // Each element is parsed again as an object just to read its newsId. Only the
                    // last element becomes the new cursor.
                    lastNewsId = JSON.parseObject(jsonArray.getString(jsonArray.size() - 1)).getString("newsId");
                } else {
                    return;
                }
                //加入子布局
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            DragFragment dragFragment = new DragFragment();
                            Bundle bundle = new Bundle();
                            // Each item is converted to a YanjiNews object and passed to its
                            // fragment as a serializable argument under the key "yanjiNews".
                            bundle.putSerializable("yanjiNews", JSON.parseObject(jsonArray.getString(i), YanjiNews.class));
                            dragFragment.setArguments(bundle);
                            target.add(dragFragment);
                        }
                        // Notifying after the whole loop redraws the pager once per page instead
                        // of once per card.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

}
