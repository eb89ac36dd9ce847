/*
 * Composes and uploads a post: a title and text, up to nine images or one video picked through
 * Matisse, an optional place from LocationActivity, and a required visibility scope chosen in a
 * bottom popup. imagePaths backs the GridView and, in image mode, ends with a "default"
 * placeholder whose cell opens the picker; loadAdapter replaces the list from picker results and
 * sets newsType. publishNews checks scope and content, drops the placeholder, builds a multipart
 * form and posts it on a background thread, closing the screen when the server answers "200".
 * lightOff and lightOn dim and restore the window while the scope popup is open.
 */
package com.telteza.yushu.paradigm.yanji;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telteza.yushu.R;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.constant.YanjiType;
import com.telteza.yushu.net.OkHttpService;
import com.telteza.yushu.paradigm.yanji.adapter.GridAdapter;
import com.telteza.yushu.service.LocationActivity;
import com.telteza.yushu.util.Glide4Engine;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class YanjiPublishActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView cancel, penName, publish, locationName, newsScope;
    private EditText editText, editTitle;
    private View location, scope;
    private GridView gridView;
    private PopupWindow popupWindow;
    private TranslateAnimation animation;
    private View popupView;
    private Toolbar toolbar;
    private GridAdapter gridAdapter;
    /**
     * Paths of picked media; the entry "default" is the add-cell placeholder, not a file.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * newsType is "2" for images and "4" for a single video (set by loadAdapter), and null until
     * the picker returns. newsScopeCode is set only by the popup options and is what gets sent,
     * while newsScope's text is only shown.
     */
    private String newsType, newsScopeCode;
    private static final String TAG = "YanjiPublishActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yanji_publish);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        locationName = findViewById(R.id.location_name);
        toolbar = findViewById(R.id.toolbar);
        penName = findViewById(R.id.pen_name);
        cancel = findViewById(R.id.cancel);
        publish = findViewById(R.id.publish);
        editText = findViewById(R.id.edit_text);
        editTitle = findViewById(R.id.edit_title);
        penName.setText(AppConfig.getAccount().getPenName());
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        location = findViewById(R.id.location);
        scope = findViewById(R.id.scope);
        newsScope = findViewById(R.id.news_scope);

        cancel.setOnClickListener(this);
        publish.setOnClickListener(this);
        location.setOnClickListener(this);
        scope.setOnClickListener(this);

        gridView = findViewById(R.id.grid_view);
        // Starts with just the placeholder, so the grid shows one add cell.
        imagePaths.add("default");
        gridAdapter = new GridAdapter(YanjiPublishActivity.this, imagePaths);
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getItemAtPosition(position);
                // Only the placeholder cell reacts; taps on picked media do nothing.
                if ("default".equals(item)) {
                    //判断是否安卓6.0
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // 实现设备权限的申请
                        int i = 100;
                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        for (String str : permissions) {
                            if (YanjiPublishActivity.this.checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                                // 进行必要的权限申请
                                YanjiPublishActivity.this.requestPermissions(permissions, ++i);
                                return;
                            }
                        }
                        // Allows up to 9 images or 1 video; the picked paths come back through
                        // onActivityResult with RESULT_OK.
                        Matisse.from(YanjiPublishActivity.this)
                                .choose(MimeType.ofAll())
                                .countable(true)
                                .maxSelectablePerMediaType(9, 1)
                                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                                .thumbnailScale(0.85f)
                                .theme(R.style.Matisse_Dracula)
                                .imageEngine(new Glide4Engine())
                                .forResult(0);
                    }
                }
            }
        });

    }

    /**
     * Picker results replace the whole list, placeholder included.
     */
    private void loadAdapter(List<String> list) {
        if (imagePaths != null && imagePaths.size() > 0) {
            imagePaths.clear();
        }
        imagePaths.addAll(list);
        if (list.size() == 1) {
            String videoOrImageName = list.get(0);
            // Takes the text after the last dot as the extension, e.g. "clip.mp4" gives "mp4",
            // which is then looked for in the string form of Matisse's video type set.
            String suffix = videoOrImageName.substring(videoOrImageName.lastIndexOf(".") + 1);
            // A lone video sets type "4" and gets no placeholder, so nothing more can be added.
            // One image, or any selection of two or more, sets "2" and re-appends the placeholder;
            // e.g. three photos give a list of four.
            if (MimeType.ofVideo().toString().contains(suffix)) {
                newsType = "4";
            } else {
                newsType = "2";
                imagePaths.add("default");
            }
        } else {
            newsType = "2";
            imagePaths.add("default");
        }
        // A new adapter is built instead of notifying the old one.
        gridAdapter = new GridAdapter(YanjiPublishActivity.this, imagePaths);
        gridView.setAdapter(gridAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.publish:
                publishNews();
                break;
            case R.id.location:
                // Only coarse location decides whether LocationActivity opens; otherwise all three
                // permissions are requested and the user must tap again. Request code 555 is what
                // onActivityResult checks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED)
                        startActivityForResult(new Intent(YanjiPublishActivity.this, LocationActivity.class), 555);
                    else
                        requestPermissions(permissions, 0);
                } else startActivityForResult(new Intent(YanjiPublishActivity.this, LocationActivity.class), 555);
                break;
            case R.id.scope:
                // Opens the scope popup and dims the window behind it; dismissing restores it
                // through lightOn.
                selectScope();
                lightOff();
                break;
            default:
                break;
        }
    }

    private void publishNews() {
        // A post needs a scope, so an empty scope label reopens the popup and nothing is sent.
        if(newsScope.getText().toString().equals("")) {
            selectScope();
            lightOff();
            return;
        }
        if (editText.getText().toString().equals("") && editTitle.getText().toString().equals("")) {
            // With no title or text, media must be present. imagePaths ["default"] holds only the
            // placeholder, so its size equals 1 and the toast is shown; a lone video ["a.mp4"] has
            // no placeholder, 1 ≠ 0, and the post goes on.
            if (imagePaths == null || imagePaths.size() == (imagePaths.contains("default") ? 1 : 0)) {
                Toast.makeText(YanjiPublishActivity.this, "说点什么再走吧！", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        final MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("operator", AppConfig.getLinoNo());
        builder.addFormDataPart("token", AppConfig.getToken());
        builder.addFormDataPart("linoNo", AppConfig.getLinoNo());
        builder.addFormDataPart("newsScope", newsScopeCode);
        // Location is sent only when one was chosen; the label is cleared when the user declines
        // it.
        if (!locationName.getText().toString().equals(""))
            builder.addFormDataPart("location", locationName.getText().toString());

        // newsText is a JSON object holding only the non-empty fields among title and content.
        if (!editText.getText().toString().equals("") || !editTitle.getText().toString().equals("")) {
            JSONObject textObject = new JSONObject();
            if (!editTitle.getText().toString().equals(""))
                textObject.put("title", editTitle.getText().toString());
            if (!editText.getText().toString().equals(""))
                textObject.put("content", editText.getText().toString());
            builder.addFormDataPart("newsText", textObject.toJSONString());
        }
        if (newsType == null || !newsType.equals("4")) {
            // 去掉末尾的添加占位项
            if (!imagePaths.isEmpty() && "default".equals(imagePaths.get(imagePaths.size() - 1))) {
                imagePaths.remove(imagePaths.size() - 1);
            }
        }
        // Each remaining path becomes a "files" part named after the file; with nothing left, e.g.
        // a text-only post whose list held just the placeholder, the type sent is "1".
        if (imagePaths != null && imagePaths.size() > 0) {
            builder.addFormDataPart("newsType", newsType);
            for (int i = 0; i < imagePaths.size(); i++) {
                File file = new File(imagePaths.get(i));
                builder.addFormDataPart("files", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }
        } else {
            builder.addFormDataPart("newsType", "1");
        }

        // The synchronous post runs off the main thread; only a status of "200" closes the screen,
        // and any other reply is just logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response response = null;
                try {
                    response = OkHttpService.syncPost("http://api.social.example/news/publish", builder.build());
                    String resultJson = response.body().string();
                    Log.d(TAG, "run: " + resultJson);
                    if (JSON.parseObject(resultJson).getString("status").equals("200")) {
                        finish();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch is on resultCode: RESULT_OK is treated as the picker's result whatever the
        // request code, and 666 counts only when it answers the location request 555.
        switch (resultCode) {
            case RESULT_OK:
                loadAdapter(Matisse.obtainPathResult(data));
                break;
            case 666:
                if (requestCode == 555) {
                    String location = data.getStringExtra("location");
                    // A null place, or the "不显示位置" choice, clears the label so no location is
                    // sent.
                    if (location == null || location.equals("不显示位置"))
                        locationName.setText("");
                    else locationName.setText(location);
                }
                break;
        }
    }

    private void selectScope() {
        // The popup is built once and reused; popupView and animation stay set for later calls.
        if (popupWindow == null) {
            popupView = View.inflate(this, R.layout.popup_news_scope, null);
            //第一个参数需要一个view（contentView），代表内容，宽和高
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    lightOn();
                }
            });
            // A background drawable together with focusable and outside-touchable lets a tap
            // outside close the popup, which fires onDismiss and so lightOn.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);

            //弹出动画
            //TranslateAnimation.ABSOLUTE 为0
            animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0,
                    TranslateAnimation.RELATIVE_TO_PARENT, 1, TranslateAnimation.RELATIVE_TO_PARENT, 0);

            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(200);

            //选择范围
            View world = popupView.findViewById(R.id.world);
            world.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    newsScope.setText("世界");
                    newsScopeCode = YanjiType.NewsScope.WORLD;
                    popupWindow.dismiss();
                    lightOn();
                }
            });

            View campus = popupView.findViewById(R.id.campus);
            campus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    newsScope.setText("校园");
                    newsScopeCode = YanjiType.NewsScope.CAMPUS;
                    popupWindow.dismiss();
                    lightOn();
                }
            });
            View friends = popupView.findViewById(R.id.friends);
            friends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    newsScope.setText("小圈");
                    newsScopeCode = YanjiType.NewsScope.FRIENDS;
                    popupWindow.dismiss();
                    lightOn();
                }
            });
            View hide = popupView.findViewById(R.id.hide);
            hide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    newsScope.setText("私密");
                    newsScopeCode = YanjiType.NewsScope.HIDE;
                    popupWindow.dismiss();
                    lightOn();
                }
            });
        }
        // An open popup is closed before being shown again, so showAtLocation is not called on a
        // window already showing.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            lightOn();
        }
        //设置好参数之后再show
        popupWindow.showAtLocation((View) findViewById(R.id.publish_activity), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        //开启弹出动画
        popupView.startAnimation(animation);
    }

    //设置屏幕透明度
    private void lightOff() {
        // Window alpha 0.3 darkens the screen behind the popup.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.3f;
        getWindow().setAttributes(lp);
    }

    //设置屏幕透明度
    private void lightOn() {
        // Alpha 1 restores full opacity; it is called both from the option handlers and from
        // onDismiss.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
    }

}
