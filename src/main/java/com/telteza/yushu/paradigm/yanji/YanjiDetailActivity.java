/*
 * Shows one post passed in the launching intent under the "yanjiNews" extra: an image banner or a
 * video built from the post's media JSON, its title and content, author details, like and comment
 * counters, and a comment list. The comment, reply, like, unlike, follow and send-comment requests
 * each run a blocking OkHttpService post on a new thread, while the first like check uses the
 * asynchronous post. Every result that touches views is passed back through runOnUiThread. The
 * like state is held in likeType together with the icon and counter text, and the click handlers
 * change these before the request goes out, so the screen does not wait for the server. Comments
 * load once from onCreate into commentsList, which CommentAdapter renders, and a reply button
 * fetches replies into the matching list entry.
 */
package com.telteza.yushu.paradigm.yanji;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import com.telteza.yushu.database.Follows;
import com.telteza.yushu.net.OkHttpService;
import com.telteza.yushu.paradigm.yanji.adapter.CommentAdapter;
import com.telteza.yushu.paradigm.yanji.bean.YanjiComments;
import com.telteza.yushu.paradigm.yanji.bean.YanjiNews;
import com.telteza.yushu.util.Lunar;
import com.telteza.yushu.util.TimeUtil;

import it.chengdazhi.decentbanner.DecentBanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.litepal.LitePal;

/**
 * Acts as its own listener for row clicks, for the adapter's reply button and for the avatar,
 * follow, like and comment-field clicks, so onClick dispatches on the view id.
 */
public class YanjiDetailActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener, CommentAdapter.OnAnswerClickListener, View.OnClickListener {

    private static final String TAG = "YanjiDetailActivity";

    /**
     * Post shown by this screen; read once from the intent and also written by isLikes when the
     * server answers.
     */
    private YanjiNews news;
    private Toolbar toolbar;
    private ScrollView scrollView;
    private View occupancy;
    private DecentBanner decentBanner;
    private VideoView videoView;
    private TextView textTitle, textContent;
    private ImageView avatar;
    private TextView penName, time, location, follow, likeName, likeNum, commentNum;
    private TextView editComment;
    private ImageView like, comment;
    private ListView listView;
    /**
     * Top-level comments read by the adapter; only modified on the UI thread, and getComment
     * appends to it rather than replacing it, so existing positions stay valid.
     */
    private List<YanjiComments> commentsList = new ArrayList<>();
    private CommentAdapter adapter;
    /**
     * commentId of the last element in the latest non-empty page from getComment, written from
     * that method's background thread.
     */
    private String lastCommentId;
    private View bottomBar;

    // 是否点赞
    private int likeType = 0;

