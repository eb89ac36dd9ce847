/*
 * Drives a login screen where the user signs in with an account number and password, or with a
 * phone number and an SMS code, and posts those details to a server. Text watchers and focus
 * listeners keep the clear and show buttons, the hints and the login button image in step with the
 * fields. changeLoginImage records in loginBtnStatus whether a login may be sent. onClick switches
 * loginType between the two modes, requests a code with a 60-second resend lock, and runs a
 * blocking login request on a worker thread. A successful reply is stored in the local database,
 * shared preferences and AppConfig, then push and a socket client start and the next screen opens.
 */
package com.telteza.yushu;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.igexin.sdk.PushManager;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.Account;
import com.telteza.yushu.getui.MsgIntentService;
import com.telteza.yushu.getui.MsgPushService;
import com.telteza.yushu.net.OkHttpService;
import com.telteza.yushu.netty.NettyClient;
import com.telteza.yushu.service.WebActivity;
import com.telteza.yushu.util.MD5Utils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.litepal.LitePal;

/**
 * Acts as the one click listener and the one focus listener for its controls, and both callbacks
 * pick their action by the view id.
 */
public class LoginActivity extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener {
    private static final String TAG = "LoginActivity";

    /**
     * Holds the account number in password mode and the phone number in code mode, so the same
     * text feeds both request bodies and the code request.
     */
    private EditText linoNo;
    private ImageView avatar;
    private ImageButton linoNoClose;
    private EditText password;
    private EditText code;
    private ImageButton passwordShow;
    private ImageButton passwordClose;
    private Button getCode;
    private TextView codeLogin;
    private TextView forgetPassword;
    private TextView passwordLogin;
    private TextView agreement;
    private ImageButton loginBtn;
    /**
     * 0 selects password login and 1 selects code login; changeLoginImage and the login branch
     * both read it to choose which field and endpoint apply.
     */
    private int loginType = 0;
    /**
     * Set to 1 only when the number field and the field for the current mode are both non-empty,
     * otherwise 0; a login click does nothing unless it is 1.
     */
    private int loginBtnStatus;
    /**
     * A new dialog is built on each accepted login click, and the worker thread dismisses it on
     * the success, error-status and exception paths.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Hides the status bar so the login layout fills the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        linoNo = findViewById(R.id.lino_no);
        avatar = findViewById(R.id.avatar);
        linoNoClose = findViewById(R.id.lino_no_close);
        password = findViewById(R.id.password);
        code = findViewById(R.id.code);
        passwordShow = findViewById(R.id.password_show);
        passwordClose = findViewById(R.id.password_close);
        getCode = findViewById(R.id.get_code);
        codeLogin = findViewById(R.id.code_login);
        forgetPassword = findViewById(R.id.forget_password);
        passwordLogin = findViewById(R.id.password_login);
        agreement = findViewById(R.id.agreement);
        loginBtn = findViewById(R.id.login_btn);

        linoNoClose.setOnClickListener(this);
        passwordClose.setOnClickListener(this);
        passwordShow.setOnClickListener(this);
        codeLogin.setOnClickListener(this);
        forgetPassword.setOnClickListener(this);
        passwordLogin.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        getCode.setOnClickListener(this);

        linoNo.setOnFocusChangeListener(this);
        password.setOnFocusChangeListener(this);
        code.setOnFocusChangeListener(this);


        // Builds the agreement line from two spannable pieces, each with its own click and colour
        // span, so that each of the two documents opens from its own words.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        ForegroundColorSpan serviceColor = new ForegroundColorSpan(Color.parseColor("#009fff"));
        SpannableString serviceLink = new SpannableString("登录即代表阅读并同意服务协议和");
        // Indices 10 to 14 cover the four characters 服务协议 at positions 10 to 13. Because the spans
        // are exclusive at both ends, text appended later does not grow them.
        serviceLink.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("url", "http://ys.app.example/agreement/service.html");
                startActivity(intent);
            }
        }, 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        serviceLink.setSpan(serviceColor, 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(serviceLink);


        ForegroundColorSpan privacyColor = new ForegroundColorSpan(Color.parseColor("#009fff"));
        SpannableString privacyLink = new SpannableString("隐私政策");
        // Here the span covers the whole four-character string, so any tap on it opens the second
        // page in WebActivity.
        privacyLink.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("url", "http://ys.app.example/agreement/privacy.html");
                startActivity(intent);
            }
        }, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyLink.setSpan(privacyColor, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(privacyLink);

        // ClickableSpan only gets clicks when the TextView uses LinkMovementMethod. The
        // transparent highlight hides the tint drawn over a tapped link.
        agreement.setMovementMethod(LinkMovementMethod.getInstance());
        agreement.setHighlightColor(ContextCompat.getColor(this, R.color.transparent));
        agreement.setText(spannableStringBuilder);


        // On each edit of the number, this watcher updates the login button and the clear button,
        // then wipes the password.
        linoNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeLoginImage();
                if (!linoNo.getText().toString().equals("")) {
                    linoNoClose.setVisibility(View.VISIBLE);
                } else {
                    linoNoClose.setVisibility(View.GONE);
                }
                // Setting the password to empty fires the password watcher, which hides the show
                // and clear buttons and updates the login image again.
                password.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeLoginImage();
                if (!password.getText().toString().equals("")) {
                    passwordShow.setVisibility(View.VISIBLE);
                    passwordClose.setVisibility(View.VISIBLE);
                } else {
                    passwordShow.setVisibility(View.GONE);
                    passwordClose.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The code field only affects whether login is allowed; it has no clear or show buttons.
        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeLoginImage();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }


    /**
     * Tests the number field and whichever field the mode needs. For example, with loginType 1, a
     * filled number and an empty code, the inactive image shows and the status becomes 0. The
     * watchers call it, and so do both mode switches, because a switch changes which field counts.
     */
    private void changeLoginImage() {
        if (linoNo.getText().toString().equals("") || (loginType == 0 ? password : code).getText().toString().equals("")) {
            loginBtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_login_btn));
            loginBtnStatus = 0;
        } else {
            loginBtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_login_btn_active));
            loginBtnStatus = 1;
        }

    }


    /**
     * Clears a field's hint while it has focus and puts the hint back when focus leaves.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.lino_no:
                String linoNoText = linoNo.getText().toString();
                if (hasFocus) {
                    linoNo.setHint("");
                    if (!linoNoText.equals("")) {
                        linoNoClose.setVisibility(View.VISIBLE);
                    } else {
                        linoNoClose.setVisibility(View.GONE);
                    }
                } else {
                    // The clear button hides on blur even with text present, and reappears through
                    // the branch above when focus returns.
                    linoNo.setHint("灵诺号/手机号");
                    linoNoClose.setVisibility(View.GONE);
                    if (!linoNoText.equals("")) {
                        // When a non-empty number loses focus, the code looks for a stored Account
                        // whose linoNo equals that text, to show the avatar saved for it.
                        Account account = LitePal.where("linoNo = ?", linoNo.getText().toString()).findFirst(Account.class);
                        if (account != null) {
                            if (account.getAvatar() != null && !account.getAvatar().equals("")) {
                                // Crops the avatar to the centre and rounds its corners with a
                                // radius of 200 pixels. Disk and memory caching are off, so each
                                // blur fetches the image again from the server.
                                RoundedCorners roundedCorners = new RoundedCorners(200);
                                RequestOptions options = new RequestOptions().
                                        transforms(new CenterCrop(), roundedCorners).
                                        diskCacheStrategy(DiskCacheStrategy.NONE).
                                        skipMemoryCache(true);

                                // The stored avatar value is a path appended to the API host.
                                Glide.with(this).load("http://api.app.example" + account.getAvatar()).
                                        apply(options).into(avatar);

                            } else {
                                // Every other case (no avatar saved, no matching account, empty
                                // number) loads an empty path into the image view in place of an
                                // avatar.
                                Glide.with(this).load("").into(avatar);
                            }
                        } else {
                            Glide.with(this).load("").into(avatar);
                        }
                    } else {
                        Glide.with(this).load("").into(avatar);
                    }
                }
                break;

            case R.id.password:
                if (hasFocus) {
                    password.setHint("");
                    if (!password.getText().toString().equals("")) {
                        passwordShow.setVisibility(View.VISIBLE);
                        passwordClose.setVisibility(View.VISIBLE);
                    } else {
                        passwordShow.setVisibility(View.GONE);
                        passwordClose.setVisibility(View.GONE);
                    }
                } else {
                    password.setHint("输入密码");
                    passwordShow.setVisibility(View.GONE);
                    passwordClose.setVisibility(View.GONE);
                }
                break;

            case R.id.code:
                if (hasFocus) {
                    code.setHint("");
                } else {
                    code.setHint("输入验证码");
                }
                break;

            default:
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The password field becomes INVISIBLE rather than GONE, so it keeps its layout space
            // where the code field and its button now show.
            case R.id.code_login:
                codeLogin.setVisibility(View.GONE);
                forgetPassword.setVisibility(View.GONE);
                passwordLogin.setVisibility(View.VISIBLE);
                password.setVisibility(View.INVISIBLE);
                getCode.setVisibility(View.VISIBLE);
                code.setVisibility(View.VISIBLE);
                loginType = 1;
                // Both mode switches re-run changeLoginImage, because the enabled state now
                // depends on a different field.
                changeLoginImage();
                break;

            case R.id.password_login:
                codeLogin.setVisibility(View.VISIBLE);
                forgetPassword.setVisibility(View.VISIBLE);
                passwordLogin.setVisibility(View.GONE);
                password.setVisibility(View.VISIBLE);
                getCode.setVisibility(View.INVISIBLE);
                code.setVisibility(View.INVISIBLE);
                loginType = 0;
                changeLoginImage();
                break;

            case R.id.forget_password:
                Toast.makeText(this, "暂无此功能", Toast.LENGTH_SHORT).show();
                break;

            case R.id.lino_no_close:
                linoNo.setText("");
                break;

            case R.id.password_show:
                TransformationMethod method = password.getTransformationMethod();
                // Compares against the shared PasswordTransformationMethod instance. If the text
                // is masked, it switches to plain text; otherwise it masks again, and the icon
                // changes to match.
                if (method.equals(PasswordTransformationMethod.getInstance())) {
                    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordShow.setImageResource(R.mipmap.ic_text_none);
                } else {
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordShow.setImageResource(R.mipmap.ic_text_password);
                }
                break;

            case R.id.password_close:
                // Emptying the field fires the password watcher, which hides the show and clear
                // buttons.
                password.setText("");
                passwordShow.setImageResource(R.mipmap.ic_text_password);
                break;

            case R.id.get_code:
                // Checks for an empty number first, then its format; each break leaves the switch
                // before any request is sent.
                if (linoNo.getText().toString().equals("")) {
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    break;
                } else if (!isPhone(linoNo.getText().toString())) {
                    Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_SHORT).show();
                    break;
                }
                // OkHttp runs these callbacks off the main thread, so the toasts go through
                // runOnUiThread.
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        JSONObject jsonObject = JSON.parseObject(body);
                        // Only a status other than "200" gives feedback; a successful send shows
                        // no message.
                        if (!jsonObject.getString("status").equals("200")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LoginActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                };
                JSONObject object = new JSONObject();
                object.put("phone", linoNo.getText().toString());
                OkHttpService.asynPost("http://api.app.example/accounts/phone/code", object, callback);

                // The button is greyed out and disabled as soon as the request is queued, whatever
                // its result, and stays so until the timer ends.
                getCode.setTextColor(Color.rgb(101, 101, 101));
                getCode.setClickable(false);
                // Counts down 60000 ms in 1000 ms ticks. Integer division truncates the
                // milliseconds, so 45300 ms left shows as 45 followed by 秒. onFinish restores the
                // label and colour and enables clicks again.
                new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        getCode.setText(millisUntilFinished / 1000 + "秒");
                    }

                    @Override
                    public void onFinish() {
                        getCode.setText("验证码");
                        getCode.setTextColor(Color.rgb(128, 20, 44));
                        getCode.setClickable(true);
                    }
                }.start();
                break;


            case R.id.login_btn:
                // Returns instead of breaking when the button is inactive, which also ends the
                // click with no dialog and no request.
                if (loginBtnStatus != 1) return;

                progressDialog = new Dialog(this, R.style.progress_dialog);
                progressDialog.setContentView(R.layout.loading_progress);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                progressDialog.show();
                JSONObject json = new JSONObject();
                String url;

                // Password mode sends the number as linoNo with the password hashed by MD5Utils.
                // Code mode sends the same text as phone with the raw code, each to its own
                // endpoint.
                if (loginType == 0) {
                    json.put("linoNo", linoNo.getText().toString());
                    json.put("password", MD5Utils.parseStrToMd5L32(password.getText().toString()));
                    url = "http://api.app.example/accounts/login/pwd";
                } else {
                    json.put("phone", linoNo.getText().toString());
                    json.put("code", code.getText().toString());
                    url = "http://api.app.example/accounts/login/phone";
                }

                // syncPost blocks until the reply arrives, so the request runs on a new thread to
                // keep the main thread free.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d(TAG, "run: " + url);
                            Response response = OkHttpService.syncPost(url, json);
                            String body = response.body().string();
                            JSONObject jsonObject = JSON.parseObject(body);


                            if (jsonObject.getString("status").equals("200")) {
                                String data = jsonObject.getString("data");
                                JSONObject accountJson = JSON.parseObject(data);
                                // The same data string is parsed twice: once as a JSONObject to
                                // read single fields, and once as an Account entity.
                                // saveOrUpdate("id=1") updates the row with id 1 if it exists, or
                                // else inserts a new one.
                                Account account = JSON.parseObject(data, Account.class);
                                account.saveOrUpdate("id=1");
                                AppConfig.setAccount(null);

                                // Stores the account number and token under the "account"
                                // preferences; apply writes them in the background.
                                SharedPreferences.Editor editor = getSharedPreferences("account", MODE_PRIVATE).edit();
                                editor.putString("linoNo", accountJson.getString("linoNo"));
                                editor.putString("token", accountJson.getString("token"));
                                editor.apply();

                                // The same two values also go into AppConfig for use while the app
                                // runs.
                                AppConfig.setLinoNo(accountJson.getString("linoNo"));
                                AppConfig.setToken(accountJson.getString("token"));

                                //绑定长连接
                                PushManager.getInstance().initialize(getApplicationContext(), MsgPushService.class);
                                PushManager.getInstance().registerPushIntentService(getApplicationContext(), MsgIntentService.class);
                                // The push service and the socket client start only after
                                // AppConfig already holds the new account number and token.
                                new NettyClient(AppConfig.SERVER_HOST, AppConfig.NETTY_PORT).start();

                                // Password login always opens MainActivity. Code login opens the
                                // profile-revise screen instead when avatar, penName and
                                // university are all null in the reply, which includes keys that
                                // are absent.
                                if (loginType == 0) {
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                } else {
                                    Log.d(TAG, "run: " + accountJson.getString("avatar") + accountJson.getString("penName") + accountJson.getString("university"));
                                    if (accountJson.getString("avatar") == null && accountJson.getString("penName") == null && accountJson.getString("university") == null) {
                                        Intent accountReviseIntent = new Intent(LoginActivity.this, AccountReviseActivity.class);
                                        accountReviseIntent.putExtra("revise_type", 80);
                                        startActivity(accountReviseIntent);
                                    } else {
                                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    }
                                }

                                // Finishing removes the login screen from the back stack, so Back
                                // from the next screen does not return here.
                                LoginActivity.this.finish();
                            } else {
                                // On a non-"200" status the server's msg field is shown as a toast
                                // on the main thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(LoginActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }
                }).start();
                break;

            default:
        }

    }


    /**
     * Checks the length first, then a prefix pattern followed by exactly eight digits. For
     * example, "13812345678" has 11 characters, "138" matches 13[0-9] and "12345678" supplies the
     * eight digits, so it returns true. "15412345678" fails, because after 15 the digit 4 is in
     * neither [0-3] nor [5-9].
     */
    private boolean isPhone(String phone) {
        if (phone.length() != 11) {
            return false;
        } else {
            String regex = "^((13[0-9])|(14[579])|(15([0-3]|[5-9]))|(166)|(17[0135678])|(18[0-9])|(19[89]))\\d{8}$";
            Pattern pattern = Pattern.compile(regex);
            Matcher m = pattern.matcher(phone);
            return m.matches();
        }
    }

}
