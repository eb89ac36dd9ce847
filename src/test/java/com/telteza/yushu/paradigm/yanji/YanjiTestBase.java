/*
 * Shared helpers for the 言记 tests. Server calls go through ask, which adds the signed-in account's
 * operator and token to every request, so each test must sign in before using it. publish builds
 * on ask to seed posts, and news fetches posts from the 世界 feed; both return YanjiNews beans.
 * cards, popup and png read the screen's state or prepare a picker file.
 */
package com.telteza.yushu.paradigm.yanji;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telteza.yushu.AppTestBase;
import com.telteza.yushu.R;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.paradigm.yanji.bean.YanjiNews;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Helpers of the 言记 tests: the server as the signed-in account, the feed's cards, popups, a small PNG. */
public abstract class YanjiTestBase extends AppTestBase {
    protected static final String API = "http://api.social.example";

    protected static JSONObject ask(String path, Object... keyValues) {
        // The list holds key-value pairs, key first: operator and token lead, then the caller's
        // pairs, so keyValues must have an even length.
        List<Object> all = new ArrayList<>(List.of("operator", AppConfig.getLinoNo(), "token", AppConfig.getToken()));
        all.addAll(List.of(keyValues));
        return post(API + path, all.toArray());
    }

    /** A text post of the signed-in account (set-up), as the feeds return it. */
    protected static YanjiNews publish(String scope, String text) {
        JSONObject res = ask("/news/publish", "linoNo", AppConfig.getLinoNo(), "newsScope", scope, "newsText", text);
        // The data field is itself a JSON string, parsed as a YanjiNews.
        return JSON.parseObject(res.getString("data"), YanjiNews.class);
    }

    /** A post of the 世界 feed. */
    protected static YanjiNews news(int newsId) {
        // Sends id newsId + 1, so news(2) sends "3", and takes the first post of that answer;
        // unlike ask, no account fields are added.
        return post(API + "/news/all", "id", String.valueOf(newsId + 1)).getJSONArray("data").getObject(0, YanjiNews.class);
    }

    /** The posts of the feed's cards, once there are some. */
    protected static List<YanjiNews> cards(YanjiActivity yanji) {
        ViewPager pager = yanji.findViewById(R.id.view_pager);
        // Blocks until the pager has at least one card, so an empty feed makes the wait time out.
        waitFor("cards", () -> pager.getAdapter().getCount() > 0);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        List<YanjiNews> list = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each card's post is the YanjiNews stored in its fragment's arguments under
            // "yanjiNews".
            list.add((YanjiNews) adapter.getItem(i).getArguments().getSerializable("yanjiNews"));
        }
        return list;
    }

    protected static View popup() {
        // The content of the most recently shown popup window.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    public static File png(String name) throws Exception {
        // Writes a fixed base64-encoded PNG into the cache directory under the given name,
        // overwriting any earlier file.
        File file = new File(context().getCacheDir(), name);
        Files.write(file.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        return file;
    }
}
