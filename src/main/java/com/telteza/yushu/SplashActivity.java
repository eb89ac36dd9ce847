/*
 * Startup screen that requires acceptance of the service agreement and privacy policy, then tries
 * to log in with a stored token. onCreate shows the app version and, unless the "agree" flag in
 * the "agreement" preferences is true, a dialog whose text links to two web pages. Accepting
 * stores the flag and calls login; declining closes the app screen. login posts the saved number
 * and token on a worker thread. On status 200 it stores the returned account, updates preferences
 * and AppConfig, starts push and the Netty client, and opens MainActivity; otherwise it opens
 * LoginActivity.
 */
package com.telteza.yushu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.Account;
import com.telteza.yushu.getui.MsgIntentService;
import com.telteza.yushu.getui.MsgPushService;
import com.telteza.yushu.net.OkHttpService;
import com.telteza.yushu.netty.NettyClient;
import com.telteza.yushu.service.WebActivity;

import okhttp3.Response;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    private TextView version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Full-screen flags hide the status bar while the splash is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        version = findViewById(R.id.version);
        PackageInfo info = getPackageInfo(SplashActivity.this);
        version.setText("V " + info.versionName);

        SharedPreferences sharedPreferences = getSharedPreferences("agreement", MODE_PRIVATE);
        // A missing flag defaults to false, so a first launch always shows the dialog.
        boolean showAgreement = sharedPreferences == null || !sharedPreferences.getBoolean("agree", false);
        if (showAgreement) {

            TextView agreementText = new TextView(this);

            SpannableStringBuilder spannableStr = new SpannableStringBuilder();

            // Both links share the same blue colour and open WebActivity with their page's address
            // in the "url" extra.
            ForegroundColorSpan serviceSpan = new ForegroundColorSpan(Color.parseColor("#009fff"));
            SpannableString serviceStr = new SpannableString("请你务必审慎阅读、充分理解\"服务协议\"和\"隐私政策\"各条款，包括但不限于：为了向你提供即时通讯、内容分享等服务，我们需要收集你的设备信息、操作日志等个人信息。你可阅读《服务协议》和");
            ClickableSpan serviceClick = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(SplashActivity.this, WebActivity.class);
                    intent.putExtra("url", "http://www.chatapp.example/agreement/service.html");
                    startActivity(intent);
                }
            };
            // These are fixed character offsets into serviceStr. Rewording the text moves the
            // clickable, coloured region, and offsets past the string's length make setSpan throw.
            serviceStr.setSpan(serviceClick, 83, 89, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            serviceStr.setSpan(serviceSpan, 83, 89, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStr.append(serviceStr);

            ForegroundColorSpan privacySpan = new ForegroundColorSpan(Color.parseColor("#009fff"));
            SpannableString privacyStr = new SpannableString("《隐私政策》了解详细信息。如你同意，请点击\"同意\"开始接受我们的服务。");
            ClickableSpan privacyClick = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(SplashActivity.this, WebActivity.class);
                    intent.putExtra("url", "http://www.chatapp.example/agreement/privacy.html");
                    startActivity(intent);
                }
            };
            // Offsets 0 to 6 cover the six characters of the bracketed policy title that opens
            // privacyStr.
            privacyStr.setSpan(privacyClick, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            privacyStr.setSpan(privacySpan, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStr.append(privacyStr);

            agreementText.setText(spannableStr);
            // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
            agreementText.setMovementMethod(LinkMovementMethod.getInstance());
            // 点击链接时不显示高亮背景
            agreementText.setHighlightColor(ContextCompat.getColor(this, R.color.transparent));

            // Padding is given in raw pixels, and text size in scaled pixels.
            agreementText.setPadding(60, 10, 60, 10);
            agreementText.setTextSize(15);

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("服务协议和隐私政策")
                    .setView(agreementText)
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is written asynchronously by apply; it makes later launches
                            // skip the dialog and go straight to login.
                            SharedPreferences.Editor editor = getSharedPreferences("agreement", Context.MODE_PRIVATE).edit();
                            editor.putBoolean("agree", true);
                            editor.apply();
                            dialog.dismiss();
                            // login runs only after acceptance; dismissing by Back does not
                            // trigger it.
                            login();
                        }
                    })
                    .setNegativeButton("暂不使用", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Declining stores nothing, so the dialog appears again on the next
                            // launch.
                            finish();
                        }
                    })
                    .create();
            dialog.show();
        } else {
            // Agreement was already given on an earlier launch.
            login();
        }

    }

    private void login() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // A missing number or token is sent as an empty string; the server then
                    // answers with a non-200 status and the user lands on LoginActivity.
                    SharedPreferences accountPref = getSharedPreferences("account", Context.MODE_PRIVATE);
                    JSONObject postData = new JSONObject();
                    postData.put("linoNo", accountPref.getString("linoNo", ""));
                    postData.put("operator", accountPref.getString("linoNo", ""));
                    postData.put("token", accountPref.getString("token", ""));
                    Response response = OkHttpService.syncPost("http://api.chatapp.example/accounts/login/token", postData);
                    String responseData = response.body().string();

                    JSONObject jsonObject = JSON.parseObject(responseData);
                    if (jsonObject.getString("status").equals("200")) {
                        // The data object is parsed twice: once as generic JSON to read fields,
                        // and once as the Account entity to store.
                        JSONObject data = JSON.parseObject(jsonObject.getString("data"));
                        Account account = JSON.parseObject(jsonObject.getString("data"), Account.class);
                        // LitePal's saveOrUpdate updates the rows matching id=1 or inserts a new
                        // row when none match, keeping a single local account record.
                        account.saveOrUpdate("id=1");
                        AppConfig.setAccount(null);
                        // The token returned by the server replaces the stored one, so the next
                        // launch logs in with it.
                        SharedPreferences.Editor editor = getSharedPreferences("account", Context.MODE_PRIVATE).edit();
                        editor.putString("linoNo", data.getString("linoNo"));
                        editor.putString("token", data.getString("token"));
                        editor.apply();
                        AppConfig.setLinoNo(data.getString("linoNo"));
                        AppConfig.setToken(data.getString("token"));
                        // Push is initialised with the application context, not the activity,
                        // because the services outlive this short-lived screen.
                        PushManager.getInstance().initialize(getApplicationContext(), MsgPushService.class);
                        PushManager.getInstance().registerPushIntentService(getApplicationContext(), MsgIntentService.class);
                        // The Netty client is started only after a successful login.
                        new NettyClient(AppConfig.SERVER_HOST, AppConfig.NETTY_PORT).start();
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        finish();
                    } else {
                        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                        finish();
                    }
                } catch (Exception e) {
                    // Any failure, such as a network error, an empty body or a missing status,
                    // falls back to the login screen.
                    e.printStackTrace();
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    finish();
                }
            }
        }).start();
    }

    /**
     * 获取packageInfo
     */
    private static PackageInfo getPackageInfo(Context context) {
        // Returns null if the package lookup throws.
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

}
