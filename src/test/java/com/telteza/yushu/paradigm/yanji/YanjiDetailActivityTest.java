/*
 * Opens the 言记 detail screen for a seeded 世界 post and for a freshly published own post. It checks
 * what is drawn and that the follow, like and comment actions reach both the local database and
 * the server. Server state is read back through ask, so the waits poll until the asynchronous
 * requests land.
 */
package com.telteza.yushu.paradigm.yanji;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.telteza.yushu.R;
import com.telteza.yushu.database.Follows;
import com.telteza.yushu.paradigm.yanji.bean.YanjiNews;
import com.telteza.yushu.util.Lunar;

import org.junit.Test;
import org.litepal.LitePal;

public class YanjiDetailActivityTest extends YanjiTestBase {

    /** Images, text, date and place, follow, like, comments with answers on demand, a new comment (on an own post). */
    @Test
    public void detailShowsPostAndTakesComment() {
        signIn(BOB, PASSWORD);
        // news(2) asks /news/all with id 3 and takes the first post it returns.
        YanjiNews news = news(2);
        YanjiDetailActivity detail = open(news);
        // The banner's first child is the ViewPager holding one page per image.
        ViewPager banner = (ViewPager) ((ViewGroup) detail.findViewById(R.id.decent_banner)).getChildAt(0);
        assertEquals(4, banner.getAdapter().getCount());
        assertEquals("今天的湖和枫叶。", text(detail, R.id.text_content));
        // The date line is the Lunar rendering of createTime followed by the place.
        assertEquals(new Lunar(Long.parseLong(news.getCreateTime())) + " 于北京记", text(detail, R.id.location));

        detail.findViewById(R.id.follow).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.follow).getVisibility());
        // Following stores a Follows row with the reader as holder and the author as linoNo.
        assertEquals(1, LitePal.where("holder=? and linoNo=?", BOB, ALICE).count(Follows.class));

        // Reads the like fields on the test's own news object, not on the server.
        waitFor("the like state", () -> news.getIsLikes() != null || news.getIsDislikes() != null);
        // The server's status before any click; the first click must change it and the second must
        // restore it.
        String liked = likes(news);
        detail.findViewById(R.id.like).performClick();
        waitFor("the like changed", () -> !likes(news).equals(liked));
        detail.findViewById(R.id.like).performClick();
        waitFor("the like back", () -> likes(news).equals(liked));

        ListView list = detail.findViewById(R.id.list_view);
        waitFor("the comments", () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("拍得不错。", ((TextView) row.findViewById(R.id.comment_content)).getText().toString());
        row.findViewById(R.id.answer_num).performClick();
        // Answers load only after the answer count is clicked; the lambda gives null until the
        // row's answer list has children.
        ViewGroup answers = waitFor("the answers", () -> {
            ViewGroup group = list.getAdapter().getView(0, null, list).findViewById(R.id.answer_list);
            return group.getChildCount() > 0 ? group : null;
        });
        assertEquals("青山: 手机随手拍的。", ((TextView) answers.getChildAt(0)).getText().toString());

        YanjiNews mine = publish("4", "{\"title\":\"问\",\"content\":\"有人吗\"}");
        YanjiDetailActivity own = open(mine);
        // There is no follow button on one's own post.
        assertEquals(View.GONE, own.findViewById(R.id.follow).getVisibility());
        own.findViewById(R.id.edit_comment).performClick();
        ((EditText) popup().findViewById(R.id.input_text)).setText("有");
        popup().findViewById(R.id.send).performClick();
        // The comment count rises at once, before the server confirms the comment.
        assertEquals("1", text(own, R.id.comment_num));
        // The quotes make the match a whole JSON string value rather than part of another comment.
        waitFor("the comment", () -> ask("/comment/get", "newsId", mine.getNewsId()).getString("data").contains("\"有\""));
    }

    private static <T extends Activity> T open(YanjiNews news) {
        return open(new Intent(context(), YanjiDetailActivity.class).putExtra("yanjiNews", news));
    }

    private static String likes(YanjiNews news) {
        // Only the status field of the server's answer is compared.
        return ask("/news/likes/is", "newsId", news.getNewsId()).getString("status");
    }
}
