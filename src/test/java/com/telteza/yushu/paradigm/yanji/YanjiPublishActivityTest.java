/*
 * Drives the 言记 publish screen for a new account. It fills title and text, chooses an image
 * through the picker and a place through the location screen by feeding back their results, and
 * picks a scope from a popup. It then reads the resulting post back from the server. The second
 * test covers refusals: no scope opens the scope popup, no content shows a toast, and a cleared
 * place empties the place field.
 */
package com.telteza.yushu.paradigm.yanji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.telteza.yushu.R;
import com.telteza.yushu.net.OkHttpService;
import com.telteza.yushu.service.LocationActivity;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class YanjiPublishActivityTest extends YanjiTestBase {
    /**
     * A fresh screen for each test, opened by openPublish.
     */
    private YanjiPublishActivity publish;

    @Before
    public void openPublish() {
        // Storage and coarse location are granted up front, before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A new account per test, so its newest 好友 post is the one published here.
        signIn(newAccount("青禾"), PASSWORD);
        publish = open(YanjiPublishActivity.class);
    }

    /** Title, text, an image from the picker, a place, the scope 私密 → /news/publish. */
    @Test
    public void publishesImagePostWithPlace() throws Exception {
        type(publish, R.id.edit_title, "湖");
        type(publish, R.id.edit_text, "冬天的湖");
        File png = png("lake.png");
        GridView grid = publish.findViewById(R.id.grid_view);
        // Item 0 of the grid starts the picker; it is answered below as if one PNG had been
        // chosen.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent picker = nextStarted(publish);
        assertEquals(MatisseActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(publish).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(List.of(png.getPath()))));
        // The grid grows from one item to two once the image is added.
        assertEquals(2, grid.getAdapter().getCount());
        place("未名湖");
        assertEquals("未名湖", text(publish, R.id.location_name));
        publish.findViewById(R.id.scope).performClick();
        popup().findViewById(R.id.hide).performClick();
        assertEquals("私密", text(publish, R.id.news_scope));

        publish.findViewById(R.id.publish).performClick();
        waitFor("the post published", () -> publish.isFinishing());
        // An empty newsId asks for the first page, where the newest post comes first.
        JSONObject post = ask("/news/friends", "newsId", "").getJSONArray("data").getJSONObject(0);
        assertEquals("4", post.getString("newsScope"));
        // The post with one image is stored with newsType 2.
        assertEquals(2, post.getIntValue("newsType"));
        assertEquals("未名湖", post.getString("location"));
        assertEquals("{\"title\":\"湖\",\"content\":\"冬天的湖\"}", post.getString("newsText"));
        String file = post.getJSONObject("newsMedia").getString("file1");
        // The uploaded file, downloaded again through file1's path, must match the PNG byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(png.toPath()), OkHttpService.syncGet(API + file).body().bytes());
    }

    /** Without a scope the scope popup opens; an empty post is refused; no place chosen clears the place. */
    @Test
    public void refusesPostWithoutScopeOrContent() {
        publish.findViewById(R.id.publish).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        popup().findViewById(R.id.world).performClick();
        assertEquals("世界", text(publish, R.id.news_scope));
        publish.findViewById(R.id.publish).performClick();
        // A scope alone is not enough: with no title or text the post is refused and the screen
        // stays open.
        assertEquals("说点什么再走吧！", ShadowToast.getTextOfLatestToast());
        assertFalse(publish.isFinishing());

        place("未名湖");
        // A null place, as when none is chosen, empties the field the first call filled.
        place(null);
        assertEquals("", text(publish, R.id.location_name));
    }

    private void place(String name) {
        publish.findViewById(R.id.location).performClick();
        Intent location = nextStarted(publish);
        assertEquals(LocationActivity.class.getName(), location.getComponent().getClassName());
        // Answers the location screen with result code 666 and the name under "location"; a null
        // name puts a null extra.
        shadowOf(publish).receiveResult(location, 666, new Intent().putExtra("location", name));
    }
}
