package com.telteza.yushu.getui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.telteza.yushu.AppTestBase;
import com.telteza.yushu.config.AppConfig;

import org.junit.Test;

public class MsgIntentServiceTest extends AppTestBase {

    /** Signing in registers push; the client id reaches onReceiveClientId and is kept in AppConfig. */
    @Test
    public void signInKeepsPushClientId() {
        signInByPhone();
        String clientId = context().getSharedPreferences("getui", Context.MODE_PRIVATE).getString("clientid", null);
        assertNotNull(clientId);
        assertEquals(clientId, AppConfig.getGtId());
    }
}
