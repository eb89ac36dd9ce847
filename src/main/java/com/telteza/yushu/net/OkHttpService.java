/*
 * Wraps one shared OkHttpClient, with a 10 s connect timeout and a 20 s read timeout, behind
 * static helpers. Each helper builds a request and either runs it synchronously and returns the
 * Response, or enqueues it and hands the result to an OkHttp Callback. Every public helper first
 * calls getInstance(), whose first call constructs the service and so assigns the static client.
 * The helpers then read client directly, so that call must come first. Bodies are fastjson
 * JSONObject text, a caller-built multipart body, or multipart forms that attach a file under
 * fileAvatar with identity fields from AppConfig.
 */
package com.telteza.yushu.net;

import com.alibaba.fastjson.JSONObject;
import com.telteza.yushu.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * OkHttp 工具类
 */

public class OkHttpService {
    /**
     * This is assigned only in the private constructor, so it stays null until getInstance() has
     * run once.
     */
    private static OkHttpClient client; // 只创建一个
    /**
     * The service is created lazily, and creating it is what sets client.
     */
    private static OkHttpService service;
    /**
     * This is the content type for the JSON bodies built in createRequest(url, method, json).
     */
    private static final MediaType MEDIA_TYPE      = MediaType.parse("application/json; charset=utf-8");
    /**
     * These are constants so that the switch in createRequest can use them as case labels.
     */
    private static final String    METHOD_GET      = "GET";
    private static final String    METHOD_POST     = "POST";


    private OkHttpService() {
        client = new OkHttpClient.Builder()
                                 .connectTimeout(10, TimeUnit.SECONDS)
                                 .readTimeout(20, TimeUnit.SECONDS)
                                 .build();
    }

    /**
     * The first call creates the service, and later calls return the same one. Callers ignore the
     * result and rely on the side effect that client is now set.
     */
    private static OkHttpService getInstance() {
        if (service == null) {
            service = new OkHttpService();
        }
        return service;
    }

    // 创建 Request
    private static Request createRequest(String url, String method, JSONObject json) {
        // A null json gives no body. The GET helpers always pass null here.
        RequestBody body = json != null ? RequestBody.create(MEDIA_TYPE, json.toJSONString()):null;

        Request.Builder builder = new Request.Builder().url(url);
        // A string switch calls equals on method, so method must not be null. The shown callers
        // pass only the two constants.
        switch (method) {
            case METHOD_GET:
                // Request.Builder defaults to GET, so no method call is needed here.
                return builder.build();
            case METHOD_POST:
                return builder.post(body).build();
            default:
                // Any other method string yields null instead of a request.
                return null;
        }
    }

    /**
     * 上传头像
     */
    private static Request createRequest(String url, File file) {

        // The linoNo and operator parts both get AppConfig.getLinoNo(), and token gets
        // AppConfig.getToken(). The file goes under fileAvatar with its own file name and a
        // generic binary type.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("linoNo", AppConfig.getLinoNo())
                .addFormDataPart("operator", AppConfig.getLinoNo())
                .addFormDataPart("token", AppConfig.getToken())
                .addFormDataPart("fileAvatar", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file)) // 文件上传添加请求体类型
                .build();
        return new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
    }

    /**
     * 上传群头像
     * @param groupId 群组ID
     */
    private static Request createRequest(String url, File file, String groupId) {
        // This is the same form as the personal avatar upload, except that groupId takes the place
        // of linoNo.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("groupId", groupId)
                .addFormDataPart("operator", AppConfig.getLinoNo())
                .addFormDataPart("token", AppConfig.getToken())
                .addFormDataPart("fileAvatar", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        return new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
    }

    /**
     * 以多部分请求体创建 POST 请求
     */
    private static Request createRequest(String url, MultipartBody body) {
        // Unlike the file overloads, this adds no AppConfig fields and posts the body exactly as
        // given.
        return new Request.Builder()
                .url(url)
                .post(body)
                .build();
    }

    /**
     * 同步GET请求
     * @param url 链接
     * @return 请求的 Response 对象
     */
    public static Response syncGet(String url) throws IOException {
        // This must run before client is read. On the first call it creates the client.
        getInstance();
        // 创建 Request 对象
        Request request = createRequest(url, METHOD_GET, null);
        // 发起同步请求，获得 Response 对象
        return client.newCall(request).execute();
    }

    /**
     * 同步POST请求
     * @param url  链接
     * @param json 请求体
     * @return 请求的 Response 对象
     */
    public static Response syncPost(String url, JSONObject json) throws IOException {
        getInstance();
        Request request = createRequest(url, METHOD_POST, json);
        // execute() blocks the calling thread until a response arrives. It throws IOException on a
        // timeout or I/O error. The caller owns the returned Response and must close it.
        return client.newCall(request).execute();
    }

    /**
     * 上传文件同步请求
     * @throws IOException
     */
    public static Response syncPost(String url, MultipartBody body) throws IOException {
        getInstance();
        Request request = createRequest(url, body);
        return client.newCall(request).execute();
    }

    /**
     * 发起异步GET请求
     * @param url      链接
     * @param callback 回调接口，可以处理回调数据（成功及失败）
     */
    public static void asynGet(String url, Callback callback) {
        getInstance();
        Request request = createRequest(url, METHOD_GET, null);
        // enqueue() returns at once. OkHttp runs the call on its dispatcher threads and reports
        // success or failure to callback there, not on the caller's thread.
        client.newCall(request).enqueue(callback);
    }

    /**
     * 发起异步POST请求
     * @param url      链接
     * @param json     json对象
     * @param callback 回调接口
     */
    public static void asynPost(String url, JSONObject json, Callback callback) {
        getInstance();
        Request request = createRequest(url, METHOD_POST, json);
        client.newCall(request).enqueue(callback);
    }

    /**
     * 上传头像
     */
    public static void asynPost(String url, File file, Callback callback) {
        getInstance();
        // The file is read only when OkHttp writes the body, so it must still exist at that point.
        Request request = createRequest(url, file);
        client.newCall(request).enqueue(callback);
    }

    // 上传群组头像
    public static void asynPost(String url, File file, String groupId, Callback callback) {
        getInstance();
        // The groupId is sent as a plain form field next to the file.
        Request request = createRequest(url, file, groupId);
        client.newCall(request).enqueue(callback);
    }
}