    // 评论弹出框
    private TranslateAnimation animation;
    /**
     * The popup view, window and slide animation are created together on the first
     * showCommentPopup call and reused after that.
     */
    private View popupView;
    private PopupWindow popupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yanji_detail);

        // Without the serialized post there is nothing to show, so the activity finishes before
        // any view is looked up.
        news = (YanjiNews) getIntent().getSerializableExtra("yanjiNews");
        if (news == null) {
            finish();
            return;
        }

        // 设置样式
        Window window = getWindow();
        // Lets content draw behind the status bar while keeping insets stable; on API 21 and later
        // the bar itself is made transparent so the media at the top shows through.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // 计算高度
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);
        // Media height uses a 3:4 width-to-height ratio of the full physical width, e.g. a 1080 px
        // wide display gives 1080 / 0.75 = 1440 px; getRealMetrics measures the whole display
        // including system bars.
        int height = (int) (metrics.widthPixels / 0.75);

        // 初始化
        toolbar = findViewById(R.id.toolbar);
        scrollView = findViewById(R.id.scroll_view);
        occupancy = findViewById(R.id.occupancy);
        decentBanner = findViewById(R.id.decent_banner);
        videoView = findViewById(R.id.video_view);
        textTitle = findViewById(R.id.text_title);
        textContent = findViewById(R.id.text_content);
        avatar = findViewById(R.id.avatar);
        penName = findViewById(R.id.pen_name);
        time = findViewById(R.id.time);
        location = findViewById(R.id.location);
        follow = findViewById(R.id.follow);
        listView = findViewById(R.id.list_view);
        like = findViewById(R.id.like);
        likeName = findViewById(R.id.like_name);
        likeNum = findViewById(R.id.like_num);
        editComment = findViewById(R.id.edit_comment);
        comment = findViewById(R.id.comment);
        commentNum = findViewById(R.id.comment_num);
        bottomBar = findViewById(R.id.bottom_bar);

        // An empty title leaves the toolbar with just the up arrow, which onOptionsItemSelected
        // handles.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Gives the placeholder view the same computed height as the banner and its image pages.
        ViewGroup.LayoutParams occupancyLp = occupancy.getLayoutParams();
        occupancyLp.height = height;
        occupancy.setLayoutParams(occupancyLp);

        // 是否显示关注
        if (!news.getLinoNo().equals(AppConfig.getLinoNo())
                && LitePal.where("holder=? and linoNo=?",
                    AppConfig.getLinoNo(), news.getLinoNo()).count(Follows.class) != 1) {
            // The follow button is made visible only when the author is someone else and the local
            // Follows table does not hold exactly one row for this holder and author pair.
            follow.setVisibility(View.VISIBLE);
        }

        // A like flag of 1 carried by the post is used directly; any other value, null included,
        // asks the server through isLikes, which sets the icon when it answers.
        if (news.getIsLikes() != null && news.getIsLikes() == 1) {
            likeType = 1;
            like.setImageResource(R.mipmap.ic_like_active);
            likeName.setTextColor(Color.parseColor("#80142c"));
        } else {
            isLikes();
        }

        // Counters are plain integer text; the like and comment handlers later parse this text
        // back and move it by one.
        likeNum.setText(String.valueOf(news.getNewsLikes()));
        commentNum.setText(String.valueOf(news.getNewsComments()));

        // 动态 2，4
        if (news.getNewsType() == 2) {
            // Image posts: newsMedia is JSON with a "size" count and keys "file1" to "fileN",
            // whose paths are appended to the API host.
            decentBanner.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = decentBanner.getLayoutParams();
            layoutParams.height = height;
            decentBanner.setLayoutParams(layoutParams);

            JSONObject jsonObject = JSON.parseObject(news.getNewsMedia());
            Integer size = jsonObject.getInteger("size");
            List<View> viewList = new ArrayList<>();
            List<String> tips = new ArrayList<>();
            // One or two images are repeated so the banner gets more pages: size 1 gives 3 pages,
            // size 2 gives 2 + 2 = 4, size 3 gives 3, size 5 gives 5.
            for (int i = 0; i < size; i++) {

                // 一张图重复3次，两张图重复2次，其余1次
                int repeat;
                switch (size) {
                    case 1:
                        repeat = 3;
                        break;
                    case 2:
                        repeat = 2;
                        break;
                    default:
                        repeat = 1;
                }

                while (repeat != 0) {
                    // A fresh page view is inflated for every repeat, so repeats of one image load
                    // into separate ImageViews.
                    View child = getLayoutInflater().inflate(R.layout.item_yanji_detail, null);
                    ImageView imageView = child.findViewById(R.id.image_view);

                    ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                    lp.height = height;
                    imageView.setLayoutParams(lp);

                    Log.e(TAG, "onCreate: " + jsonObject.getString("file" + (i + 1)));
                    // The key is "file" plus the one-based index, so every repeat of image i loads
                    // the same path.
                    Glide.with(this).load("http://api.sample-host.example" + jsonObject.getString("file" + (i + 1))).into(imageView);

                    viewList.add(child);
                    repeat--;
                }

                // One tip per source image, not per page, chosen by index; indices 0 to 8 each get
                // a fixed character, and higher indices add no tip.
                switch (i) {
                    case 0:
                        tips.add("甲");
                        break;
                    case 1:
                        tips.add("乙");
                        break;
                    case 2:
                        tips.add("丙");
                        break;
                    case 3:
                        tips.add("丁");
                        break;
                    case 4:
                        tips.add("戊");
                        break;
                    case 5:
                        tips.add("己");
                        break;
                    case 6:
                        tips.add("庚");
                        break;
                    case 7:
                        tips.add("辛");
                        break;
                    case 8:
                        tips.add("壬");
                        break;
                }
            }
            decentBanner.start(viewList, tips, 3600, 500);
        } else if (news.getNewsType() == 4) {
            // Video posts: only "file1" of the media JSON is used, playback starts in onPostResume
            // rather than here, and the bottom bar gets a transparent background.
            videoView.setVisibility(View.VISIBLE);

            JSONObject jsonObject = JSON.parseObject(news.getNewsMedia());
            videoView.setVideoURI(Uri.parse("http://api.sample-host.example" + jsonObject.getString("file1")));

            bottomBar.setBackgroundColor(Color.TRANSPARENT);
        }

        // 显示文本
        if (news.getNewsText() != null && !news.getNewsText().equals("")) {
            // newsText is itself JSON with "title" and "content"; each view is made visible only
            // for a non-empty value, so a post with neither shows no text.
            JSONObject textObject = JSON.parseObject(news.getNewsText());
            String title = textObject.getString("title");
            String content = textObject.getString("content");
            if (title != null && !title.equals("")) {
                textTitle.setVisibility(View.VISIBLE);
                textTitle.setText(title);
            }
            if (content != null && !content.equals("")) {
                textContent.setVisibility(View.VISIBLE);
                textContent.setText(content);
            }
        }

        // The avatar is center-cropped, then rounded with a 25 px radius; disk and memory caches
        // are both skipped, so it is fetched again each time the screen opens.
        RoundedCorners roundedCorners = new RoundedCorners(25);
        RequestOptions requestOptions = new RequestOptions().transforms(new CenterCrop(), roundedCorners)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);

        Glide.with(this)
                .load("http://api.sample-host.example" + news.getAvatar())
                .apply(requestOptions)
                .into(avatar);
        penName.setText(news.getPenName());
        time.setText(TimeUtil.LongFormatTime(news.getCreateTime()));

        // Lunar is built from the numeric createTime, and the location line joins its text with
        // the post's location.
        Lunar lunar = new Lunar(Long.valueOf(news.getCreateTime()));
        location.setText(lunar.toString() + " 于" + news.getLocation() + "记");

        // The adapter receives this activity as its reply-click listener, which leads to
        // onAnswerClick; the first and only getComment call passes an empty commentId.
        adapter = new CommentAdapter(this, R.layout.item_yanji_comment, commentsList, this);
        listView.setAdapter(adapter);
        // 获取评论
        getComment(news.getNewsId(), "");

        // Listeners are attached last, once every view they touch has been set up.
        listView.setOnItemClickListener(this);
        avatar.setOnClickListener(this);
        follow.setOnClickListener(this);
        like.setOnClickListener(this);
        editComment.setOnClickListener(this);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Only video posts make the VideoView visible, so image posts skip playback control here
        // and in onPause.
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing keeps the playback position, and the start call in onPostResume continues from
        // it when the screen returns.
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.pause();
        }
    }

    /**
     * 设置触控返回键事件
     * @param item 按钮
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar's up arrow closes the screen, yet every item is reported as handled by
        // returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
        }

        return true;
    }

    /**
     * 获取评论
     * @param newsId
     * @param commentId
     */
    private void getComment(final String newsId, final String commentId) {

        // The blocking post and all JSON parsing run on this new thread; only the list change and
        // the scroll run on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("operator", AppConfig.getLinoNo());
                jsonObject.put("token", AppConfig.getToken());
                jsonObject.put("newsId", newsId);
                jsonObject.put("commentId", commentId);

                try {
                    Response response = OkHttpService.syncPost("http://api.sample-host.example/comment/get", jsonObject);
                    String out = response.body().string();
                    Log.d(TAG, "run: " + out);

                    JSONObject outObject = JSON.parseObject(out);
                    String status = outObject.getString("status");

                    // Any status other than "200" leaves the list unchanged, as does an
                    // IOException, which is only printed.
                    if (status.equals("200")) {
                        JSONArray dataArray = JSON.parseArray(outObject.getString("data"));

                        // An empty page returns early, so lastCommentId keeps its previous value.
                        if (dataArray.size() <= 0) {
                            return;
                        }

                        // The last element's commentId is read first, then the loop parses every
                        // element again, that one included.
                        JSONObject dataObject = JSON.parseObject(dataArray.getString(dataArray.size() - 1));
                        lastCommentId = dataObject.getString("commentId");
                        final List<YanjiComments> loaded = new ArrayList<>();

                        for (int i = 0; i < dataArray.size(); i++) {
                            dataObject = JSON.parseObject(dataArray.get(i).toString());

                            YanjiComments comments = new YanjiComments();
                            comments.setNewsId(dataObject.getString("newsId"));
                            comments.setCommentId(dataObject.getString("commentId"));
                            String answerId = dataObject.getString("answerId");

                            // A missing or empty answerId is stored as "-1", and getCommentAnswer
                            // later sends that value unchanged when this comment's replies are
                            // requested.
                            if (answerId != null && !answerId.equals("")) {
                                comments.setAnswerId(answerId);
                            } else {
                                comments.setAnswerId("-1");
                            }

                            comments.setLinoNo(dataObject.getString("linoNo"));
                            comments.setAvatar(dataObject.getString("avatar"));
                            comments.setPenName(dataObject.getString("penName"));
                            comments.setAnswerNum(dataObject.getInteger("answerNum"));
                            comments.setCommentContent(dataObject.getString("commentContent"));
                            comments.setCreateTime(dataObject.getString("createTime"));

                            loaded.add(comments);
                        }
                        // Parsed comments are gathered in a local list first so commentsList is
                        // only touched on the UI thread; the page is appended, then the scroll
                        // view jumps back to the top.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                commentsList.addAll(loaded);
                                adapter.notifyDataSetChanged();
                                // 滚动到顶部
                                scrollView.fullScroll(ScrollView.FOCUS_UP);
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Row taps are accepted but do nothing; replies are reached through the adapter's button
     * instead.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

    @Override
    public void onAnswerClick(View view) {
        // The reply button's tag must hold the row position as an Integer; the cast unboxes it and
        // fails on any other tag.
        int position = (int) view.getTag();
        YanjiComments comments = commentsList.get(position);
        // The comment's own answerId, "-1" when the server sent none, goes along with its
        // commentId.
        getCommentAnswer(comments.getCommentId(), comments.getAnswerId(), position);
    }

    /**
     * 获取评论回复
     * @param commentId
     * @param answerId
     * @param position
     */
    private void getCommentAnswer(final String commentId, final String answerId,
                                  final int position) {
        // Same blocking-post pattern as getComment, but the replies replace the comment's answer
        // list instead of being appended.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("operator", AppConfig.getLinoNo());
                jsonObject.put("token", AppConfig.getToken());
                jsonObject.put("commentId", commentId);
                jsonObject.put("answerId", answerId);
                Log.d(TAG, "run: commentId=" + commentId + ", answerId=" + answerId);

                try {
                    Response response = OkHttpService.syncPost("http://api.sample-host.example/answer/get", jsonObject);
                    String out = response.body().string();
                    Log.d(TAG, "run: " + out);

                    JSONObject outObject = JSON.parseObject(out);
                    String status = outObject.getString("status");

                    if (status.equals("200")) {
                        JSONArray dataArray = JSON.parseArray(outObject.getString("data"));

                        // Each reply reuses YanjiComments with answerContent in place of
                        // commentContent; newsId and answerNum are left unset.
                        List<YanjiComments> answerList = new ArrayList<>();

                        for (int i = 0; i < dataArray.size(); i++) {
                            JSONObject dataObject = JSON.parseObject(dataArray.get(i).toString());

                            YanjiComments comments = new YanjiComments();
                            comments.setCommentId(dataObject.getString("commentId"));
                            comments.setAnswerId(dataObject.getString("answerId"));

                            comments.setLinoNo(dataObject.getString("linoNo"));
                            comments.setAvatar(dataObject.getString("avatar"));
                            comments.setPenName(dataObject.getString("penName"));
                            comments.setAnswerContent(dataObject.getString("answerContent"));
                            comments.setCreateTime(dataObject.getString("createTime"));

                            answerList.add(comments);
                        }

                        // The row is looked up again by position on the UI thread; this holds
                        // because commentsList only grows by appending, so the position still
                        // names the same comment.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                YanjiComments comments = commentsList.get(position);
                                comments.setAnswersList(answerList);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 判断是否赞过
     */
    private void isLikes() {
        // This check uses the asynchronous post, so no extra thread is made; a failed call is
        // ignored and the icon stays as onCreate left it.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("newsId", news.getNewsId());
        jsonObject.put("linoNo", AppConfig.getLinoNo());
        jsonObject.put("operator", AppConfig.getLinoNo());
        jsonObject.put("token", AppConfig.getToken());

        OkHttpService.asynPost("http://api.sample-host.example/news/likes/is", jsonObject, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String answer = response.body().string();
                Log.e(TAG, "onResponse: " + answer);
                final JSONObject jsonObject = JSON.parseObject(answer);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Status "200" is read as already liked; any other status resets likeType
                        // to 0 and shows the inactive icon with the grey label.
                        if (jsonObject.getString("status").equals("200")) {
                            news.setIsLikes(1);
                            likeType = 1;
                            like.setImageResource(R.mipmap.ic_like_active);
                            likeName.setTextColor(Color.parseColor("#80142c"));
                        } else {
                            news.setIsDislikes(0);
                            likeType = 0;
                            like.setImageResource(R.mipmap.ic_like_inactive);
                            likeName.setTextColor(Color.parseColor("#656565"));
                        }
                    }
                });
            }
        });
    }

    /**
     * 添加赞过
     */
    private void addLikes() {
        // The response is closed unread and failures are only printed, so the icon and counter
        // already changed by onClick are never rolled back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("newsId", news.getNewsId());
                jsonObject.put("linoNo", AppConfig.getLinoNo());
                jsonObject.put("operator", AppConfig.getLinoNo());
                jsonObject.put("token", AppConfig.getToken());

                try {
                    OkHttpService.syncPost("http://api.sample-host.example/news/likes", jsonObject).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 取消赞过
     */
    private void cancelLikes() {
        // Mirrors addLikes against the cancel endpoint, with the same body fields and the same
        // unread, closed response.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("newsId", news.getNewsId());
                jsonObject.put("linoNo", AppConfig.getLinoNo());
                jsonObject.put("operator", AppConfig.getLinoNo());
                jsonObject.put("token", AppConfig.getToken());

                try {
                    OkHttpService.syncPost("http://api.sample-host.example/news/likes/cancel", jsonObject).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 发表评论
     * @param comment
     */
    private void sendComment(final String comment) {
        // The text is sent as typed, empty or not; the new comment is not inserted into
        // commentsList, and only the counter raised by the caller changes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("newsId", news.getNewsId());
                jsonObject.put("linoNo", AppConfig.getLinoNo());
                jsonObject.put("commentContent", comment);
                jsonObject.put("operator", AppConfig.getLinoNo());
                jsonObject.put("token", AppConfig.getToken());

                try {
                    OkHttpService.syncPost("http://api.sample-host.example/comment/add", jsonObject).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 编辑评论
     */
    private void showCommentPopup() {
        // Built on first use and kept, so the listeners below are attached once and the typed text
        // stays in the field between openings.
        if (popupWindow == null) {
            popupView = View.inflate(this, R.layout.popup_comment, null);
            popupWindow = new PopupWindow(popupView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // 弹出键盘时改变大小
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // 设置了setSoftInputMode，需要设置setInputMethodMode属性
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            // A background drawable together with focusable and outside-touchable lets a tap
            // outside the popup or the back key dismiss it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setFocusable(true);// 点击空白区域收起
            popupWindow.setOutsideTouchable(true); // 是否允许在外点击消失

            // 动画
            animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f,
                    Animation.RELATIVE_TO_PARENT, 0f);

            // The translation starts one full parent height below the resting place and ends at
            // it, so the popup slides up from the bottom edge in 200 ms, speeding up as it goes.
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(200);

            // The keyboard's send action and the send button take the same three steps: raise the
            // comment counter by one, post the text, and close the popup.
            final EditText editText = popupView.findViewById(R.id.input_text);

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        // The counter text is parsed back to an int, so "7" becomes "8"; returning
                        // false below lets the editor go on with its default handling.
                        commentNum.setText(String.valueOf(Integer.valueOf(commentNum.getText().toString()) + 1));
                        sendComment(editText.getText().toString());
                        popupWindow.dismiss();
                    }
                    return false;
                }
            });

            TextView send = popupView.findViewById(R.id.send);
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentNum.setText(String.valueOf(Integer.valueOf(commentNum.getText().toString()) + 1));
                    sendComment(editText.getText().toString());
                    popupWindow.dismiss();
                }
            });
        }
        // 弹出框已显示则先关闭
        if (popupWindow.isShowing()) {
            // Closing a popup that is still showing makes the call below show it afresh, and the
            // slide-in animation plays again.
            popupWindow.dismiss();
        }
        // Anchored to the activity's root layout at bottom center, after which the content view
        // plays the slide-in.
        popupWindow.showAtLocation((View) findViewById(R.id.detail_activity), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        popupView.startAnimation(animation);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.avatar:
                // Opens the author's personal page with the author's id, avatar path and pen name
                // as extras.
                intent = new Intent(this, YanjiPersonalActivity.class);
                intent.putExtra("linoNo", news.getLinoNo());
                intent.putExtra("avatar", news.getAvatar());
                intent.putExtra("penName", news.getPenName());
                startActivity(intent);
                break;
            case R.id.follow:
                // Following is optimistic: the request runs in the background while the button
                // hides at once and a local Follows row is saved, the same row onCreate counts to
                // decide whether to show the button next time.
                followUser(); // 关注
                follow.setVisibility(View.GONE);
                Follows follows = new Follows();
                follows.setHolder(AppConfig.getLinoNo());
                follows.setLinoNo(news.getLinoNo());
                follows.setPenName(news.getPenName());
                follows.setAvatar(news.getAvatar());
                follows.save();
                break;
            case R.id.like:
                // The toggle is chosen by likeType, not by the icon; the counter text moves by one
                // each way, e.g. "12" to "13" on like and back to "12" on unlike, before the
                // matching request starts.
                if (likeType == 0) { // 未点赞
                    likeType = 1;
                    like.setImageResource(R.mipmap.ic_like_active);
                    likeName.setTextColor(Color.parseColor("#80142c"));
                    likeNum.setText(String.valueOf(Integer.valueOf(likeNum.getText().toString()) + 1));
                    addLikes();
                } else { //     已经点赞
                    likeType = 0;
                    like.setImageResource(R.mipmap.ic_like_inactive);
                    likeName.setTextColor(Color.parseColor("#656565"));
                    likeNum.setText(String.valueOf(Integer.valueOf(likeNum.getText().toString()) - 1));
                    cancelLikes();
                }
                break;
            case R.id.edit_comment:
                showCommentPopup();
                break;
            default:
        }
    }

    /**
     * 关注用户
     */
    private void followUser() {
        // Sends the current user as follower and the author as followedNo; the response is closed
        // unread and errors are only printed, so the hidden button and the saved row stay as they
        // are.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("linoNo", AppConfig.getLinoNo());
                jsonObject.put("followedNo", news.getLinoNo());
                jsonObject.put("operator", AppConfig.getLinoNo());
                jsonObject.put("token", AppConfig.getToken());

                try {
                    OkHttpService.syncPost("http://api.sample-host.example/follow/follow", jsonObject).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
