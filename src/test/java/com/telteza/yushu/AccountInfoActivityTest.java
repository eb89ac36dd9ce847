/*
 * Robolectric tests for the account info screen, built on AppTestBase helpers that sign in through
 * the login screen, open activities and poll the main looper. Each test signs in first, either as
 * the seeded account CAROL or as a fresh phone account. It then drives AccountInfoActivity and
 * AccountReviseActivity and checks the Account row in LitePal, a newly opened screen and, where
 * useful, the server's own answer.
 */
package com.telteza.yushu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.Account;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

public class AccountInfoActivityTest extends AppTestBase {

    /** The stored account is shown and each row opens its revision. */
    @Test
    public void showsStoredAccountAndOpensRevisions() {
        // CAROL signs in with her own password rather than PASSWORD; the pen name and gender
        // expected below belong to that seeded account.
        signIn(CAROL, "abc123");
        Account account = AppConfig.getAccount();
        AccountInfoActivity info = open(AccountInfoActivity.class);
        assertEquals(CAROL, text(info, R.id.lino_no));
        assertEquals(account.getPhone(), text(info, R.id.phone));
        assertEquals(account.getFullName(), text(info, R.id.full_name));
        assertEquals("清风", text(info, R.id.pen_name));
        assertEquals(account.getUniversity(), text(info, R.id.university));
        assertEquals(account.getCollege(), text(info, R.id.college));
        assertEquals("男", text(info, R.id.gender));
        // Each pair is a row's view id and the revise_type the click must send, from 81 for the
        // phone to 86 for gender.
        int[][] rows = {{R.id.phone, 81}, {R.id.full_name, 82}, {R.id.pen_name, 83}, {R.id.university, 84},
                {R.id.college, 85}, {R.id.gender, 86}};
        for (int[] row : rows) {
            info.findViewById(row[0]).performClick();
            // nextStarted takes the intent off the queue, so each loop pass sees only the intent
            // its own click started.
            Intent revise = nextStarted(info);
            assertEquals(AccountReviseActivity.class.getName(), revise.getComponent().getClassName());
            assertEquals(row[1], revise.getIntExtra("revise_type", 0));
        }
    }

