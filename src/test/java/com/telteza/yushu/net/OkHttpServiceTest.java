/*
 * Calls each OkHttpService entry point against the app server and checks the parsed JSON answers.
 * Uploaded files are fetched back and compared byte for byte. use() copies the number and token
 * from a login answer into AppConfig, and the request bodies below take their credentials from
 * there.
 */
package com.telteza.yushu.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telteza.yushu.AppTestBase;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.paradigm.yanji.YanjiTestBase;
import com.telteza.yushu.util.MD5Utils;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpServiceTest extends AppTestBase {

    /** Sync and async GET and POST, a multipart post, the avatar and group-avatar uploads. */
    @Test
    public void talksToTheServer() throws Exception {
        // Signs in a freshly created account, posting the password hashed by MD5Utils rather than
        // in plain text.
        use(post(URL.LOGIN_PWD, "linoNo", newAccount("旧名"), "password", MD5Utils.parseStrToMd5L32(PASSWORD)));

        // syncGet returns the Response itself; its body can be read only once.
        assertEquals("1.1.0", JSON.parseObject(OkHttpService.syncGet(URL.VERSION).body().string())
                .getJSONObject("data").getString("versionName"));
        assertEquals("200", async(cb -> OkHttpService.asynGet(URL.YANJI_NEWS, cb)).getString("status"));
        // The signed-in account is both operator and target of the update; the answer echoes the
        // new pen name.
        JSONObject update = new JSONObject(Map.of("operator", AppConfig.getLinoNo(), "token", AppConfig.getToken(),
                "linoNo", AppConfig.getLinoNo(), "penName", "新人"));
        assertEquals("新人", async(cb -> OkHttpService.asynPost(URL.ACCOUNT_UPDATE, update, cb))
                .getJSONObject("data").getString("penName"));

        File png = YanjiTestBase.png("up.png");
        // The form fields carry the credentials and the news settings, and the file part has no
        // media type.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("operator", AppConfig.getLinoNo()).addFormDataPart("token", AppConfig.getToken())
                .addFormDataPart("newsScope", "4").addFormDataPart("newsType", "2")
                .addFormDataPart("files", "up.png", RequestBody.create(null, png)).build();
        JSONObject news = JSON.parseObject(OkHttpService.syncPost(URL.YANJI_PUBLISH_NEWS, body).body().string());
        // The answer gives the stored path under newsMedia.file1; assertFile fetches it from
        // SERVER_IP plus that path.
        assertFile(png, news.getJSONObject("data").getJSONObject("newsMedia").getString("file1"));
        assertFile(png, async(cb -> OkHttpService.asynPost(URL.UPDATE_AVATAR, png, cb))
                .getJSONObject("data").getString("avatar"));

        // The group avatar upload for group 100002 runs as CAROL, so the session is switched
        // first.
        use(post(URL.LOGIN_PWD, "linoNo", CAROL, "password", MD5Utils.parseStrToMd5L32("abc123")));
        assertFile(png, async(cb -> OkHttpService.asynPost(URL.UPDATE_GROUP_AVATAR, png, "100002", cb))
                .getJSONObject("data").getString("groupAvatar"));
    }

    private static void use(JSONObject login) {
        AppConfig.setLinoNo(login.getJSONObject("data").getString("linoNo"));
        AppConfig.setToken(login.getJSONObject("data").getString("token"));
    }

    /**
     * The answer is kept in an array slot because the anonymous Callback can only capture
     * effectively final locals. onFailure leaves the slot null, so waitFor keeps waiting.
     */
    private static JSONObject async(Consumer<Callback> request) {
        String[] answer = new String[1];
        request.accept(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                answer[0] = response.body().string();
            }
        });
        return JSON.parseObject(waitFor("the answer", () -> answer[0]));
    }

    /**
     * Downloads the stored file and compares it with the local file's complete contents.
     */
    private static void assertFile(File file, String path) throws IOException {
        assertArrayEquals(Files.readAllBytes(file.toPath()), OkHttpService.syncGet(AppConfig.SERVER_IP + path).body().bytes());
    }
}
