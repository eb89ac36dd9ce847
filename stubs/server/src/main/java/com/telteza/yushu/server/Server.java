/*
 * Stand-in for the app's backend: one small in-memory server, seeded from seed.json.
 * HTTP (JDK HttpServer) serves the JSON API, uploaded files and the agreement pages;
 * a Netty server relays the chat protocol (MessageProtobuf.Msg frames with a 3-byte length prefix).
 *
 * Start: java [-Dhttp.port=80] [-Dchat.port=5555] [-Dbind.host=0.0.0.0] [-Ddata.dir=DIR]
 *        -jar target/yushu-server.jar [seed.json]
 */
package com.telteza.yushu.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telteza.yushu.protobuf.MessageProtobuf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.util.AttributeKey;

/**
 * Keeps the app's backend state in memory: main loads seed.json into static maps, then starts a
 * JDK HttpServer for the JSON routes, uploaded files and fixed agreement pages, and a Netty server
 * for chat frames. Each routed HTTP call is parsed into a Req and its handler runs inside
 * synchronized(LOCK), so handlers touch the shared maps one at a time; a thrown Fail becomes a
 * status/msg reply. Chat frames are relayed only after a token handshake (type 1001), and frames
 * for users with no active connection queue in offline until their next handshake. Nothing is
 * written back to the seed file.
 */
public class Server {

    private static final int NEWS_PAGE = 5;
    private static final int COMMENT_PAGE = 10;
    private static final Pattern PHONE = Pattern.compile("1[3-9]\\d{9}");
    private static final Pattern MD5 = Pattern.compile("[0-9a-fA-F]{32}");
    private static final SecureRandom RANDOM = new SecureRandom();

    // ---------------------------------------------------------------- data

    static class Account {
        String linoNo, password, token, phone, fullName, penName, university, college, gender, avatar, getuiId;
    }

    static class Group {
        String groupId, groupName, groupAvatar, owner;
        int groupClassify;
        Set<String> members = new LinkedHashSet<>();
    }

    static class Post {
        long newsId, createTime;
        String linoNo, location, newsText, newsMedia, newsScope;
        int newsType;
        Set<String> likes = new LinkedHashSet<>();
    }

    static class Comment {
        long commentId, newsId, createTime;
        String linoNo, commentContent;
    }

    static class Answer {
        long answerId, commentId, createTime;
        String linoNo, answerContent;
    }

    static class Apply {
        String linoNo, addressee, postscript;
        int type, status;
        long createTime;
    }

    /** Failure answered as {"status": status, "msg": msg}. */
    static class Fail extends RuntimeException {
        final String status;

        Fail(String status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    static final Object LOCK = new Object();
    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, String> codes = new HashMap<>();
    static final Map<String, Set<String>> friends = new HashMap<>();
    static final Map<String, Group> groups = new LinkedHashMap<>();
    static final TreeMap<Long, Post> posts = new TreeMap<>();
    static final TreeMap<Long, Comment> comments = new TreeMap<>();
    static final TreeMap<Long, Answer> answers = new TreeMap<>();
    static final Map<String, Set<String>> follows = new HashMap<>();
    static final List<Apply> applies = new ArrayList<>();
    static JSONObject version = new JSONObject();

    static Path dataDir;
    static Path seedFilesDir;

    // ---------------------------------------------------------------- start

    public static void main(String[] args) throws Exception {
        File seed = findSeed(args);
        loadSeed(seed);
        seedFilesDir = seed.getAbsoluteFile().getParentFile().toPath().resolve("files");
        String dir = System.getProperty("data.dir");
        dataDir = dir != null ? Files.createDirectories(Path.of(dir)) : Files.createTempDirectory("yushu-server-");
        dataDir = dataDir.toAbsolutePath().normalize();

        String host = System.getProperty("bind.host", "0.0.0.0");
        int httpPort = Integer.parseInt(System.getProperty("http.port", "80"));
        int chatPort = Integer.parseInt(System.getProperty("chat.port", "5555"));

        HttpServer http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", Server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        EventLoopGroup boss = new NioEventLoopGroup(1);
        EventLoopGroup workers = new NioEventLoopGroup();
        Channel chat = new ServerBootstrap()
                .group(boss, workers)
                .channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ChannelPipeline p = ch.pipeline();
                        p.addLast(new LengthFieldBasedFrameDecoder(16 * 1024 * 1024, 0, 3, 0, 3));
                        p.addLast(new LengthFieldPrepender(3));
                        p.addLast(new ProtobufDecoder(MessageProtobuf.Msg.getDefaultInstance()));
                        p.addLast(new ProtobufEncoder());
                        p.addLast(new ChatHandler());
                    }
                })
                .bind(host, chatPort).sync().channel();

