/*
 * Shows one news card and lets the user open, like and comment on it. The card views are sized
 * from the screen height, filled from a YanjiNews taken from the fragment arguments, and given
 * text, image, video or web content according to the news type. One onClick handles taps on the
 * card, avatar, comment and like icons. Liking flips the likeType field and the shown count at
 * once, then posts the change from a worker thread, while isLikes sets the starting like state
 * from an asynchronous server reply. Comments go through a bottom popup that is built on first use
 * and reused, and DragLayout calls gotoDetail to open the detail screen.
 */
package com.telteza.yushu.paradigm.yanji.card;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.palette.graphics.Palette;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.telteza.yushu.R;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.net.OkHttpService;
import com.telteza.yushu.paradigm.yanji.YanjiDetailActivity;
import com.telteza.yushu.paradigm.yanji.YanjiPersonalActivity;
import com.telteza.yushu.paradigm.yanji.bean.YanjiNews;
import com.telteza.yushu.util.Lunar;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Implements GotoDetailListener so DragLayout can hand it the drag-to-detail event, and
 * OnClickListener as the single handler for the four views wired in onCreateView.
 */
public class DragFragment extends Fragment implements DragLayout.GotoDetailListener,
        View.OnClickListener {

    private static final String TAG = "DragFragment";

    private Activity activity;
    private View mainView;
    private View secondView;
    private View userInfo;
    private TextView textTitle;
    private TextView textContent;
    private ImageView imageView;
    private VideoView videoView;
    private WebView webView;
    /**
     * Set once from the arguments in onCreateView; every request body and outgoing intent reads
     * it.
     */
    private YanjiNews news;

    private ImageView avatar;
    private TextView penName;
    private TextView location;
    private TextView time;

    private ImageView comment;
    private ImageView like;
    private TextView likeName;
    private TextView commentNum;
    private TextView likeNum;

    /**
     * The popup, its inflated view and the slide-in animation are created together on the first
     * showCommentPopup call and kept for later calls.
     */
    private PopupWindow popupWindow;
    private View popupView;
    private TranslateAnimation animation;

    /**
     * Card height in pixels, 75% of the screen height (a 2000 px screen gives 1500); adjustImage
     * uses it to compute the top padding.
     */
    private int mainViewHeight;
    private int mainViewHeightPx;

    /**
     * Like state as shown on screen: 0 not liked, 1 liked; onClick toggles it and the isLikes
     * reply overwrites it.
     */
    private int likeType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_drag, container, false);
        activity = getActivity();
        DragLayout dragLayout = view.findViewById(R.id.drag_layout);
        mainView = view.findViewById(R.id.main_card_view);
        secondView = view.findViewById(R.id.second_card_view);
        userInfo = view.findViewById(R.id.user_info);
        textTitle = view.findViewById(R.id.text_title);
        textContent = view.findViewById(R.id.text_content);
        imageView = view.findViewById(R.id.image_view);
        videoView = view.findViewById(R.id.video_view);
        webView = view.findViewById(R.id.web_view);
        avatar = view.findViewById(R.id.avatar);
        penName = view.findViewById(R.id.pen_name);
        time = view.findViewById(R.id.time);
        location = view.findViewById(R.id.location);
        comment = view.findViewById(R.id.comment);
        like = view.findViewById(R.id.like);
        likeName = view.findViewById(R.id.like_name);
        commentNum = view.findViewById(R.id.comment_num);
        likeNum = view.findViewById(R.id.like_num);

        // Every size below is a fraction of the screen's pixel size, so the layout scales with the
        // device.
        WindowManager windowManager = (WindowManager) activity.
                getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        mainViewHeightPx = displayMetrics.heightPixels;
        mainViewHeight = (int) (displayMetrics.heightPixels * 0.75);

        ViewGroup.LayoutParams mainViewParams = mainView.getLayoutParams();
        mainViewParams.height = (int) (displayMetrics.heightPixels * 0.75);
        mainView.setLayoutParams(mainViewParams);

        ViewGroup.LayoutParams secondViewParams = secondView.getLayoutParams();
        // The second card is 83% of the screen width and 16% of its height, e.g. 1080x2000 gives
        // 896x320.
        secondViewParams.width = (int) (displayMetrics.widthPixels * 0.83);
        secondViewParams.height = (int) (displayMetrics.heightPixels * 0.16);
        secondView.setLayoutParams(secondViewParams);

        // 把ImageView大小设为9:16
        ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
        // The width is the card height times 0.5625 (9/16), so the image box spans the full card
        // height at a 9:16 ratio; a 2000 px screen gives 1500 tall by 843 wide.
        imageParams.width = (int) (displayMetrics.heightPixels * 0.75 * 0.5625);
        imageParams.height = (int) (displayMetrics.heightPixels * 0.75);
        imageView.setLayoutParams(imageParams);

        ViewGroup.LayoutParams userInfoParams = userInfo.getLayoutParams();
        // The user info bar matches the image width and is 11% of the card height, 843x165 on a
        // 2000 px screen; adjustImage pads images by the same 11% so they start below this bar.
        userInfoParams.width = (int) (displayMetrics.heightPixels * 0.75 * 0.5625);
        userInfoParams.height = (int) (displayMetrics.heightPixels * 0.75 * 0.11);
        userInfo.setLayoutParams(userInfoParams);

        Bundle bundle = getArguments();
        // The fragment must be created with arguments holding a serializable YanjiNews under
        // "yanjiNews"; without arguments getArguments returns null and this call throws.
        news = (YanjiNews) bundle.getSerializable("yanjiNews");
        // initData runs before isLikes because both read news, and the like state from the server
        // is applied on top of the filled card.
        initData(news);

        // Until the asynchronous reply arrives, likeType stays 0 and the icon shows the layout's
        // default.
        isLikes();

        mainView.setOnClickListener(this);
        avatar.setOnClickListener(this);
        comment.setOnClickListener(this);
        like.setOnClickListener(this);
        dragLayout.setGotoDetailListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The video view is made visible only for types 3 and 4, so resume and pause affect only
        // video cards.
        if(videoView.getVisibility() == View.VISIBLE) {
            videoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(videoView.getVisibility() == View.VISIBLE) {
            videoView.pause();
        }
    }

    @Override
    public void gotoDetail() {
        // Opened when DragLayout reports a drag to detail; the same news object, including any
        // like state set by isLikes, is passed as an extra.
        Intent intent = new Intent(activity, YanjiDetailActivity.class);
        intent.putExtra("yanjiNews", news);
        startActivity(intent);
    }

    /**
     * Fills counters, author, location, time and avatar, then makes visible only the view for the
     * news type. The counters are shown with toString, so getNewsComments and getNewsLikes must
     * not return null.
     */
    public void initData(final YanjiNews news) {
        commentNum.setText(news.getNewsComments().toString());
        likeNum.setText(news.getNewsLikes().toString());
        penName.setText(news.getPenName());
        // The location label is set only for a non-empty location, otherwise it keeps its layout
        // text.
        if(news.getLocation() != null && !news.getLocation().equals(""))
            location.setText("于 " + news.getLocation() + " 记");
        // The create time string is parsed as a long; a non-numeric value throws
        // NumberFormatException here.
        Lunar lunar = new Lunar(Long.valueOf(news.getCreateTime()));
        time.setText(lunar.toString());
        RoundedCorners roundedCorners = new RoundedCorners(20);
        // Center-crops the avatar and then rounds its corners by 20 px; both caches are off, so
        // the image is fetched again each time.
        RequestOptions ovalCropOptions = new RequestOptions()
                .transforms(new CenterCrop(), roundedCorners)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);
        // The avatar field holds a path that is appended to the server host.
        Glide.with(activity).load("http://api.cardapp.example" + news.getAvatar())
                .apply(ovalCropOptions).into(avatar);
        // Type 1 is text stored as JSON with title and content, 2 is an image, 3 and 4 are videos,
        // 5 is a web page; any other value leaves all content views as they are.
        int newsType = news.getNewsType();
        switch (newsType) {
            case 1:
                JSONObject textJSON = JSON.parseObject(news.getNewsText());
                String title = textJSON.getString("title");
                String content = textJSON.getString("content");
                // The title view appears only for a non-empty title; the content view is shown
                // whatever the content is.
                if(title != null && !title.equals("")) {
                    textTitle.setVisibility(View.VISIBLE);
                    textTitle.setText(title);
                }
                textContent.setVisibility(View.VISIBLE);
                textContent.setText(content);
                break;
            case 2:
                imageView.setVisibility(View.VISIBLE);
                JSONObject imageJSON = JSON.parseObject(news.getNewsMedia());
                // The media JSON keeps the file path under "file1", relative to the server host.
                final String imageURL = "http://api.cardapp.example" + imageJSON.getString("file1");
                // Glide's submit().get() blocks until the bitmap is decoded, so it runs on its own
                // thread; the bitmap is only used to measure shape and pick colors, and
                // adjustImage loads the URL into the view again.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap bitmap = Glide.with(activity).asBitmap().load(imageURL)
                                    .submit().get();
                            adjustImage(bitmap, imageURL);
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            case 3:
            case 4:
                videoView.setVisibility(View.VISIBLE);
                JSONObject mediaJSON = JSON.parseObject(news.getNewsMedia());
                String videoURL = "http://api.cardapp.example" + mediaJSON.getString("file1");
                // Setting the URI prepares the video; playback starts in onResume or when the card
                // is tapped.
                videoView.setVideoURI(Uri.parse(videoURL));
                break;
            case 5:
                webView.setVisibility(View.VISIBLE);
                // For type 5 the media field is a full URL loaded directly, unlike the other
                // types, which append a path to the host.
                webView.loadUrl(news.getNewsMedia());
                // Loading each clicked link in the same view and returning true keeps navigation
                // inside the card's WebView.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                break;
            default:
                break;
        }
    }

    //当ImageView里显示图片时调整到合适大小
    private void adjustImage(final Bitmap bitmap, final String imageURL) {
        // Runs on the UI thread because it changes views. heightRatio equals 9*height/width, so a
        // 1080x1920 image gives 16 and takes the first branch, while 1080x1440 gives 12 and takes
        // the last. The ranges are 15 and up, above 13.36, above 12.48, and the rest.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                double height = bitmap.getHeight();
                double width = bitmap.getWidth();
                double heightRatio = height / (width / 9.0);
                Log.d(TAG, "heightRatio: " + heightRatio);
                if(heightRatio >= 15) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                } else if(heightRatio < 15 && heightRatio > 13.36){
                    // The padding is 11% of the card height, the same as the user info bar, so the
                    // image begins just below it (165 px on a 1500 px card).
                    imageView.setPadding(0, (int)(mainViewHeight * 0.11), 0, 0);
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                } else if(heightRatio > 12.48){
                    imageView.setPadding(0, (int)(mainViewHeight * 0.11), 0, 0);
                    imageView.setScaleType(ImageView.ScaleType.FIT_START);
                    // Palette runs asynchronously and calls back on the main thread; the vibrant
                    // color, or black when none is found, fills the space left beside the image.
                    Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            int color = palette.getVibrantColor(Color.BLACK);
                            imageView.setBackgroundColor(color);
                        }
                    });
                } else {
                    Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            int color = palette.getVibrantColor(Color.BLACK);
                            imageView.setBackgroundColor(color);
                        }
                    });
                }
                // The final load has caching turned off, so the image is fetched again rather than
                // reused from the thread above.
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true);
                Glide.with(activity).load(imageURL).apply(options).into(imageView);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_card_view:
                // On video cards a tap on the card toggles between play and pause; for other types
                // the tap does nothing.
                if(videoView.getVisibility() == View.VISIBLE) {
                    if(videoView.isPlaying()) {
                        videoView.pause();
                    } else {
                        videoView.start();
                    }
                }
                break;
            case R.id.avatar:
                Intent intent = new Intent(activity, YanjiPersonalActivity.class);
                // The author's number, avatar path and pen name go to the personal page as extras.
                intent.putExtra("linoNo", news.getLinoNo());
                intent.putExtra("avatar",news.getAvatar());
                intent.putExtra("penName",news.getPenName());
                startActivity(intent);
                break;
            case R.id.comment:
                showCommentPopup();
                break;
            case R.id.like:
                // The icon, color and count change before the request is sent, and the request's
                // result is not read. The count is parsed from the label text set in initData,
                // e.g. "12" becomes "13".
                if(likeType == 0) {
                    likeType = 1;
                    like.setImageResource(R.mipmap.ic_like_active);
                    likeName.setTextColor(Color.parseColor("#80142c"));
                    likeNum.setText(String.valueOf(Integer.valueOf(likeNum.getText().toString()) + 1));
                    addLikes();
                } else {
                    likeType = 0;
                    like.setImageResource(R.mipmap.ic_like_inactive);
                    likeName.setTextColor(Color.parseColor("#656565"));
                    likeNum.setText(String.valueOf(Integer.valueOf(likeNum.getText().toString()) - 1));
                    cancelLikes();
                }
                break;
        }
    }

    private void showCommentPopup() {
        // Built once per fragment instance; later calls skip straight to showing it.
        if(popupWindow == null) {
            popupView = View.inflate(activity, R.layout.popup_comment, null);
            // Create popup window
            popupWindow =
                    new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            // A non-null background together with setOutsideTouchable lets a touch outside the
            // popup dismiss it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // Set popup window focus so back press dismiss popup window
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);

            // Moves the popup from one full parent height below its place up to its final position
            // over 200 ms, speeding up as it goes.
            animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0,
                    TranslateAnimation.RELATIVE_TO_PARENT, 1,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(200);

            final EditText editText = popupView.findViewById(R.id.input_text);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Both the keyboard's send action and the send text do the same: bump the
                    // shown comment count, post the text as typed, and dismiss. Returning false
                    // leaves the editor's default handling in place.
                    if(actionId == EditorInfo.IME_ACTION_SEND) {
                        commentNum.setText(String.valueOf(Integer.valueOf(commentNum.getText().toString()) + 1));
                        sendComment(editText.getText().toString());
                        popupWindow.dismiss();
                    }
                    return false;
                }
            });
            TextView sendText = popupView.findViewById(R.id.send);
            sendText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    commentNum.setText(String.valueOf(Integer.valueOf(commentNum.getText().toString()) + 1));
                    sendComment(editText.getText().toString());
                    popupWindow.dismiss();
                }
            });
        }
        // Dismissing first means each call ends with one fresh showing and the slide-in animation
        // plays again.
        if(popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // The popup is anchored at the bottom of the host activity's view with id yanji_activity,
        // so the hosting activity must contain that view.
        popupWindow.showAtLocation((View) activity.findViewById(R.id.yanji_activity),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        popupView.startAnimation(animation);
    }

    /**
     * Posts the news id, the user's number as both linoNo and operator, and the token. A reply
     * status of "200" means liked; any other status means not liked. A failed request leaves the
     * state unchanged. The body is parsed on the OkHttp thread and the views are updated on the
     * main thread. setIsLikes also records the state on news, so gotoDetail passes it on.
     */
    private void isLikes() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("newsId", news.getNewsId());
        jsonObject.put("linoNo", AppConfig.getLinoNo());
        jsonObject.put("operator", AppConfig.getLinoNo());
        jsonObject.put("token", AppConfig.getToken());
        OkHttpService.asynPost("http://api.cardapp.example/news/likes/is", jsonObject,
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {}

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String json =  response.body().string();
                        Log.e(TAG, "onResponse: " + json);
                        final JSONObject jsonObject = JSON.parseObject(json);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(jsonObject.getString("status").equals("200")) {
                                    news.setIsLikes(1);
                                    likeType = 1;
                                    like.setImageResource(R.mipmap.ic_like_active);
                                    likeName.setTextColor(Color.parseColor("#80142c"));
                                } else {
                                    news.setIsLikes(0);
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
     * syncPost blocks, so it runs on a new thread. The body matches isLikes, and the response is
     * closed without being read, which frees its connection.
     */
    private void addLikes() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("newsId", news.getNewsId());
                jsonObject.put("linoNo", AppConfig.getLinoNo());
                jsonObject.put("operator", AppConfig.getLinoNo());
                jsonObject.put("token", AppConfig.getToken());
                try {
                    OkHttpService.syncPost("http://api.cardapp.example/news/likes", jsonObject).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Mirror of addLikes for removing a like: same body, its own endpoint, and the response is
     * closed unread.
     */
    private void cancelLikes() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("newsId", news.getNewsId());
                jsonObject.put("linoNo", AppConfig.getLinoNo());
                jsonObject.put("operator", AppConfig.getLinoNo());
                jsonObject.put("token", AppConfig.getToken());
                try {
                    OkHttpService.syncPost("http://api.cardapp.example/news/likes/cancel", jsonObject).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same fields as the like requests plus the comment text under commentContent, posted from a
     * new thread because syncPost blocks.
     */
    private void sendComment(final String content) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("newsId", news.getNewsId());
                jsonObject.put("linoNo", AppConfig.getLinoNo());
                jsonObject.put("commentContent", content);
                jsonObject.put("operator", AppConfig.getLinoNo());
                // Logged before the token is added so it never reaches the log
                Log.e(TAG, "run: " + jsonObject.toJSONString());
                jsonObject.put("token", AppConfig.getToken());
                try {
                    // Logs the response object's string form, not its body.
                    Log.e(TAG, "run: " + OkHttpService.syncPost("http://api.cardapp.example/comment/add", jsonObject).toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
