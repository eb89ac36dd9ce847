/*
 * Tests LoginActivity against the server. The tests cover password login and what it stores, the
 * guard on empty fields, and the server's error text. They also cover the phone code button with
 * its number check and 60-second countdown, and the show, hide and clear buttons and the
 * stored-account avatar. Robolectric's main looper is advanced by hand for the countdown, and
 * toasts and dialogs are read from its shadows.
 */
package com.telteza.yushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.Account;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LoginActivityTest extends AppTestBase {

    /** Password login stores the account and opens the main screen. */
    @Test
    public void passwordLoginOpensMainScreen() {
        // signIn returns the intent the login started, checked here to be the main screen.
        Intent next = signIn(ALICE, PASSWORD);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = context().getSharedPreferences("account", Context.MODE_PRIVATE);
        assertEquals(ALICE, prefs.getString("linoNo", ""));
        // Only the token's length is checked, since its value changes with each login.
        assertEquals(32, prefs.getString("token", "").length());
        assertEquals(ALICE, AppConfig.getAccount().getLinoNo());
    }

    /** The login button acts only when both fields are filled; a wrong password shows the server's msg. */
    @Test
    public void loginNeedsBothFieldsAndShowsServerMsg() {
        LoginActivity login = open(LoginActivity.class);
        View button = login.findViewById(R.id.login_btn);
        type(login, R.id.lino_no, ALICE);
        // Each of the two clicks is made with one field empty.
        button.performClick();
        type(login, R.id.lino_no, "");
        type(login, R.id.password, PASSWORD);
        button.performClick();
        // No dialog at all after both clicks is taken as proof that neither click started a login.
        assertNull(ShadowDialog.getLatestDialog());

        type(login, R.id.lino_no, ALICE);
        type(login, R.id.password, "wrong");
        button.performClick();
        // The toast follows the network reply, so its text is polled.
        assertEquals("账号或密码错误", waitFor("the server's msg", ShadowToast::getTextOfLatestToast));
        // A failed login must start no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** get_code checks the number, then asks the server for a code and counts down 60 s. */
    @Test
    public void phoneCodeChecksNumberAndCountsDown() {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.code_login).performClick();
        Button getCode = login.findViewById(R.id.get_code);
        // An empty field and an 11-digit number with an unknown prefix must each give a toast
        // before any request is made.
        getCode.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.lino_no, "12345678901");
        getCode.performClick();
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());

        String phone = newPhone();
        type(login, R.id.lino_no, phone);
        getCode.performClick();
        // A non-null code from phoneCode shows the request reached the server.
        assertNotNull(phoneCode(phone));
        assertEquals("60秒", getCode.getText().toString());
        assertFalse(getCode.isClickable());
        // Idling 61 s of fake time runs every countdown tick, one past the 60, so the last tick
        // and the reset have both run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("验证码", getCode.getText().toString());
        assertTrue(getCode.isClickable());
    }

    /** The phone check: 11 digits with a mobile prefix the app knows. */
    @Test
    public void phoneCheckAcceptsOnlyMobileNumbers() {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.code_login).performClick();
        // 10 and 12 digits, prefixes the app does not know, and a comma or bar after the first two
        // digits.
        String[] bad = {"1391234567", "139123456789", "12012345678", "14612345678", "15412345678",
                "16512345678", "17212345678", "19712345678", "14,12345678", "19|12345678"};
        String[] good = {"13012345678", "14512345678", "15312345678", "16612345678", "17812345678",
                "18912345678", "19912345678"};
        for (String number : bad) {
            // Reset so a toast left by the previous number cannot stand in for this one.
            ShadowToast.reset();
            type(login, R.id.lino_no, number);
            login.findViewById(R.id.get_code).performClick();
            assertEquals(number, "请输入正确手机号", ShadowToast.getTextOfLatestToast());
        }
        for (String number : good) {
            ShadowToast.reset();
            type(login, R.id.lino_no, number);
            login.findViewById(R.id.get_code).performClick();
            // A number that passes the check must give no toast; the message names the number that
            // failed.
            assertNull(number, ShadowToast.getTextOfLatestToast());
        }
    }

    /** Show/hide and clear buttons; leaving lino_no shows the avatar of an account stored on this device. */
    @Test
    public void loginScreenHelpers() {
        // A local Account for CAROL with an avatar path gives the screen a stored avatar to show
        // for that number.
        Account stored = new Account();
        stored.setLinoNo(CAROL);
        stored.setAvatar("/files/seed/lake.png");
        stored.save();
        LoginActivity login = open(LoginActivity.class);
        EditText lino = login.findViewById(R.id.lino_no);
        EditText password = login.findViewById(R.id.password);
        ImageView avatar = login.findViewById(R.id.avatar);

        type(login, R.id.lino_no, CAROL);
        assertEquals(View.VISIBLE, login.findViewById(R.id.lino_no_close).getVisibility());
        // Moving focus from lino_no to password is the leave that must bring up the stored avatar.
        lino.requestFocus();
        password.requestFocus();
        waitFor("the stored account's avatar", () -> avatar.getDrawable() != null);

        type(login, R.id.password, "abc123");
        login.findViewById(R.id.password_show).performClick();
        // The first click shows the password as plain text, and the second restores the mask.
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.password_show).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.password_close).performClick();
        assertEquals("", password.getText().toString());
        // Clearing the password must also hide the show button.
        assertEquals(View.GONE, login.findViewById(R.id.password_show).getVisibility());
        lino.requestFocus();
        login.findViewById(R.id.lino_no_close).performClick();
        assertEquals("", lino.getText().toString());

        // DAVE has no stored Account, so leaving the field must clear the avatar shown for CAROL.
        type(login, R.id.lino_no, DAVE);
        password.requestFocus();
        waitFor("no avatar for an account not stored", () -> avatar.getDrawable() == null);
    }
}
