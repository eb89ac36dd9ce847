/*
 * Robolectric tests of the set-up flow a fresh phone account is sent into, where one
 * AccountReviseActivity steps through password, avatar, pen name and university by changing its
 * title. The tests read the current step from the title and the enabled state from the submit
 * button's alpha. They check the result in LitePal and on the server.
 */
package com.telteza.yushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TextView;

import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.Account;
import com.telteza.yushu.util.MD5Utils;
import com.zhihu.matisse.Matisse;

import org.junit.Test;
import org.litepal.LitePal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class AccountReviseActivityTest extends AppTestBase {

    /** A new phone account is set up step by step: password, avatar, pen name, university, then the main screen. */
    @Test
    public void newAccountIsSetUpStepByStep() throws IOException {
        // revise_type 80 is the set-up flow, opened right after the first phone login.
        Intent next = signInByPhone();
        assertEquals(80, next.getIntExtra("revise_type", 0));
        AccountReviseActivity revise = open(next);
        TextView title = revise.findViewById(R.id.title);
        assertEquals("设置密码", title.getText().toString());
        type(revise, R.id.edit_text, "pw1234");
        submit(revise);
        // The step change follows an asynchronous reply, so the test polls for the new title
        // instead of asserting at once.
        waitFor("the avatar step", () -> title.getText().toString().equals("设置头像"));

        pickAvatar(revise, Activity.RESULT_OK);
        // Submit's alpha reaching 1 is the sign that the picked avatar was uploaded.
        waitFor("the uploaded avatar", () -> revise.findViewById(R.id.revise_submit).getAlpha() == 1f);
        submit(revise);
        // Leaving the avatar step needs no wait, unlike the password and pen-name steps.
        assertEquals("设置笔名", title.getText().toString());
        type(revise, R.id.edit_text, "新人");
        submit(revise);
        waitFor("the university step", () -> title.getText().toString().equals("设置大学"));

        type(revise, R.id.edit_text, "北京");
        ListView suggestions = revise.findViewById(R.id.university_list_view);
        // More than one suggestion is required because position 1 is the one chosen below.
        assertTrue(suggestions.getAdapter().getCount() > 1);
        String university = (String) suggestions.getAdapter().getItem(1);
        assertTrue(university.contains("北京"));
        suggestions.performItemClick(null, 1, 1);
        submit(revise);
        assertEquals(MainActivity.class.getName(), nextStarted(revise).getComponent().getClassName());

        Account account = LitePal.where("linoNo = ?", AppConfig.getLinoNo()).findFirst(Account.class);
        assertEquals("新人", account.getPenName());
        assertEquals(university, account.getUniversity());
        assertTrue(account.getAvatar().startsWith("/files/"));
        // Password login with the MD5 of pw1234 answers status 200 only if the set-up password
        // reached the server.
        assertEquals("200", post("http://api.app.example/accounts/login/pwd", "linoNo", account.getLinoNo(),
                "password", MD5Utils.parseStrToMd5L32("pw1234")).getString("status"));
    }

    /** Set-up rules: nothing is sent for an empty field or without a picked avatar; 跳过 opens the main screen. */
    @Test
    public void setUpRefusesEmptyStepsAndCanBeSkipped() throws IOException {
        AccountReviseActivity revise = open(signInByPhone());
        TextView title = revise.findViewById(R.id.title);
        type(revise, R.id.edit_text, "x");
        // The clean button empties the field, so the submit below meets an empty password: alpha
        // stays 0.5 and the title stays on the password step.
        revise.findViewById(R.id.edit_text_clean).performClick();
        submit(revise);
        assertEquals(0.5f, revise.findViewById(R.id.revise_submit).getAlpha(), 0f);
        assertEquals("设置密码", title.getText().toString());
        type(revise, R.id.edit_text, "pw1234");
        submit(revise);
        waitFor("the avatar step", () -> title.getText().toString().equals("设置头像"));
        // A cancelled pick leaves nothing to upload, so submitting keeps the avatar step.
        pickAvatar(revise, Activity.RESULT_CANCELED);
        submit(revise);
        assertEquals("设置头像", title.getText().toString());

        // 跳过 leaves the remaining steps and opens the main screen.
        revise.findViewById(R.id.ignore).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(revise).getComponent().getClassName());
    }

    private static void submit(Activity activity) {
        activity.findViewById(R.id.revise_submit).performClick();
    }

    /** Taps the avatar, then returns a small PNG from the picker (or cancels it). */
    private static void pickAvatar(Activity activity, int result) throws IOException {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.set_avatar).performClick();
        Intent picker = nextStarted(activity);
        File png = new File(activity.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8 by 8 bitmap compressed as PNG gives a small, real image file for the upload.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent data = new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH,
                new ArrayList<>(Collections.singletonList(png.getAbsolutePath())));
        // The data intent is sent with either result code, so a cancelled reply still carries a
        // path, and only the code tells the screen to ignore it.
        shadowOf(activity).receiveResult(picker, result, data);
    }
}
