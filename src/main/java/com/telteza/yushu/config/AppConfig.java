/*
 * Holds the logged-in account's number, token, account record and push id in static fields, next
 * to fixed server and contacts constants. The number and token getters fall back to the "account"
 * SharedPreferences file when memory holds nothing. getAccount looks the record up through LitePal
 * by that number and caches it.
 */
package com.telteza.yushu.config;

import android.content.Context;

import com.telteza.yushu.database.Account;

import org.litepal.LitePal;
import org.litepal.LitePalApplication;

public class AppConfig {
    /**
     *  登入账户的 linoNo
     */
    private static String linoNo;

    private static String token;

    private static Account account;

    private static String gtId;

    /**
     * 通讯录消息的对象ID
     */
    public static final String CONTACTS_ID = "2002";
    public static final String CONTACTS_AVATAR = "contacts";
    public static final String CONTACTS_NAME = "通讯录消息";

    /**
     * 服务器IP地址
     */
    public static final String SERVER_HOST = System.getProperty("yushu.server.host", "203.0.113.10");
    public static final int NETTY_PORT = 5555;
    /**
     * Base URL that the adapters prepend to relative image paths.
     */
    public static final String SERVER_IP = "http://api.app.example";


    public static String getLinoNo() {
        // An empty string also counts as unset; the stored value is returned without being cached,
        // and "" comes back if nothing was saved.
        if (linoNo != null && !linoNo.equals("")) {
            return linoNo;
        } else {
            return LitePalApplication.getContext().getSharedPreferences("account", Context.MODE_PRIVATE).getString("linoNo", "");
        }
    }

    /**
     * Only the in-memory value changes; the preferences file is not written here.
     */
    public static void setLinoNo(String linoNo) {
        AppConfig.linoNo = linoNo;
    }

    public static String getToken() {
        if (token != null && !token.equals("")) {
            return token;
        } else {
            return LitePalApplication.getContext().getSharedPreferences("account", Context.MODE_PRIVATE).getString("token", "");
        }
    }

    public static void setToken(String token) {
        AppConfig.token = token;
    }

    /**
     * No fallback, so this stays null until setGtId is called.
     */
    public static String getGtId() {
        return gtId;
    }

    public static void setGtId(String gtId) {
        AppConfig.gtId = gtId;
    }

    public static Account getAccount() {

        // A null query result is not cached, so the database is queried again on the next call.
        if (account == null) {
            account = LitePal.where("linoNo=?", getLinoNo()).findFirst(Account.class);
        }
        return account;
    }

    public static void setAccount(Account account) {
        AppConfig.account = account;
    }
}