        System.out.println("seed: " + seed.getAbsolutePath() + ", files: " + dataDir);
        System.out.println("ready: http " + host + ":" + httpPort + ", chat " + host + ":" + chatPort);
        chat.closeFuture().sync();
    }

    static File findSeed(String[] args) {
        if (args.length > 0) {
            return new File(args[0]);
        }
        File cwd = new File("seed.json");
        if (cwd.isFile()) {
            return cwd;
        }
        try {
            File jar = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File beside = new File(jar.getParentFile().getParentFile(), "seed.json");
            if (beside.isFile()) {
                return beside;
            }
        } catch (Exception ignored) {
        }
        return new File("stubs/server/seed.json");
    }

    static void loadSeed(File file) throws IOException {
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                Feature.OrderedField);
        if (seed.getJSONObject("version") != null) {
            version = seed.getJSONObject("version");
        }
        for (Object o : arr(seed, "accounts")) {
            JSONObject j = (JSONObject) o;
            Account a = new Account();
            a.linoNo = j.getString("linoNo");
            a.password = j.getString("password") == null ? null : j.getString("password").toLowerCase();
            a.token = j.getString("token");
            a.phone = j.getString("phone");
            a.fullName = j.getString("fullName");
            a.penName = j.getString("penName");
            a.university = j.getString("university");
            a.college = j.getString("college");
            a.gender = j.getString("gender");
            a.avatar = j.getString("avatar");
            accounts.put(a.linoNo, a);
        }
        for (Object o : arr(seed, "friends")) {
            JSONArray pair = (JSONArray) o;
            befriend(pair.getString(0), pair.getString(1));
        }
        for (Object o : arr(seed, "groups")) {
            JSONObject j = (JSONObject) o;
            Group g = new Group();
            g.groupId = j.getString("groupId");
            g.groupName = j.getString("groupName");
            g.groupAvatar = j.getString("groupAvatar");
            g.groupClassify = j.getIntValue("groupClassify");
            g.owner = j.getString("owner");
            g.members.add(g.owner);
            for (Object m : arr(j, "members")) {
                g.members.add(m.toString());
            }
            groups.put(g.groupId, g);
        }
        for (Object o : arr(seed, "posts")) {
            JSONObject j = (JSONObject) o;
            Post p = new Post();
            p.newsId = j.getLongValue("newsId");
            p.linoNo = j.getString("linoNo");
            p.location = j.getString("location");
            p.createTime = j.getLongValue("createTime");
            p.newsType = j.getIntValue("newsType");
            p.newsText = asText(j.get("newsText"));
            p.newsMedia = asText(j.get("newsMedia"));
            p.newsScope = j.getString("newsScope");
            for (Object l : arr(j, "likes")) {
                p.likes.add(l.toString());
            }
            posts.put(p.newsId, p);
        }
        for (Object o : arr(seed, "comments")) {
            JSONObject j = (JSONObject) o;
            Comment c = new Comment();
            c.commentId = j.getLongValue("commentId");
            c.newsId = j.getLongValue("newsId");
            c.linoNo = j.getString("linoNo");
            c.commentContent = j.getString("commentContent");
            c.createTime = j.getLongValue("createTime");
            comments.put(c.commentId, c);
        }
        for (Object o : arr(seed, "answers")) {
            JSONObject j = (JSONObject) o;
            Answer an = new Answer();
            an.answerId = j.getLongValue("answerId");
            an.commentId = j.getLongValue("commentId");
            an.linoNo = j.getString("linoNo");
            an.answerContent = j.getString("answerContent");
            an.createTime = j.getLongValue("createTime");
            answers.put(an.answerId, an);
        }
        for (Object o : arr(seed, "follows")) {
            JSONArray pair = (JSONArray) o;
            follows.computeIfAbsent(pair.getString(0), k -> new LinkedHashSet<>()).add(pair.getString(1));
        }
    }

    static JSONArray arr(JSONObject j, String key) {
        JSONArray a = j.getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    /** newsText / newsMedia may be written in the seed as JSON objects; the app reads them as strings. */
    static String asText(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof String ? (String) v : JSON.toJSONString(v);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static class Req {
        String path;
        JSONObject body = new JSONObject();
        Map<String, String> query = new HashMap<>();
        Map<String, String> fields = new HashMap<>();
        List<Part> files = new ArrayList<>();

        String str(String key) {
            String v = body.getString(key);
            if (v == null) {
                v = fields.get(key);
            }
            if (v == null) {
                v = query.get(key);
            }
            return v;
        }

        List<Part> files(String name) {
            List<Part> list = new ArrayList<>();
            for (Part p : files) {
                if (name.equals(p.name)) {
                    list.add(p);
                }
            }
            return list;
        }
    }

    static class Part {
        String name, filename;
        byte[] content;
    }

    interface Api {
        JSONObject call(Req req) throws IOException;
    }

    static final Map<String, Api> ROUTES = new HashMap<>();

    static {
        ROUTES.put("/accounts/login/pwd", Server::loginPwd);
        ROUTES.put("/accounts/login/phone", Server::loginPhone);
        ROUTES.put("/accounts/login/token", Server::loginToken);
        ROUTES.put("/accounts/phone/code", Server::phoneCode);
        ROUTES.put("/accounts/update", Server::updateAccount);
        ROUTES.put("/accounts/update/avatar", Server::updateAvatar);
        ROUTES.put("/accounts/query/base", Server::queryBase);
        ROUTES.put("/apply/contacts", Server::applyContacts);
        ROUTES.put("/apply/agree", Server::applyAgree);
        ROUTES.put("/contacts/linkman", Server::linkman);
        ROUTES.put("/contacts/group", Server::contactGroups);
        ROUTES.put("/group/find", Server::groupFind);
        ROUTES.put("/group/update/avatar", Server::groupAvatar);
        ROUTES.put("/getui/write", Server::getuiWrite);
        ROUTES.put("/version", req -> {
            JSONObject j = new JSONObject(true);
            j.put("status", "200");
            j.put("data", version);
            return j;
        });
        ROUTES.put("/news/all", Server::newsAll);
        ROUTES.put("/news/campus", Server::newsCampus);
        ROUTES.put("/news/friends", Server::newsFriends);
        ROUTES.put("/news/publish", Server::newsPublish);
        ROUTES.put("/news/likes", Server::likesAdd);
        ROUTES.put("/news/likes/cancel", Server::likesCancel);
        ROUTES.put("/news/likes/is", Server::likesIs);
        ROUTES.put("/comment/add", Server::commentAdd);
        ROUTES.put("/comment/get", Server::commentGet);
        ROUTES.put("/answer/get", Server::answerGet);
        ROUTES.put("/follow/follow", Server::follow);
        ROUTES.put("/follow/followed", Server::followed);
        ROUTES.put("/follow/fans", Server::fans);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            if ("GET".equals(ex.getRequestMethod())) {
                if (path.startsWith("/files/")) {
                    serveFile(ex, path.substring("/files/".length()));
                    return;
                }
                if (path.equals("/agreement/service.html")) {
                    send(ex, 200, "text/html; charset=utf-8", page("服务协议",
                            "欢迎使用本应用。使用本服务即表示您同意遵守相关法律法规，文明交流，不发布违法或侵权内容。"));
                    return;
                }
                if (path.equals("/agreement/privacy.html")) {
                    send(ex, 200, "text/html; charset=utf-8", page("隐私政策",
                            "我们仅收集提供服务所必需的信息（手机号、昵称、学校等），不会向第三方出售您的个人信息。"));
                    return;
                }
                if (path.equals("/app.apk")) {
                    send(ex, 200, "application/vnd.android.package-archive",
                            "stand-in apk".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            Api api = ROUTES.get(path);
            if (api == null) {
                sendJson(ex, 404, fail("404", "接口不存在"));
                return;
            }
            JSONObject out;
            try {
                Req req = parse(ex, path);
                synchronized (LOCK) {
                    out = api.call(req);
                }
            } catch (Fail f) {
                out = fail(f.status, f.getMessage());
            }
            sendJson(ex, 200, out);
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, fail("500", "服务器内部错误"));
        } finally {
            ex.close();
        }
    }

    static Req parse(HttpExchange ex, String path) throws IOException {
        Req req = new Req();
        req.path = path;
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String kv : rawQuery.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i);
                String v = i < 0 ? "" : kv.substring(i + 1);
                req.query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!m.find()) {
                throw new Fail("400", "请求格式错误");
            }
            parseMultipart(body, m.group(1), req);
        } else if (body.length > 0) {
            try {
                JSONObject json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                if (json != null) {
                    req.body = json;
                }
            } catch (Exception e) {
                throw new Fail("400", "请求格式错误");
            }
        }
        return req;
    }

    static void parseMultipart(byte[] body, String boundary, Req req) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");
        Pattern filePattern = Pattern.compile("filename=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next - 2;
            int headerEnd = indexOf(body, headEnd, start);
            if (headerEnd >= 0 && headerEnd <= end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, end);
                Matcher n = namePattern.matcher(headers);
                Matcher f = filePattern.matcher(headers);
                if (n.find()) {
                    if (f.find()) {
                        Part p = new Part();
                        p.name = n.group(1);
                        p.filename = f.group(1);
                        p.content = content;
                        req.files.add(p);
                    } else {
                        req.fields.put(n.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static void serveFile(HttpExchange ex, String rel) throws IOException {
        Path file = null;
        for (Path root : new Path[]{dataDir, seedFilesDir}) {
            Path candidate = root.resolve(rel).normalize();
            if (candidate.startsWith(root) && Files.isRegularFile(candidate)) {
                file = candidate;
                break;
            }
        }
        if (file == null) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString().toLowerCase();
        String type = "application/octet-stream";
        if (name.endsWith(".png")) {
            type = "image/png";
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            type = "image/jpeg";
        } else if (name.endsWith(".gif")) {
            type = "image/gif";
        } else if (name.endsWith(".webp")) {
            type = "image/webp";
        } else if (name.endsWith(".mp4")) {
            type = "video/mp4";
        }
        send(ex, 200, type, Files.readAllBytes(file));
    }

    static byte[] page(String title, String text) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h2>" + title + "</h2><p>" + text + "</p></body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    static void sendJson(HttpExchange ex, int code, JSONObject json) throws IOException {
        send(ex, code, "application/json; charset=utf-8",
                JSON.toJSONString(json, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static JSONObject ok(Object data) {
        return ok("成功", data);
    }

    static JSONObject ok(String msg, Object data) {
        JSONObject j = new JSONObject(true);
        j.put("status", "200");
        j.put("msg", msg);
        j.put("data", data);
        return j;
    }

    static JSONObject fail(String status, String msg) {
        JSONObject j = new JSONObject(true);
        j.put("status", status);
        j.put("msg", msg);
        j.put("data", null);
        return j;
    }

    // ---------------------------------------------------------------- helpers

    /** Checks operator + token and returns the operator's account. */
    static Account auth(Req req) {
        Account a = accounts.get(req.str("operator"));
        String token = req.str("token");
        if (a == null || a.token == null || !a.token.equals(token)) {
            throw new Fail("401", "登录已失效，请重新登录");
        }
        return a;
    }

    /** The linoNo the request acts for must be the operator's own. */
    static void requireSelf(Req req, Account a) {
        String linoNo = req.str("linoNo");
        if (linoNo != null && !linoNo.equals(a.linoNo)) {
            throw new Fail("403", "无权操作");
        }
    }

    static String require(Req req, String key, String msg) {
        String v = req.str(key);
        if (v == null || v.trim().isEmpty()) {
            throw new Fail("400", msg);
        }
        return v.trim();
    }

    static Account accountByIdOrPhone(String id) {
        Account a = accounts.get(id);
        if (a != null) {
            return a;
        }
        for (Account x : accounts.values()) {
            if (id.equals(x.phone)) {
                return x;
            }
        }
        return null;
    }

    static void ensureToken(Account a) {
        if (a.token == null) {
            a.token = UUID.randomUUID().toString().replace("-", "");
        }
    }

    static void befriend(String a, String b) {
        friends.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
        friends.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
    }

    static boolean areFriends(String a, String b) {
        return friends.getOrDefault(a, Set.of()).contains(b);
    }

    static String saveFile(String folder, Part part) throws IOException {
        String ext = "";
        int dot = part.filename == null ? -1 : part.filename.lastIndexOf('.');
        if (dot >= 0 && part.filename.substring(dot + 1).matches("[A-Za-z0-9]{1,8}")) {
            ext = part.filename.substring(dot).toLowerCase();
        }
        String name = UUID.randomUUID().toString().replace("-", "") + ext;
        Path dir = Files.createDirectories(dataDir.resolve(folder));
        Files.write(dir.resolve(name), part.content);
        return "/files/" + folder + "/" + name;
    }

    static long parseLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static JSONObject accountJson(Account a) {
        JSONObject j = new JSONObject(true);
        j.put("linoNo", a.linoNo);
        j.put("token", a.token);
        j.put("phone", a.phone);
        j.put("fullName", a.fullName);
        j.put("penName", a.penName);
        j.put("university", a.university);
        j.put("college", a.college);
        j.put("gender", a.gender);
        j.put("avatar", a.avatar);
        return j;
    }

    static JSONObject baseJson(Account a) {
        JSONObject j = new JSONObject(true);
        j.put("linoNo", a.linoNo);
        j.put("penName", a.penName);
        j.put("university", a.university);
        j.put("avatar", a.avatar);
        j.put("fullName", a.fullName);
        return j;
    }

    static JSONObject groupJson(Group g) {
        JSONObject j = new JSONObject(true);
        j.put("groupId", g.groupId);
        j.put("groupName", g.groupName);
        j.put("groupAvatar", g.groupAvatar);
        j.put("groupClassify", g.groupClassify);
        j.put("groupMember", String.join(",", g.members));
        j.put("owner", g.owner);
        return j;
    }

    static JSONObject postJson(Post p) {
        Account author = accounts.get(p.linoNo);
        int commentCount = 0;
        for (Comment c : comments.values()) {
            if (c.newsId == p.newsId) {
                commentCount++;
            }
        }
        JSONObject j = new JSONObject(true);
        j.put("newsId", String.valueOf(p.newsId));
        j.put("linoNo", p.linoNo);
        j.put("penName", author == null ? null : author.penName);
        j.put("avatar", author == null ? null : author.avatar);
        j.put("location", p.location);
        j.put("createTime", String.valueOf(p.createTime));
        j.put("newsType", p.newsType);
        j.put("newsText", p.newsText);
        j.put("newsMedia", p.newsMedia);
        j.put("newsLikes", p.likes.size());
        j.put("newsComments", commentCount);
        j.put("newsScope", p.newsScope);
        return j;
    }

    static JSONObject followJson(Account a) {
        JSONObject j = new JSONObject(true);
        j.put("linoNo", a.linoNo);
        j.put("penName", a.penName);
        j.put("avatar", a.avatar);
        return j;
    }

    /** Whether viewer (may be null for anonymous) may see the post. */
    static boolean visible(Post p, Account viewer) {
        String me = viewer == null ? null : viewer.linoNo;
        switch (String.valueOf(p.newsScope)) {
            case "1":
                return true;
            case "2":
                Account author = accounts.get(p.linoNo);
                return viewer != null && (p.linoNo.equals(me) || (author != null && author.university != null
                        && author.university.equals(viewer.university)));
            case "3":
                return me != null && (p.linoNo.equals(me) || areFriends(p.linoNo, me));
            default:
                return p.linoNo.equals(me);
        }
    }

    interface PostFilter {
        boolean test(Post p);
    }

    /** Newest first, NEWS_PAGE posts with newsId smaller than the cursor ("" = from the newest). */
    static JSONArray newsPage(String cursor, PostFilter filter) {
        long before = parseLong(cursor, Long.MAX_VALUE);
        JSONArray out = new JSONArray();
        for (Post p : posts.headMap(before, false).descendingMap().values()) {
            if (filter.test(p)) {
                out.add(postJson(p));
                if (out.size() == NEWS_PAGE) {
                    break;
                }
            }
        }
        return out;
    }

    static Post post(Req req, Account viewer) {
        Post p = posts.get(parseLong(req.str("newsId"), -1));
        if (p == null || !visible(p, viewer)) {
            throw new Fail("404", "该言记不存在");
        }
        return p;
    }

    // ---------------------------------------------------------------- accounts

    static JSONObject loginPwd(Req req) {
        String id = require(req, "linoNo", "请输入账号");
        String password = require(req, "password", "请输入密码");
        Account a = accountByIdOrPhone(id);
        if (a == null || a.password == null || !a.password.equalsIgnoreCase(password)) {
            throw new Fail("400", "账号或密码错误");
        }
        ensureToken(a);
        return ok("登录成功", accountJson(a));
    }

    static JSONObject phoneCode(Req req) {
        String phone = require(req, "phone", "请输入手机号");
        if (!PHONE.matcher(phone).matches()) {
            throw new Fail("400", "手机号格式错误");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("phone code: " + phone + " -> " + code);
        return ok("验证码已发送", null);
    }

    static JSONObject loginPhone(Req req) {
        String phone = require(req, "phone", "请输入手机号");
        String code = require(req, "code", "请输入验证码");
        if (!code.equals(codes.get(phone))) {
            throw new Fail("400", "验证码错误");
        }
        codes.remove(phone);
        Account a = accountByIdOrPhone(phone);
        if (a == null || !phone.equals(a.phone)) {
            a = new Account();
            do {
                a.linoNo = String.valueOf(10000000 + RANDOM.nextInt(90000000));
            } while (accounts.containsKey(a.linoNo));
            a.phone = phone;
            accounts.put(a.linoNo, a);
            System.out.println("new account: " + a.linoNo + " for " + phone);
        }
        ensureToken(a);
        return ok("登录成功", accountJson(a));
    }

    static JSONObject loginToken(Req req) {
        Account a = accounts.get(req.str("linoNo"));
        if (a == null || a.token == null || !a.token.equals(req.str("token"))) {
            throw new Fail("401", "登录已失效，请重新登录");
        }
        return ok("登录成功", accountJson(a));
    }

    static JSONObject updateAccount(Req req) {
        Account a = auth(req);
        requireSelf(req, a);
        boolean changed = false;
        String v;
        if ((v = req.str("phone")) != null) {
            if (!PHONE.matcher(v).matches()) {
                throw new Fail("400", "手机号格式错误");
            }
            Account other = accountByIdOrPhone(v);
            if (other != null && other != a) {
                throw new Fail("400", "该手机号已被绑定");
            }
            a.phone = v;
            changed = true;
        }
        if ((v = req.str("fullName")) != null) {
            a.fullName = v;
            changed = true;
        }
        if ((v = req.str("penName")) != null) {
            a.penName = v;
            changed = true;
        }
        if ((v = req.str("university")) != null) {
            a.university = v;
            changed = true;
        }
        if ((v = req.str("college")) != null) {
            a.college = v;
            changed = true;
        }
        if ((v = req.str("gender")) != null) {
            if (!v.equals("1") && !v.equals("0")) {
                throw new Fail("400", "性别取值错误");
            }
            a.gender = v;
            changed = true;
        }
        if ((v = req.str("password")) != null) {
            if (!MD5.matcher(v).matches()) {
                throw new Fail("400", "密码格式错误");
            }
            a.password = v.toLowerCase();
            changed = true;
        }
        if (!changed) {
            throw new Fail("400", "没有要修改的内容");
        }
        return ok("修改成功", accountJson(a));
    }

    static JSONObject updateAvatar(Req req) throws IOException {
        Account a = auth(req);
        requireSelf(req, a);
        List<Part> files = req.files("fileAvatar");
        if (files.isEmpty()) {
            throw new Fail("400", "请选择头像");
        }
        a.avatar = saveFile("avatar", files.get(0));
        JSONObject data = new JSONObject();
        data.put("avatar", a.avatar);
        return ok("上传成功", data);
    }

    static JSONObject queryBase(Req req) {
        auth(req);
        Account target = accounts.get(req.str("linoNo"));
        return ok(target == null ? null : baseJson(target));
    }

    static JSONObject getuiWrite(Req req) {
        Account a = auth(req);
        requireSelf(req, a);
        a.getuiId = req.str("getuiId");
        return ok(null);
    }

    // ---------------------------------------------------------------- contacts and groups

    static JSONObject applyContacts(Req req) {
        Account a = auth(req);
        requireSelf(req, a);
        String addressee = require(req, "addressee", "请选择申请对象");
        int type = (int) parseLong(req.str("type"), addressee.length() == 6 ? 2 : 1);
        if (type == 1) {
            if (!accounts.containsKey(addressee)) {
                throw new Fail("400", "查无此人");
            }
            if (addressee.equals(a.linoNo)) {
                throw new Fail("400", "不能添加自己为好友");
            }
            if (areFriends(a.linoNo, addressee)) {
                throw new Fail("400", "你们已经是好友了");
            }
        } else if (type == 2) {
            Group g = groups.get(addressee);
            if (g == null) {
                throw new Fail("400", "不存在该群聊");
            }
            if (g.members.contains(a.linoNo)) {
                throw new Fail("400", "你已在该群聊中");
            }
        } else {
            throw new Fail("400", "申请类型错误");
        }
        Apply ap = new Apply();
        ap.linoNo = a.linoNo;
        ap.addressee = addressee;
        ap.postscript = req.str("postscript");
        ap.type = type;
        ap.createTime = System.currentTimeMillis();
        applies.add(ap);
        return ok("申请成功", null);
    }

    static JSONObject applyAgree(Req req) {
        Account a = auth(req);
        String applicant = require(req, "linoNo", "缺少申请人");
        String addressee = require(req, "addressee", "缺少被申请人");
        if (!accounts.containsKey(applicant)) {
            throw new Fail("400", "查无此人");
        }
        Group g = groups.get(addressee);
        if (g != null) {
            if (!g.owner.equals(a.linoNo) && !g.members.contains(a.linoNo)) {
                throw new Fail("403", "无权操作");
            }
            g.members.add(applicant);
        } else if (accounts.containsKey(addressee)) {
            if (!addressee.equals(a.linoNo) || applicant.equals(a.linoNo)) {
                throw new Fail("403", "无权操作");
            }
            befriend(applicant, addressee);
        } else {
            throw new Fail("400", "查无此人");
        }
        for (Apply ap : applies) {
            if (ap.linoNo.equals(applicant) && ap.addressee.equals(addressee)) {
                ap.status = 1;
            }
        }
        return ok("已同意", null);
    }

    static JSONObject linkman(Req req) {
        Account a = auth(req);
        requireSelf(req, a);
        JSONArray out = new JSONArray();
        for (String id : friends.getOrDefault(a.linoNo, Set.of())) {
            Account f = accounts.get(id);
            if (f != null) {
                out.add(baseJson(f));
            }
        }
        return ok(out);
    }

    static JSONObject contactGroups(Req req) {
        Account a = auth(req);
        requireSelf(req, a);
        JSONArray out = new JSONArray();
        for (Group g : groups.values()) {
            if (g.members.contains(a.linoNo)) {
                out.add(groupJson(g));
            }
        }
        return ok(out);
    }

    static JSONObject groupFind(Req req) {
        auth(req);
        // an id comes as groupId, a name as groupName
        String q = req.str("groupName") == null ? "" : req.str("groupName").trim();
        Group found = null;
        if (req.str("groupId") != null) {
            found = groups.get(req.str("groupId").trim());
        } else if (!q.isEmpty()) {
            for (Group g : groups.values()) {
                if (g.groupName.equals(q)) {
                    found = g;
                    break;
                }
            }
            if (found == null) {
                for (Group g : groups.values()) {
                    if (g.groupName.contains(q)) {
                        found = g;
                        break;
                    }
                }
            }
        }
        if (found == null) {
            throw new Fail("404", "不存在该群聊");
        }
        return ok(groupJson(found));
    }

    static JSONObject groupAvatar(Req req) throws IOException {
        Account a = auth(req);
        Group g = groups.get(req.str("groupId"));
        if (g == null) {
            throw new Fail("404", "不存在该群聊");
        }
        if (!g.members.contains(a.linoNo)) {
            throw new Fail("403", "无权操作");
        }
        List<Part> files = req.files("fileAvatar");
        if (files.isEmpty()) {
            throw new Fail("400", "请选择头像");
        }
        g.groupAvatar = saveFile("group", files.get(0));
        JSONObject data = new JSONObject();
        data.put("groupAvatar", g.groupAvatar);
        return ok("上传成功", data);
    }

    // ---------------------------------------------------------------- posts

    static JSONObject newsAll(Req req) {
        return ok(newsPage(req.str("id"), p -> "1".equals(p.newsScope)));
    }

    static JSONObject newsCampus(Req req) {
        Account a = auth(req);
        String university = a.university != null ? a.university : req.str("university");
        return ok(newsPage(req.str("newsId"), p -> {
            Account author = accounts.get(p.linoNo);
            return "2".equals(p.newsScope) && author != null && university != null
                    && university.equals(author.university);
        }));
    }

    static JSONObject newsFriends(Req req) {
        Account a = auth(req);
        return ok(newsPage(req.str("newsId"), p ->
                ("3".equals(p.newsScope) && (p.linoNo.equals(a.linoNo) || areFriends(p.linoNo, a.linoNo)))
                        || ("4".equals(p.newsScope) && p.linoNo.equals(a.linoNo))));
    }

    static JSONObject newsPublish(Req req) throws IOException {
        Account a = auth(req);
        requireSelf(req, a);
        String scope = require(req, "newsScope", "请选择发布范围");
        if (!scope.matches("[1-4]")) {
            throw new Fail("400", "发布范围错误");
        }
        int type = (int) parseLong(req.str("newsType"), 1);
        String text = req.str("newsText");
        if (text != null && !text.isEmpty()) {
            try {
                if (JSON.parseObject(text) == null) {
                    text = null;
                }
            } catch (Exception e) {
                throw new Fail("400", "内容格式错误");
            }
        } else {
            text = null;
        }
        List<Part> files = req.files("files");
        if (files.size() > 9) {
            throw new Fail("400", "最多上传9个文件");
        }
        if (type == 1) {
            if (text == null) {
                throw new Fail("400", "说点什么再走吧！");
            }
            files.clear();
        } else if (type == 2) {
            if (files.isEmpty()) {
                throw new Fail("400", "请选择图片");
            }
        } else if (type == 3 || type == 4) {
            if (files.size() != 1) {
                throw new Fail("400", "请选择一个视频");
            }
        } else {
            throw new Fail("400", "不支持的言记类型");
        }
        Post p = new Post();
        p.newsId = posts.isEmpty() ? 1 : posts.lastKey() + 1;
        p.linoNo = a.linoNo;
        p.newsScope = scope;
        p.newsType = type;
        p.newsText = text;
        p.location = req.str("location") == null ? "" : req.str("location");
        p.createTime = System.currentTimeMillis();
        if (!files.isEmpty()) {
            JSONObject media = new JSONObject(true);
            media.put("size", files.size());
            for (int i = 0; i < files.size(); i++) {
                media.put("file" + (i + 1), saveFile("news", files.get(i)));
            }
            p.newsMedia = media.toJSONString();
        }
        posts.put(p.newsId, p);
        return ok("发布成功", postJson(p));
    }

    static JSONObject likesAdd(Req req) {
        Account a = auth(req);
        requireSelf(req, a);
        post(req, a).likes.add(a.linoNo);
        return ok("点赞成功", null);
    }

    static JSONObject likesCancel(Req req) {
        Account a = auth(req);
        requireSelf(req, a);
        post(req, a).likes.remove(a.linoNo);
        return ok("已取消点赞", null);
    }

    static JSONObject likesIs(Req req) {
        Account a = auth(req);
        requireSelf(req, a);
        if (!post(req, a).likes.contains(a.linoNo)) {
            throw new Fail("404", "未点赞");
        }
        return ok("已点赞", null);
    }

    static JSONObject commentAdd(Req req) {
        Account a = auth(req);
        requireSelf(req, a);
        Post p = post(req, a);
        String content = require(req, "commentContent", "评论内容不能为空");
        Comment c = new Comment();
        c.commentId = comments.isEmpty() ? 1 : comments.lastKey() + 1;
        c.newsId = p.newsId;
        c.linoNo = a.linoNo;
        c.commentContent = content;
        c.createTime = System.currentTimeMillis();
        comments.put(c.commentId, c);
        return ok("评论成功", commentJson(c));
    }

    static JSONObject commentJson(Comment c) {
        Account author = accounts.get(c.linoNo);
        Long firstAnswer = null;
        int answerNum = 0;
        for (Answer an : answers.values()) {
            if (an.commentId == c.commentId) {
                if (firstAnswer == null) {
                    firstAnswer = an.answerId;
                }
                answerNum++;
            }
        }
        JSONObject j = new JSONObject(true);
        j.put("newsId", String.valueOf(c.newsId));
        j.put("commentId", String.valueOf(c.commentId));
        j.put("answerId", firstAnswer == null ? null : String.valueOf(firstAnswer));
        j.put("linoNo", c.linoNo);
        j.put("avatar", author == null ? null : author.avatar);
        j.put("penName", author == null ? null : author.penName);
        j.put("answerNum", answerNum);
        j.put("commentContent", c.commentContent);
        j.put("createTime", String.valueOf(c.createTime));
        return j;
    }

    /** Newest first, COMMENT_PAGE comments with commentId smaller than the cursor ("" = from the newest). */
    static JSONObject commentGet(Req req) {
        Account a = auth(req);
        Post p = post(req, a);
        long before = parseLong(req.str("commentId"), Long.MAX_VALUE);
        JSONArray out = new JSONArray();
        for (Comment c : comments.headMap(before, false).descendingMap().values()) {
            if (c.newsId == p.newsId) {
                out.add(commentJson(c));
                if (out.size() == COMMENT_PAGE) {
                    break;
                }
            }
        }
        return ok(out);
    }

    /** All answers of the comment, oldest first, from answerId on ("-1" or "" = from the first). */
    static JSONObject answerGet(Req req) {
        Account a = auth(req);
        Comment c = comments.get(parseLong(req.str("commentId"), -1));
        if (c == null || !visible(posts.get(c.newsId), a)) {
            throw new Fail("404", "该评论不存在");
        }
        long from = parseLong(req.str("answerId"), -1);
        JSONArray out = new JSONArray();
        for (Answer an : answers.tailMap(Math.max(from, 0), true).values()) {
            if (an.commentId == c.commentId) {
                Account author = accounts.get(an.linoNo);
                JSONObject j = new JSONObject(true);
                j.put("commentId", String.valueOf(an.commentId));
                j.put("answerId", String.valueOf(an.answerId));
                j.put("linoNo", an.linoNo);
                j.put("avatar", author == null ? null : author.avatar);
                j.put("penName", author == null ? null : author.penName);
                j.put("answerContent", an.answerContent);
                j.put("createTime", String.valueOf(an.createTime));
                out.add(j);
            }
        }
        return ok(out);
    }

    // ---------------------------------------------------------------- follows

    static JSONObject follow(Req req) {
        Account a = auth(req);
        requireSelf(req, a);
        String target = require(req, "followedNo", "请选择关注对象");
        if (!accounts.containsKey(target)) {
            throw new Fail("404", "查无此人");
        }
        if (target.equals(a.linoNo)) {
            throw new Fail("400", "不能关注自己");
        }
        follows.computeIfAbsent(a.linoNo, k -> new LinkedHashSet<>()).add(target);
        return ok("关注成功", null);
    }

    static JSONObject followed(Req req) {
        auth(req);
        String user = require(req, "linoNo", "查无此人");
        JSONArray out = new JSONArray();
        for (String id : follows.getOrDefault(user, Set.of())) {
            Account f = accounts.get(id);
            if (f != null) {
                out.add(followJson(f));
            }
        }
        return ok(out);
    }

    static JSONObject fans(Req req) {
        auth(req);
        String user = require(req, "linoNo", "查无此人");
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Set<String>> e : follows.entrySet()) {
            Account f = accounts.get(e.getKey());
            if (f != null && e.getValue().contains(user)) {
                out.add(followJson(f));
            }
        }
        return ok(out);
    }

    // ---------------------------------------------------------------- chat

    static final AttributeKey<String> USER = AttributeKey.valueOf("linoNo");
    static final Map<String, Channel> online = new ConcurrentHashMap<>();
    static final Map<String, Queue<MessageProtobuf.Msg>> offline = new HashMap<>();

    /** Sends to the user's connection, or keeps it until the user's next handshake. */
    static void deliver(String to, MessageProtobuf.Msg msg) {
        synchronized (online) {
            Channel ch = online.get(to);
            if (ch != null && ch.isActive()) {
                ch.writeAndFlush(msg);
            } else {
                offline.computeIfAbsent(to, k -> new ArrayDeque<>()).add(msg);
            }
        }
    }

    static class ChatHandler extends SimpleChannelInboundHandler<MessageProtobuf.Msg> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, MessageProtobuf.Msg msg) {
            MessageProtobuf.Head head = msg.getHead();
            String user = ctx.channel().attr(USER).get();
            if (head.getMsgType() == 1001) {
                handshake(ctx, head);
                return;
            }
            if (user == null || !user.equals(head.getSenderId())) {
                return;
            }
            String to = head.getReceiverId();
            switch (head.getMsgType()) {
                case 2001:
                case 2002:
                case 2003:
                case 2004:
                case 3003:
                    boolean known;
                    synchronized (LOCK) {
                        known = accounts.containsKey(to);
                    }
                    if (known) {
                        deliver(to, msg);
                    }
                    break;
                case 3001:
                    List<String> members = new ArrayList<>();
                    synchronized (LOCK) {
                        Group g = groups.get(to);
                        if (g != null && g.members.contains(user)) {
                            members.addAll(g.members);
                        }
                    }
                    for (String m : members) {
                        deliver(m, msg);
                    }
                    break;
                case 3002:
                    String owner;
                    synchronized (LOCK) {
                        Group g = groups.get(to);
                        owner = g == null ? null : g.owner;
                    }
                    if (owner != null) {
                        deliver(owner, msg);
                    }
                    break;
                default:
                    // 1002 heartbeat and anything else: nothing to do
            }
        }

        private void handshake(ChannelHandlerContext ctx, MessageProtobuf.Head head) {
            String user = head.getSenderId();
            String token = null;
            try {
                JSONObject extend = JSON.parseObject(head.getExtend());
                token = extend == null ? null : extend.getString("token");
            } catch (Exception ignored) {
            }
            boolean valid;
            synchronized (LOCK) {
                Account a = accounts.get(user);
                valid = a != null && a.token != null && a.token.equals(token);
            }
            MessageProtobuf.Msg reply = MessageProtobuf.Msg.newBuilder()
                    .setHead(MessageProtobuf.Head.newBuilder()
                            .setMsgId(UUID.randomUUID().toString().replace("-", ""))
                            .setMsgType(1001)
                            .setReceiverId(user)
                            .setTimestamp(System.currentTimeMillis())
                            .setStatusReport(valid ? 1 : 0))
                    .build();
            if (!valid) {
                System.out.println("chat: handshake refused for " + user);
                ctx.writeAndFlush(reply).addListener(ChannelFutureListener.CLOSE);
                return;
            }
            ctx.channel().attr(USER).set(user);
            synchronized (online) {
                online.put(user, ctx.channel());
                ctx.writeAndFlush(reply);
                Queue<MessageProtobuf.Msg> queued = offline.remove(user);
                if (queued != null) {
                    for (MessageProtobuf.Msg m : queued) {
                        ctx.writeAndFlush(m);
                    }
                }
            }
            System.out.println("chat: " + user + " online");
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            String user = ctx.channel().attr(USER).get();
            if (user != null) {
                online.remove(user, ctx.channel());
                System.out.println("chat: " + user + " offline");
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }
}
