/*
 * Shows a web page whose address comes in the "url" extra, inside the app with a back arrow in the
 * toolbar. onCreate wires the toolbar and WebView and installs a client whose page-finished
 * callback copies the page title into the toolbar. It then loads the address, and the WebView is
 * destroyed together with the activity.
 */
package com.telteza.yushu.service;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telteza.yushu.R;

/** 显示网页（服务协议、隐私政策等），地址由 "url" 传入 */
public class WebActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        toolbar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.web_view);

        // The title starts empty so nothing shows while the page loads; onPageFinished fills it
        // in.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true); //设置返回键可用
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView.getSettings().setJavaScriptEnabled(true);
        // 链接在本页内打开，不跳到浏览器
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (view.getTitle() != null) {
                    toolbar.setTitle(view.getTitle());
                }
            }
        });
        // Without the extra nothing is loaded and the page stays blank.
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the activity finishes tearing down.
        webView.destroy();
        super.onDestroy();
    }
}
