/*
 * Hosts the three main pages after login (chat list, contacts and account) in one container and
 * switches between them with the bottom tabs. Each switch keeps the toolbar title and tab
 * highlight in step through showPage. Two toolbar buttons open the search and yanji activities. On
 * API 24 and above, a NetworkHelper is registered as the default network callback in onCreate and
 * unregistered in onDestroy, so it lives exactly as long as this activity.
 */
package com.telteza.yushu;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telteza.yushu.main.AccountsFragment;
import com.telteza.yushu.main.ChatListFragment;
import com.telteza.yushu.main.ContactsFragment;
import com.telteza.yushu.net.NetworkHelper;
import com.telteza.yushu.paradigm.yanji.YanjiActivity;

/**
 * 登录后的主界面：消息、通讯录、我 三个页面，由底部栏切换
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";

    private Toolbar toolbar;

    private TextView tabChats;
    private TextView tabContacts;
    private TextView tabAccounts;

    /**
     * Stays null below API 24, and onDestroy relies on that to skip unregistering.
     */
    private NetworkHelper networkHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 状态栏使用深色图标
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("消息");
        setSupportActionBar(toolbar);

        findViewById(R.id.main_search).setOnClickListener(this);
        findViewById(R.id.main_yanji).setOnClickListener(this);

        tabChats = findViewById(R.id.tab_chats);
        tabContacts = findViewById(R.id.tab_contacts);
        tabAccounts = findViewById(R.id.tab_accounts);
        tabChats.setOnClickListener(this);
        tabContacts.setOnClickListener(this);
        tabAccounts.setOnClickListener(this);

        // Only on a fresh start. After recreation the fragment manager restores the fragment that
        // was showing.
        if (savedInstanceState == null) {
            showPage(tabChats, new ChatListFragment());
        }

        // 网络恢复时由 NetworkHelper 重连 Netty
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // registerDefaultNetworkCallback exists only from API 24, hence the version check.
            networkHelper = new NetworkHelper();
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            connectivityManager.registerDefaultNetworkCallback(networkHelper);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the same instance that was registered. This is skipped when nothing was
        // registered.
        if (networkHelper != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkHelper);
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab click builds a new fragment, so a page's state is not kept between switches.
        switch (v.getId()) {
            case R.id.main_search:
                startActivity(new Intent(this, SearchAccountActivity.class));
                break;
            case R.id.main_yanji:
                startActivity(new Intent(this, YanjiActivity.class));
                break;
            case R.id.tab_chats:
                showPage(tabChats, new ChatListFragment());
                break;
            case R.id.tab_contacts:
                showPage(tabContacts, new ContactsFragment());
                break;
            case R.id.tab_accounts:
                showPage(tabAccounts, new AccountsFragment());
                break;
            default:
                break;
        }
    }

    /**
     * 切换页面：标题取底部栏文字，选中项高亮
     */
    private void showPage(TextView tab, Fragment fragment) {
        // replace removes the previous page from the container. commitNow applies this
        // synchronously, so the page is in place before the title and colors change.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .commitNow();
        // The title is taken from the tab's own text, so renaming a tab in the layout also renames
        // the page title.
        getSupportActionBar().setTitle(tab.getText());
        // All three tabs are reset to gray before the chosen one is colored, so only one tab stays
        // highlighted.
        int gray = ContextCompat.getColor(this, R.color.gray);
        tabChats.setTextColor(gray);
        tabContacts.setTextColor(gray);
        tabAccounts.setTextColor(gray);
        tab.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }
}