    /** A revised pen name goes to /accounts/update, into the stored Account and onto the screen. */
    @Test
    public void revisedPenNameIsStoredAndShown() {
        // A fresh phone account is first sent to set-up (revise_type 80); the test leaves that
        // screen unopened and goes straight to account info.
        assertEquals(80, signInByPhone().getIntExtra("revise_type", 0));
        AccountInfoActivity info = open(AccountInfoActivity.class);
        info.findViewById(R.id.pen_name).performClick();
        AccountReviseActivity revise = open(nextStarted(info));
        // Submitting the empty field must start nothing, which the null check right after proves.
        revise.findViewById(R.id.revise_submit).performClick();
        assertNull(shadowOf(revise).getNextStartedActivity());
        // nanoTime modulo 100000 gives a suffix of up to five digits, such as 笔名4821, so the name
        // is unlikely to match one stored earlier.
        String name = "笔名" + System.nanoTime() % 100000;
        type(revise, R.id.edit_text, name);
        revise.findViewById(R.id.revise_submit).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(revise).getComponent().getClassName());
        assertEquals(name, stored().getPenName());
        assertEquals(name, text(open(AccountInfoActivity.class), R.id.pen_name));
        // Token login returns the account as the server holds it, showing that the update reached
        // the server and not only the local database.
        assertEquals(name, post("http://api.app.example/accounts/login/token", "linoNo", AppConfig.getLinoNo(),
                "token", AppConfig.getToken()).getJSONObject("data").getString("penName"));
    }

    /** Gender: only a changed choice is submitted, and it flips the stored gender both ways. */
    @Test
    public void genderRevisionSubmitsOnlyAChange() {
        signInByPhone();
        // Picking female on a fresh account submits nothing, so female must already be its current
        // choice; the later choices then flip it both ways.
        reviseGender(R.id.gender_female, false);
        reviseGender(R.id.gender_male, true);
        // Gender is stored as "1" for male and "0" for female.
        assertEquals("1", stored().getGender());
        assertEquals("男", text(open(AccountInfoActivity.class), R.id.gender));
        reviseGender(R.id.gender_female, true);
        assertEquals("0", stored().getGender());
        assertEquals("女", text(open(AccountInfoActivity.class), R.id.gender));
    }

    /** A picked image is uploaded, its new path stored and the avatar shown. */
    @Test
    public void pickedAvatarIsUploadedStoredAndShown() throws Exception {
        signInByPhone();
        AccountInfoActivity info = open(AccountInfoActivity.class);
        // The permission is granted before the click, so tapping the avatar goes straight to the
        // Matisse picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        info.findViewById(R.id.update_avatar).performClick();
        Intent pick = nextStarted(info);
        assertEquals(MatisseActivity.class.getName(), pick.getComponent().getClassName());
        File file = new File(context().getCacheDir(), "avatar.png");
        Files.write(file.toPath(), ChatPeer.PNG);
        Intent data = new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH,
                new ArrayList<>(Collections.singletonList(file.getPath())));
        // Hands the picker's reply to the screen as if the picker had returned, with the paths
        // extra that Matisse puts in its result.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, data);
        // The Supplier form of waitFor polls until stored() finds an avatar path, then returns
        // that path.
        String avatar = waitFor("the new avatar", () -> stored().getAvatar());
        assertTrue(avatar, avatar.startsWith("/files/avatar/"));
        // Downloading the path from the server and comparing bytes shows that the whole file was
        // uploaded.
        try (InputStream in = new java.net.URL(AppConfig.SERVER_IP + avatar).openStream()) {
            assertArrayEquals(ChatPeer.PNG, in.readAllBytes());
        }
        ImageView shown = info.findViewById(R.id.head_avatar);
        waitFor("the avatar shown", () -> shown.getDrawable() instanceof BitmapDrawable);
    }

    /** Closed early: the upload still stores the avatar, and nothing loads into the destroyed screen. */
    @Test
    public void avatarUploadOutlivesClosedScreen() throws Exception {
        signInByPhone();
        // setup creates, starts and resumes the screen while keeping the controller, so the test
        // can end the lifecycle itself.
        ActivityController<AccountInfoActivity> screen = build(AccountInfoActivity.class).setup();
        File file = new File(context().getCacheDir(), "avatar.png");
        Files.write(file.toPath(), ChatPeer.PNG);
        // Delivers the picked file straight to onActivityResult with request code 0, skipping the
        // picker.
        shadowOf(screen.get()).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                Matisse.EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(Collections.singletonList(file.getPath()))));
        // The screen is destroyed right after the upload is started.
        screen.pause().stop().destroy();
        waitFor("the new avatar", () -> stored().getAvatar());
        // Runs whatever the upload posts to the main looper late, so an error from loading into
        // the destroyed screen surfaces inside this test.
        settle(300);
    }

    /** Opens the gender revision from the account screen, taps a choice and submits it. */
    private static void reviseGender(int choice, boolean submitted) {
        AccountInfoActivity info = open(AccountInfoActivity.class);
        info.findViewById(R.id.gender).performClick();
        AccountReviseActivity revise = open(nextStarted(info));
        revise.findViewById(choice).performClick();
        revise.findViewById(R.id.revise_submit).performClick();
        if (submitted) {
            assertEquals(MainActivity.class.getName(), nextStarted(revise).getComponent().getClassName());
        } else {
            // Running the looper first lets any pending start happen, so the null check below
            // means nothing was submitted.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(revise).getNextStartedActivity());
        }
    }

    private static Account stored() {
        // Returns null when no Account row has the current linoNo.
        return LitePal.where("linoNo = ?", AppConfig.getLinoNo()).findFirst(Account.class);
    }
}
