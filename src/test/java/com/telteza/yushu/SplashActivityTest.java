/*
 * Starts SplashActivity under different stored preferences and checks where it leads. On a first
 * start it shows the agreement dialog; with a token already stored it signs in by token. Agreement
 * is kept under "agree" in the "agreement" preferences and the token in the "account" preferences.
 * Both are written with commit, so they are stored before the screen opens.
 */
package com.telteza.yushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.telteza.yushu.database.Account;
import com.telteza.yushu.netty.NettyClient;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowDialog;

public class SplashActivityTest extends AppTestBase {

    /** The first start shows the version and the agreement; 暂不使用 closes, 同意 is kept and, without a token, leads to the login. */
    @Test
    public void firstStartAsksForAgreement() {
        SharedPreferences agreement = context().getSharedPreferences("agreement", Context.MODE_PRIVATE);
        // No "agree" is stored yet, so the agreement dialog is shown.
        SplashActivity refused = open(SplashActivity.class);
        assertEquals("V 1.0.0", ((TextView) refused.findViewById(R.id.version)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining finishes the splash and leaves "agree" false.
        waitFor("the splash to close", refused::isFinishing);
        assertFalse(agreement.getBoolean("agree", false));

        // The second start asks again, because declining stored nothing.
        SplashActivity splash = open(SplashActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After agreeing with no token stored, the next screen is LoginActivity.
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(agreement.getBoolean("agree", false));
    }

    /** With a stored token the start signs in by token: Account saved, chat connection, main screen. */
    @Test
    public void storedTokenSignsIn() {
        // A real token is obtained by phone login: first request a code for a new number, then
        // sign in with that code.
        String phone = newPhone();
        post("http://api.app.example/accounts/phone/code", "phone", phone);
        JSONObject data = post("http://api.app.example/accounts/login/phone", "phone", phone, "code", phoneCode(phone)).getJSONObject("data");
        String linoNo = data.getString("linoNo");
        context().getSharedPreferences("agreement", Context.MODE_PRIVATE).edit().putBoolean("agree", true).commit();
        context().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("linoNo", linoNo).putString("token", data.getString("token")).commit();

        SplashActivity splash = open(SplashActivity.class);
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // Token sign-in saves an Account row, found by the number, that holds the phone used to
        // sign in.
        assertEquals(phone, LitePal.where("linoNo = ?", linoNo).findFirst(Account.class).getPhone());
        // Token sign-in also brings up the chat connection, checked by polling
        // NettyClient.isActive.
        waitFor("the chat connection", NettyClient::isActive);
    }
}
