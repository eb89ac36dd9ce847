/*
 * Lets the signed-in user either change one profile field or step through a first-time setup
 * sequence, chosen by the "revise_type" intent extra. Values 81 to 86 open a single editor filled
 * in from the locally stored Account. Value 80 runs the setup steps in order (password, avatar,
 * pen name, university), driven by setType and setInfo. Submit posts a JSON body to the server on
 * a worker thread; on status "200" it saves the value into the LitePal Account and sets
 * AppConfig's account to null, then either moves to the next step or starts MainActivity.
 * submitType gates the submit button throughout, and avatar changes are uploaded separately
 * through the permission check, the Matisse picker and onActivityResult.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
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
import com.telteza.yushu.util.MD5Utils;
import com.telteza.yushu.util.UniversityUtil;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.litepal.LitePal;

public class AccountReviseActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "AccountReviseActivity";

    private Toolbar toolbar;
    private TextView ignore;
    private TextView title;
    private Button reviseSubmit;
    private ImageView setAvatar;
    private ConstraintLayout typeEdit;
    private ConstraintLayout typeSelect;
    private EditText editText;
    private ImageButton editClean;
    private ImageButton selectMale;
    private ImageButton selectFemale;
    private TextView genderMale;
    private TextView genderFemale;

    /**
     * Submit gate: 1 means there is a change worth sending (full opacity), 0 means clicks on
     * submit do nothing (half opacity); every change to it must be followed by changeReviseSubmit.
     */
    private int submitType;
    /**
     * Index of the current setup step used only when reviseType is 80: 0 password, 1 avatar, 2 pen
     * name, 3 university, and 4 or more leaves for MainActivity.
     */
    private int setType;
    /**
     * Mode from the intent: 80 is the setup sequence, 81 to 86 each edit one field; it also
     * decides whether success advances a step or leaves for MainActivity.
     */
    private int reviseType;
    /**
     * Key placed in the update request body and also the switch label that decides which Account
     * setter runs after success; it stays null if no case assigns it.
     */
    private String activityType;
    /**
     * Gender stored before editing, 1 when the Account holds "1" and 0 for any other value; submit
     * sends the opposite value, because submit is only enabled when the selection differs.
     */
    private int oldGender;
    /**
     * Text present when the editor opened, used to tell whether the user actually changed
     * anything.
     */
    private String oldContent;

    /**
     * Backing list for the university suggestions; it is cleared and refilled in place, so the
     * adapter always sees the same list object.
     */
    private ArrayList<String> mData = new ArrayList<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_revise);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //实现状态栏文字颜色为暗色
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        toolbar = this.findViewById(R.id.toolbar);
        ignore = this.findViewById(R.id.ignore);
        title = this.findViewById(R.id.title);
        reviseSubmit = this.findViewById(R.id.revise_submit);
        setAvatar = this.findViewById(R.id.set_avatar);

        typeEdit = this.findViewById(R.id.revise_type_edit);
        typeSelect = this.findViewById(R.id.revise_type_select);

        editText = this.findViewById(R.id.edit_text);
        editClean = this.findViewById(R.id.edit_text_clean);

        selectMale = this.findViewById(R.id.select_male);
        selectFemale = this.findViewById(R.id.select_female);
        genderMale = this.findViewById(R.id.gender_male);
        genderFemale = this.findViewById(R.id.gender_female);

        Intent intent = getIntent();
        // A missing extra defaults to 80, which starts the setup sequence.
        reviseType = intent.getIntExtra("revise_type", 80);
        // Loads the local account whose linoNo column equals AppConfig's value; the single-field
        // cases read it to fill in the editor.
        Account account = LitePal.where("linoNo=" + AppConfig.getLinoNo()).findFirst(Account.class);
        // Submit starts disabled until the user makes a change.
        submitType = 0;
        changeReviseSubmit();

        switch (reviseType) {
            case 80 :
                toolbar.setTitle("");
                break;

            case 81 :
                toolbar.setTitle("更换手机号");
                typeEdit.setVisibility(View.VISIBLE);
                editText.setText(account.getPhone());
                activityType = "phone";
                break;

            case 82 :
                toolbar.setTitle("设置姓名");
                typeEdit.setVisibility(View.VISIBLE);
                editText.setText(account.getFullName());
                activityType = "fullName";
                break;

            case 83 :
                toolbar.setTitle("设置笔名");
                typeEdit.setVisibility(View.VISIBLE);
                editText.setText(account.getPenName());
                activityType = "penName";
                break;

            case 84 :
                toolbar.setTitle("设置大学");
                typeEdit.setVisibility(View.VISIBLE);
                editText.setText(account.getUniversity());
                activityType = "university";
                showUniversityList();
                break;

            case 85 :
                toolbar.setTitle("设置学院");
                typeEdit.setVisibility(View.VISIBLE);
                editText.setText(account.getCollege());
                activityType = "college";
                break;

            case 86 :
                toolbar.setTitle("设置性别");
                typeSelect.setVisibility(View.VISIBLE);
                // Only the exact string "1" selects male; null or any other value shows female as
                // the current choice.
                if ("1".equals(account.getGender())) {
                    selectMale.setVisibility(View.VISIBLE);
                    oldGender = 1;
                } else {
                    selectFemale.setVisibility(View.VISIBLE);
                    oldGender = 0;
                }
                activityType = "gender";
                break;

            // An unknown revise type opens MainActivity, but this activity carries on and sets up
            // the back arrow below, because reviseType is not 80.
            default :
                Intent mainIntent = new Intent(this, MainActivity.class);
                startActivity(mainIntent);
                break;
        }
        setSupportActionBar(toolbar);
        // In setup mode there is no back arrow; a visible skip link and a "submit" label are shown
        // instead, and setInfo shows step 0 (password).
        if (reviseType == 80) {
            title.setVisibility(View.VISIBLE);
            ignore.setVisibility(View.VISIBLE);
            reviseSubmit.setText("提交");
            setType = 0;
            setInfo();
        } else {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        changeEditClean();
        // Taken after the prefill and before the watcher is attached, so the prefill itself does
        // not enable submit. Example: pen name "abc" is shown; typing "abcd" enables submit, and
        // going back to "abc" or clearing the field disables it again.
        oldContent = editText.getText().toString();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeEditClean();
            }
            @Override
            public void afterTextChanged(Editable s) {
                // An empty field never enables submit, even if the original value was not empty.
                if (!editText.getText().toString().equals(oldContent) && !editText.getText().toString().equals("")) {
                    submitType = 1;
                } else {
                    submitType = 0;
                }
                changeReviseSubmit();
            }
        });

        ignore.setOnClickListener(this);
        setAvatar.setOnClickListener(this);
        editClean.setOnClickListener(this);
        genderMale.setOnClickListener(this);
        genderFemale.setOnClickListener(this);
        reviseSubmit.setOnClickListener(this);
    }

    /**
     * Shows the clear button only while there is text, so clearing an empty field is never
     * offered.
     */
    private void changeEditClean() {
        if (editText.getText().toString().equals("")) {
            editClean.setVisibility(View.GONE);
        } else {
            editClean.setVisibility(View.VISIBLE);
        }
    }

    private void changeReviseSubmit() {
        if (submitType == 1) {
            reviseSubmit.setAlpha(1f);
        } else {
            reviseSubmit.setAlpha(0.5f);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Skip link in setup mode, which jumps straight to MainActivity without finishing the
            // remaining steps.
            case R.id.ignore:
                Intent ignoreIntent = new Intent(this, MainActivity.class);
                startActivity(ignoreIntent);
                break;
            case R.id.set_avatar:
                // Storage permission is requested before opening the picker; request code 101 is
                // matched in onRequestPermissionsResult, which opens the same picker once
                // permission is granted.
                if (ContextCompat.checkSelfPermission(getApplication(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                } else {
                    // Result code 0 is matched in onActivityResult, and a limit of one image lets
                    // it read only the first path.
                    Matisse.from(AccountReviseActivity.this)
                            //指定来源为图片
                            .choose(MimeType.ofImage())
                            //选中的图片显示序号
                            .countable(true)
                            //设置选择上限
                            .maxSelectable(1)
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            .thumbnailScale(0.85f)
                            .theme(R.style.Matisse_Dracula)
                            .imageEngine(new Glide4Engine())
                            .forResult(0);
                }
                break;
            case R.id.edit_text_clean:
                // Setting empty text fires the watcher, which sets submitType to 0 and hides this
                // button.
                editText.setText("");
                break;
            case R.id.gender_male:
                selectMale.setVisibility(View.VISIBLE);
                selectFemale.setVisibility(View.GONE);
                // Tapping the gender that was already stored disables submit, so tapping male and
                // then female again on an account stored as female leaves nothing to send.
                if (oldGender == 1) {
                    submitType = 0;
                } else {
                    submitType = 1;
                }
                changeReviseSubmit();
                break;
            case R.id.gender_female:
                selectMale.setVisibility(View.GONE);
                selectFemale.setVisibility(View.VISIBLE);
                if (oldGender == 0) {
                    submitType = 0;
                } else {
                    submitType = 1;
                }
                changeReviseSubmit();
                break;
            case R.id.revise_submit:
                // A disabled button is a no-op; the check keeps unchanged or empty values from
                // being posted.
                if (submitType == 0) {
                    break;
                } else if (setType == 1) {
                    submitType = 0;
                    changeReviseSubmit();
                    typeEdit.setVisibility(View.GONE);
                    setAvatar.setVisibility(View.GONE);
                    setType++;
                    setInfo();
                    break;
                }
                // The text is read on the UI thread before the worker thread starts, because the
                // blocking syncPost below must not run on the UI thread.
                final String value = editText.getText().toString();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject postBody = new JSONObject();
                            // The same linoNo value is sent both as the account and as the
                            // operator, together with the session token.
                            postBody.put("linoNo", AppConfig.getLinoNo());
                            postBody.put("operator", AppConfig.getLinoNo());
                            postBody.put("token", AppConfig.getToken());

                            if (activityType.equals("gender")) {
                                // Example: oldGender 0 (female) and the user picked male, so 1 is
                                // sent; submit could only be enabled if the picked value differs
                                // from the stored one.
                                postBody.put(activityType, (oldGender == 0) ?  1 : 0);
                            } else if (activityType.equals("password")) {
                                // The password is sent only as its MD5Utils hash and, having no
                                // case in the switch below, is never written to the local Account.
                                postBody.put(activityType, MD5Utils.parseStrToMd5L32(value));
                            } else {
                                postBody.put(activityType, value);
                            }

                            Response response = OkHttpService.syncPost("http://api.app.example/accounts/update", postBody);

                            String responseData = response.body().string();
                            Log.d(TAG, responseData);

                            JSONObject jsonObject = JSON.parseObject(responseData);

                            // Only status "200" counts as success; any other status is ignored
                            // with no message, and exceptions are only printed.
                            if (jsonObject.getString("status").equals("200")) {
                                Account account = LitePal.where("linoNo=" + AppConfig.getLinoNo()).findFirst(Account.class);
                                // Mirrors the server change into the local record so other screens
                                // can read it without a new request; password has no case here.
                                switch (activityType) {
                                    case "phone" :
                                        account.setPhone(value);
                                        break;
                                    case "fullName" :
                                        account.setFullName(value);
                                        break;
                                    case "penName" :
                                        account.setPenName(value);
                                        break;
                                    case "university" :
                                        account.setUniversity(value);
                                        break;
                                    case "college" :
                                        account.setCollege(value);
                                        break;
                                    case "gender" :
                                        account.setGender((oldGender == 0) ? "1" : "0");
                                        break;
                                }
                                account.save();
                                // Sets the account held by AppConfig to null after the save, so
                                // the next read from AppConfig does not return the old values.
                                AppConfig.setAccount(null);
                                if (reviseType == 80) {
                                    // Incremented on the worker thread before the UI update is
                                    // posted, so setInfo reads the next step. Example: after the
                                    // password succeeds, setType goes from 0 to 1 and the avatar
                                    // step is shown.
                                    setType++;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            typeEdit.setVisibility(View.GONE);
                                            // Clearing the field also runs the watcher, which
                                            // disables submit for the new step.
                                            editText.setText("");
                                            setInfo();
                                        }
                                    });
                                } else {
                                    // Single-field mode goes back to MainActivity after a
                                    // successful save.
                                    Intent mainIntent = new Intent(AccountReviseActivity.this, MainActivity.class);
                                    startActivity(mainIntent);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // Permission granted: opens the same one-image picker that onClick uses when
            // permission is already held.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Matisse.from(AccountReviseActivity.this)
                        //指定来源为图片
                        .choose(MimeType.ofImage())
                        //选中的图片显示序号
                        .countable(true)
                        //设置选择上限
                        .maxSelectable(1)
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                        .thumbnailScale(0.85f)
                        .theme(R.style.Matisse_Dracula)
                        .imageEngine(new Glide4Engine())
                        .forResult(0);
            } else {
                // If a rationale should be shown, the user can still be asked again, so a short
                // toast is enough; otherwise asking again would not show a dialog, so the user is
                // offered the app's system settings page.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "请开启相册权限", Toast.LENGTH_SHORT).show();
                } else {
                    new AlertDialog.Builder(this).setTitle("权限禁止").setMessage("请前往设置中心").setPositiveButton("添加权限", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A "package" URI with this app's package name makes the settings
                            // action open this app's details page.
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

    /**
     * Shows the setup step chosen by setType; each call only makes its own views visible, so the
     * caller hides the previous step's views first.
     */
    private void setInfo() {
        switch (setType) {
            case 0:
                title.setText("设置密码");
                typeEdit.setVisibility(View.VISIBLE);
                activityType = "password";
                break;
            case 1:
                title.setText("设置头像");
                setAvatar.setVisibility(View.VISIBLE);
                break;
            case 2:
                title.setText("设置笔名");
                typeEdit.setVisibility(View.VISIBLE);
                activityType = "penName";
                break;
            case 3:
                title.setText("设置大学");
                typeEdit.setVisibility(View.VISIBLE);
                activityType = "university";
                showUniversityList();
                break;
            // Past the university step (setType 4), the sequence is complete and MainActivity
            // opens.
            default:
                Intent mainIntent = new Intent(this, MainActivity.class);
                startActivity(mainIntent);
                break;
        }
    }

    /**
     * Gives the text field live university suggestions: each edit replaces mData with
     * UniversityUtil results for the typed text.
     */
    private void showUniversityList() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(AccountReviseActivity.this, android.R.layout.simple_list_item_1, mData);
        ListView listView = findViewById(R.id.university_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setText runs the watcher below at once, which refills mData with matches for the
                // chosen name; the clear that follows empties the list again, so the suggestions
                // disappear after a choice.
                editText.setText(mData.get(position));
                mData.clear();
                adapter.notifyDataSetChanged();
            }
        });
        // This second watcher works alongside the one from onCreate, so an edit both updates the
        // submit gate and refreshes the suggestions.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                mData.clear();
                ArrayList<String> universityList = UniversityUtil.getUniversity(s.toString());
                for (int i = 0; i < universityList.size(); i++) {
                    mData.add(universityList.get(i));
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes from the picker; a cancelled pick is ignored.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            List<String> selectPath = Matisse.obtainPathResult(data);
            File file = new File(selectPath.get(0));
            // Uploads the chosen file without blocking; the callback does its view changes through
            // runOnUiThread.
            OkHttpService.asynPost("http://api.app.example/accounts/update/avatar", file, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    JSONObject jsonObject = JSON.parseObject(response.body().string());
                    if (jsonObject.getString("status").equals("200")) {
                        // The "data" field is parsed as its own JSON string to get the avatar
                        // path, which is saved as returned and prefixed with the server host only
                        // when the image is loaded.
                        String url = JSON.parseObject(jsonObject.getString("data")).getString("avatar");
                        Account account = LitePal.where("linoNo=" + AppConfig.getLinoNo()).findFirst(Account.class);
                        account.setAvatar(url);
                        account.save();
                        AppConfig.setAccount(null);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Glide refuses to start a load for a destroyed activity, so a
                                // response that arrives after the screen has closed only updates
                                // the database.
                                if (isDestroyed()) return;
                                // With CenterCrop applied first, a 200-pixel corner radius makes
                                // any crop up to 400 pixels wide fully round.
                                RoundedCorners roundedCorners= new RoundedCorners(200);
                                RequestOptions options = new RequestOptions().transforms(new CenterCrop(), roundedCorners)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
                                Glide.with(AccountReviseActivity.this)
                                        .load("http://api.app.example" + url)
                                        .apply(options)
                                        .into(setAvatar);
                                // A completed upload enables submit, which in setup mode moves on
                                // from the avatar step.
                                submitType = 1;
                                changeReviseSubmit();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar back arrow closes this screen; true is returned for every item, so no item
        // is passed on for further handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
