package com.telteza.yushu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.net.OkHttpService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import io.netty.channel.Channel;

/**
 * Shared set-up of the Robolectric tests: they run against the stand-in servers of stubs/server
 * (started by .ci/run), with the seeded accounts of stubs/server/seed.json.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String ALICE = "10000001";
    protected static final String BOB = "10000002";
    protected static final String CAROL = "10000003";
    protected static final String DAVE = "10000004";
    protected static final String PASSWORD = "123456";
    protected static final String GROUP = "100001";

    @Before
    public void freshSession() {
        AppConfig.setLinoNo(null);
        AppConfig.setToken(null);
        AppConfig.setAccount(null);
        AppConfig.setGtId(null);
        closeChat();
    }

    @After
    public void endSession() {
        closeChat();
    }

    /** Ends the chat connection that a sign-in of an earlier test left open. */
    private static void closeChat() {
        try {
            Field field = com.telteza.yushu.netty.NettyClient.class.getDeclaredField("channel");
            field.setAccessible(true);
            Channel channel = (Channel) field.get(null);
            if (channel != null) {
                if (channel.pipeline().get(com.telteza.yushu.netty.ConnectionWatchdog.class) != null) {
                    channel.pipeline().remove(com.telteza.yushu.netty.ConnectionWatchdog.class);
                }
                channel.close().syncUninterruptibly();
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds: the app's threads post their results to it. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Gives the app's threads the time to answer, then runs what they posted to the main looper. */
    protected static void settle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T> T waitFor(String what, Supplier<T> value) {
        Object[] box = new Object[1];
        waitFor(what, () -> (box[0] = value.get()) != null);
        @SuppressWarnings("unchecked") T result = (T) box[0];
        return result;
    }

    /** The next activity that the given one started, once it has started one. */
    protected static Intent nextStarted(Activity activity) {
        return waitFor("an activity started by " + activity.getClass().getSimpleName(),
                () -> shadowOf(activity).getNextStartedActivity());
    }

    /** Opens the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static <T extends Activity> T open(Class<T> cls, String... extras) {
        return build(cls, extras).setup().get();
    }

    /** The activity with the extras, not yet created, for tests that drive its lifecycle. */
    protected static <T extends Activity> ActivityController<T> build(Class<T> cls, String... extras) {
        Intent intent = new Intent(context(), cls);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(cls, intent);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Signs in on the login screen with 灵诺号 and password, as a user does; returns the screen it opens. */
    protected static Intent signIn(String linoNo, String password) {
        context().getSharedPreferences("agreement", Context.MODE_PRIVATE).edit().putBoolean("agree", true).commit();
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.lino_no, linoNo);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_btn).performClick();
        Intent next = nextStarted(login);
        waitFor("the chat connection", com.telteza.yushu.netty.NettyClient::isActive);
        return next;
    }

    /** Posts JSON to the stand-in server, as the app's OkHttpService does. */
    protected static JSONObject post(String url, Object... keyValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        try {
            return JSON.parseObject(OkHttpService.syncPost(url, json).body().string());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A phone number that no account has yet. */
    protected static String newPhone() {
        return "139" + String.format("%08d", new Random().nextInt(100000000));
    }

    /** The login code that the stand-in server printed for the phone (there is no SMS gateway). */
    protected static String phoneCode(String phone) {
        String log = System.getProperty("yushu.server.log", "stubs/server/target/server.log");
        return waitFor("the code of " + phone, () -> {
            try {
                List<String> lines = Files.readAllLines(Paths.get(log));
                String code = null;
                for (String line : lines) {
                    if (line.startsWith("phone code: " + phone + " -> ")) {
                        code = line.substring(line.lastIndexOf(' ') + 1);
                    }
                }
                return code;
            } catch (Exception e) {
                return null;
            }
        });
    }

    protected static void assertShown(Activity activity, int id) {
        assertNotNull(activity.findViewById(id));
    }

    /** Signs in a fresh account with the phone code on the login screen; returns the screen it opens. */
    protected static Intent signInByPhone() {
        context().getSharedPreferences("agreement", Context.MODE_PRIVATE).edit().putBoolean("agree", true).commit();
        LoginActivity login = open(LoginActivity.class);
        String phone = newPhone();
        login.findViewById(R.id.code_login).performClick();
        type(login, R.id.lino_no, phone);
        login.findViewById(R.id.get_code).performClick();
        type(login, R.id.code, phoneCode(phone));
        login.findViewById(R.id.login_btn).performClick();
        Intent next = nextStarted(login);
        waitFor("the chat connection", com.telteza.yushu.netty.NettyClient::isActive);
        return next;
    }

    /** A fresh account (phone-code login as set-up) with the pen name and PASSWORD, for signIn or a ChatPeer. */
    protected static String newAccount(String penName) {
        String phone = newPhone();
        post(com.telteza.yushu.net.URL.PHONE_CODE, "phone", phone);
        JSONObject data = post(com.telteza.yushu.net.URL.LOGIN_PHONE, "phone", phone, "code", phoneCode(phone)).getJSONObject("data");
        String linoNo = data.getString("linoNo");
        post(com.telteza.yushu.net.URL.ACCOUNT_UPDATE, "operator", linoNo, "token", data.getString("token"), "linoNo", linoNo,
                "penName", penName, "password", com.telteza.yushu.util.MD5Utils.parseStrToMd5L32(PASSWORD));
        return linoNo;
    }

    protected static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
