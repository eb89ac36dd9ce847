/*
 * Shows the signed-in account's profile and lets the user change it. onStart fills the text rows
 * from AppConfig.getAccount and calls showAvatar, so the screen refreshes each time it becomes
 * visible, including on return from AccountReviseActivity. Each tapped row opens that activity
 * with its own revise_type code. Tapping the avatar row checks storage permission and opens the
 * Matisse picker with request code 0; if permission is missing, request 101 is raised and
 * onRequestPermissionsResult opens the picker on grant. onActivityResult uploads the chosen image,
 * stores the returned avatar path in the LitePal Account row, then reloads the avatar on the UI
 * thread.
 */
package com.telteza.yushu;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.Account;
import com.telteza.yushu.net.OkHttpService;
import com.telteza.yushu.util.Glide4Engine;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.litepal.LitePal;

public class AccountInfoActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "AccountInfoActivity";
    private Toolbar toolbar;
    private ImageView headAvatar;
    private TextView linoNo, phone, fullName, penName, university, college, gender;
    private RelativeLayout updateAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);

        //状态栏浅色模式（深色图标）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The light-status-bar flag exists only from API 23, hence the version check; older
            // devices keep the default status bar.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        //初始化控件
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("账号资料");
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // before; the up arrow it enables is handled in onOptionsItemSelected.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        headAvatar = findViewById(R.id.head_avatar);
        linoNo = findViewById(R.id.lino_no);
        phone = findViewById(R.id.phone);
        fullName = findViewById(R.id.full_name);
        penName = findViewById(R.id.pen_name);
        university = findViewById(R.id.university);
        college = findViewById(R.id.college);
        gender = findViewById(R.id.gender);
        updateAvatar = findViewById(R.id.update_avatar);

        //绑定监听器
        phone.setOnClickListener(this);
        fullName.setOnClickListener(this);
        penName.setOnClickListener(this);
        university.setOnClickListener(this);
        college.setOnClickListener(this);
        gender.setOnClickListener(this);
        updateAvatar.setOnClickListener(this);
    }

    /**
     * Runs on every return to the foreground, so edits saved elsewhere show up without restarting
     * the activity. A null or empty field skips setText and keeps whatever text the layout already
     * holds.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Account account = AppConfig.getAccount();
        if (account != null) {
            if (account.getLinoNo() != null && !account.getLinoNo().equals("")) {
                linoNo.setText(account.getLinoNo());
            }
            if (account.getPhone() != null && !account.getPhone().equals("")) {
                phone.setText(account.getPhone());
            }
            if (account.getFullName() != null && !account.getFullName().equals("")) {
                fullName.setText(account.getFullName());
            }
            if (account.getPenName() != null && !account.getPenName().equals("")) {
                penName.setText(account.getPenName());
            }
            if (account.getUniversity() != null && !account.getUniversity().equals("")) {
                university.setText(account.getUniversity());
            }
            if (account.getCollege() != null && !account.getCollege().equals("")) {
                college.setText(account.getCollege());
            }
            // Gender is stored as a code: "1" shows 男, and any other non-empty value, such as "0"
            // or "2", shows 女.
            if (account.getGender() != null && !account.getGender().equals("")) {
                gender.setText(account.getGender().equals("1") ? "男" : "女");
            }
        }
        showAvatar();
    }

    /**
     * Loads the avatar by appending the account's avatar path to the API host; if AppConfig has no
     * account, the image view is left untouched.
     */
    private void showAvatar() {
        Account account = AppConfig.getAccount();
        if (account != null) {
            RoundedCorners roundedCorners = new RoundedCorners(25);
            // With disk and memory caches both off, every call downloads the image again, so a
            // freshly uploaded avatar appears instead of a cached copy. RoundedCorners(25) rounds
            // the corners by 25 pixels after CenterCrop fills the view.
            RequestOptions options = new RequestOptions()
                    .transforms(new CenterCrop(), roundedCorners)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true);
            //设置头像
            Glide.with(this)
                    .load("http://api.app.example" + account.getAvatar())
                    .apply(options)
                    .into(headAvatar);
        }
    }

    @Override
    public void onClick(View view) {
        // One intent serves all rows, and only the revise_type extra tells them apart: 81 through
        // 86 in the order phone, full name, pen name, university, college, gender.
        Intent intent = new Intent(this, AccountReviseActivity.class);
        switch (view.getId()) {
            case R.id.phone:
                intent.putExtra("revise_type", 81);
                startActivity(intent);
                break;
            case R.id.full_name:
                intent.putExtra("revise_type", 82);
                startActivity(intent);
                break;
            case R.id.pen_name:
                intent.putExtra("revise_type", 83);
                startActivity(intent);
                break;
            case R.id.university:
                intent.putExtra("revise_type", 84);
                startActivity(intent);
                break;
            case R.id.college:
                intent.putExtra("revise_type", 85);
                startActivity(intent);
                break;
            case R.id.gender:
                intent.putExtra("revise_type", 86);
                startActivity(intent);
                break;
            case R.id.update_avatar:
                // Request code 0 here must match the check in onActivityResult; maxSelectable(1)
                // means one path comes back.
                if (ContextCompat.checkSelfPermission(getApplication(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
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
                    // Code 101 ties the answer to the check in onRequestPermissionsResult, which
                    // opens the same picker when access is granted.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // An empty grantResults array counts as denial. On denial, if the system still allows
            // asking, a toast asks the user to enable the permission. Otherwise, as after choosing
            // not to be asked again, a dialog offers to open this app's settings page, since
            // requestPermissions would no longer show a prompt.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //选择权限已通过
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
                //选择权限拒绝
                if (ActivityCompat.
                        shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //未点击不再提醒
                    Toast.makeText(this, "请开启相册权限", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    //已点击不在提醒
                    new AlertDialog.Builder(this)
                            .setTitle("权限禁止")
                            .setMessage("请前往设置中心")
                            .setPositiveButton("添加权限", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The package URI points the settings screen at this app's own
                                    // details page.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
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
                            .create()
                            .show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns a result code other than RESULT_OK, and nothing is uploaded.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            List<String> imageList = Matisse.obtainPathResult(data);
            // The selected file is posted to the avatar update endpoint; a network failure only
            // prints the stack trace, leaving the stored avatar and the screen unchanged.
            OkHttpService.asynPost("http://api.app.example/accounts/update/avatar", new File(imageList.get(0)), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    JSONObject result = JSON.parseObject(response.body().string());
                    // Success is judged by the JSON status field as the string "200", not by the
                    // HTTP code; any other status leaves everything unchanged. The data field is
                    // itself a JSON string, hence the second parse to read avatar.
                    if (result.getString("status").equals("200")) {
                        JSONObject addition = JSON.parseObject(result.getString("data"));

                        // The row to update is found by the current lino number from AppConfig,
                        // and the new avatar path is saved to it.
                        Account account = LitePal.where("linoNo = ?", AppConfig.getLinoNo())
                                .findFirst(Account.class);
                        account.setAvatar(addition.getString("avatar"));
                        account.save();
                        // AppConfig's account is set to null after the save and before showAvatar
                        // reads AppConfig.getAccount again.
                        AppConfig.setAccount(null);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The upload may finish after the user has left; Glide.with
                                // refuses a destroyed activity, so the reload is skipped then.
                                if (isDestroyed()) return;
                                showAvatar();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Only the up arrow finishes the activity, but true is returned for every item, marking all of
     * them as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

}
