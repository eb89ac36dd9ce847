/*
 * Receives Getui SDK callbacks and acts only on a newly assigned client ID. It posts that ID to
 * the app server together with the signed-in account and token, then stores it in AppConfig. Every
 * other callback is left empty.
 */
package com.telteza.yushu.getui;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.net.OkHttpService;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MsgIntentService extends GTIntentService {

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {

    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {

    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        // The new ID is passed in directly, so the upload does not depend on AppConfig.setGtId
        // having run first.
        replaceGetuiId(clientid);
        AppConfig.setGtId(clientid);
        Log.e("GTIntentService", "onReceiveClientId -> clientid = " + clientid);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {

    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {

    }

    private void replaceGetuiId(String getuiId) {
        // Failures are ignored and the response is only closed, so the upload is fire-and-forget
        // with no retry.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing releases the response body and its connection back to OkHttp.
                response.close();
            }
        };
        String url = "http://api.app.example/getui/write";
        // Both operator and linoNo carry the current account number, token comes from
        // AppConfig.getToken(), and getuiId is the new client ID.
        JSONObject json = new JSONObject();
        json.put("operator", AppConfig.getLinoNo());
        json.put("token", AppConfig.getToken());
        json.put("linoNo", AppConfig.getLinoNo());
        json.put("getuiId", getuiId);
        OkHttpService.asynPost(url, json, callback);
    }
}
