package com.telteza.yushu;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telteza.yushu.config.AppConfig;

import org.junit.Test;

public class LoginActivityTest extends AppTestBase {

    /** J3: password login stores the account and opens the main screen. */
    @Test
    public void passwordLoginOpensMainScreen() {
        Intent next = signIn(ALICE, PASSWORD);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = context().getSharedPreferences("account", Context.MODE_PRIVATE);
        assertEquals(ALICE, prefs.getString("linoNo", ""));
        assertEquals(32, prefs.getString("token", "").length());
        assertEquals(ALICE, AppConfig.getAccount().getLinoNo());
    }
}
