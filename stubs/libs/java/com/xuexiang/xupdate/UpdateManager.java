// Stand-in for XUpdate (com.xuexiang.xupdate.UpdateManager and its Builder): fetches the version
// url, parses it with the given parser and, on the main thread, offers a newer version in a
// dialog or says 已是最新版本 / 检查更新失败.
package com.xuexiang.xupdate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdateParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UpdateManager {

    private static final String TAG = "XUpdate";
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Context context;
    private final String updateUrl;
    private final IUpdateParser parser;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UpdateManager(Builder builder) {
        context = builder.context;
        updateUrl = builder.updateUrl;
        parser = builder.parser;
    }

    public static class Builder {
        private final Context context;
        private String updateUrl;
        private IUpdateParser parser;

        Builder(Context context) {
            this.context = context;
        }

        public Builder updateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder updateParser(IUpdateParser parser) {
            this.parser = parser;
            return this;
        }

        public void update() {
            new UpdateManager(this).update();
        }
    }

    /** GET the url on OkHttp's thread; the answer is shown on the main thread. */
    public void update() {
        Request request;
        try {
            request = new Request.Builder().url(updateUrl).get().build();
        } catch (RuntimeException e) {
            Log.e(TAG, "bad update url " + updateUrl, e);
            toast("检查更新失败");
            return;
        }
        // Sends the check through its own OkHttpClient, unlike XUpdate, which sends it through the
        // IUpdateHttpService the app sets up.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "check failed", e);
                mainHandler.post(() -> toast("检查更新失败"));
            }

            @Override
            public void onResponse(Call call, Response response) {
                final UpdateEntity entity;
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    entity = parser.parseJson(body.string());
                } catch (Exception e) {
                    Log.e(TAG, "check failed", e);
                    mainHandler.post(() -> toast("检查更新失败"));
                    return;
                }
                mainHandler.post(() -> show(entity));
            }
        });
    }

    private void show(UpdateEntity entity) {
        if (entity == null || !entity.isHasUpdate() || entity.getVersionCode() <= installedVersionCode()) {
            toast("已是最新版本");
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        final String url = entity.getDownloadUrl();
        String name = entity.getVersionName() == null ? "" : entity.getVersionName();
        try {
            new AlertDialog.Builder(context)
                    .setTitle("发现新版本 " + name)
                    .setMessage(entity.getUpdateContent())
                    .setPositiveButton("立即更新", (dialog, which) -> openDownload(url))
                    .setNegativeButton("取消", null)
                    .show();
        } catch (RuntimeException e) {
            // not an Activity context: no window for a dialog
            Log.e(TAG, "cannot show the update dialog", e);
            toast("发现新版本 " + name);
        }
    }

    /**
     * Hands the url to whatever app can view it, unlike XUpdate, which downloads the APK itself
     * and shows the download's progress.
     */
    private void openDownload(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            toast("无法打开下载地址");
        }
    }

    private int installedVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private void toast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
