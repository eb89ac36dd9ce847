/*
 * Tests DragFragment, one card of the 言记 feed. The first test uses a real feed card showing a
 * fresh account's untitled post. It toggles the like, adds a comment, drags the card up to open
 * the detail and taps the avatar, checking both the displayed numbers and the server. The second
 * test adds cards for an image, a web and a video post to YanjiActivity's container through show,
 * and checks what each media view loads.
 */
package com.telteza.yushu.paradigm.yanji.card;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.telteza.yushu.R;
import com.telteza.yushu.paradigm.yanji.YanjiActivity;
import com.telteza.yushu.paradigm.yanji.YanjiDetailActivity;
import com.telteza.yushu.paradigm.yanji.YanjiPersonalActivity;
import com.telteza.yushu.paradigm.yanji.YanjiTestBase;
import com.telteza.yushu.paradigm.yanji.bean.YanjiNews;

import org.junit.Test;

public class DragFragmentTest extends YanjiTestBase {

    /** A text card without a title; like and unlike, a comment, dragging up to the detail, the author's page. */
    @Test
    public void cardLikesCommentsAndOpens() {
        String me = newAccount("青禾");
        signIn(me, PASSWORD);
        // A scope-4 post, so the first card of the 好友 feed is this one.
        publish("4", "{\"content\":\"无题\"}");
        YanjiActivity yanji = open(YanjiActivity.class);
        // Waits for the initial feed before switching scope.
        cards(yanji);
        yanji.findViewById(R.id.friends).performClick();
        YanjiNews news = cards(yanji).get(0);
        // The like is clicked only after the card has its like state.
        waitFor("the like state", () -> news.getIsLikes() != null);
        assertEquals(View.GONE, yanji.findViewById(R.id.text_title).getVisibility());
        assertEquals("无题", text(yanji, R.id.text_content));
        assertEquals("青禾", text(yanji, R.id.pen_name));

        yanji.findViewById(R.id.like).performClick();
        // The count on the card changes at once; the server is then polled until it reports 200,
        // the status the wait calls a like.
        assertEquals("1", text(yanji, R.id.like_num));
        waitFor("the like", () -> "200".equals(ask("/news/likes/is", "newsId", news.getNewsId()).getString("status")));
        yanji.findViewById(R.id.like).performClick();
        // Unliking drops the count back to 0 and the server status to 404.
        assertEquals("0", text(yanji, R.id.like_num));
        waitFor("no like", () -> "404".equals(ask("/news/likes/is", "newsId", news.getNewsId()).getString("status")));
        yanji.findViewById(R.id.comment).performClick();
        ((EditText) popup().findViewById(R.id.input_text)).setText("沙发");
        popup().findViewById(R.id.send).performClick();
        assertEquals("1", text(yanji, R.id.comment_num));
        waitFor("the comment", () -> ask("/comment/get", "newsId", news.getNewsId()).getString("data").contains("沙发"));

        View card = yanji.findViewById(R.id.drag_layout);
        // Each pair is an action and a y coordinate at x 100: down at 400, moves to 350 and then
        // 100, up at 100, an upward drag of 300 pixels.
        for (int[] move : new int[][] {{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 350}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            card.dispatchTouchEvent(MotionEvent.obtain(0, 0, move[0], 100, move[1], 0));
        }
        // The drag must have started the detail screen with this card's post.
        Intent detail = nextStarted(yanji);
        assertEquals(YanjiDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(news.getNewsId(), ((YanjiNews) detail.getSerializableExtra("yanjiNews")).getNewsId());
        // Tapping the avatar opens the author's page, here the signed-in account's.
        card.findViewById(R.id.avatar).performClick();
        Intent author = nextStarted(yanji);
        assertEquals(YanjiPersonalActivity.class.getName(), author.getComponent().getClassName());
        assertEquals(me, author.getStringExtra("linoNo"));
    }

    /** Cards of an image, a web and a video post. */
    @Test
    public void cardShowsMediaOfEachType() {
        signIn(BOB, PASSWORD);
        YanjiActivity yanji = open(YanjiActivity.class);
        // news(7) and news(6) are seeded posts with an image and a web page.
        ImageView image = show(yanji, news(7)).findViewById(R.id.image_view);
        waitFor("the image", () -> image.getDrawable() != null);
        View web = show(yanji, news(6)).findViewById(R.id.web_view);
        assertEquals("http://www.chatapp.example/agreement/service.html", shadowOf((WebView) web).getLastLoadedUrl());
        // A post built inline: newsType 4 with a relative file1 path to a video.
        View video = show(yanji, JSON.parseObject("{newsId:'0',createTime:'1717290000000',newsType:4,newsLikes:0,newsComments:0,"
                + "newsMedia:'{\"file1\":\"/files/seed/clip.mp4\"}'}", YanjiNews.class)).findViewById(R.id.video_view);
        // The card joins the relative path to a host before handing it to the VideoView.
        assertEquals("http://api.cardapp.example/files/seed/clip.mp4", shadowOf((VideoView) video).getVideoURIString());
    }

    private static View show(YanjiActivity yanji, YanjiNews news) {
        DragFragment card = new DragFragment();
        Bundle args = new Bundle();
        args.putSerializable("yanjiNews", news);
        card.setArguments(args);
        // commitNow attaches the fragment synchronously, so its view exists when it is returned.
        yanji.getSupportFragmentManager().beginTransaction().add(R.id.yanji_activity, card).commitNow();
        return card.getView();
    }
}
