/*
 * Checks that the AspectRatioImageView fragment, hosted in a bare FragmentActivity, shows its
 * drawable resource and sizes the image at 9:16 for three quarters of the screen width. On a
 * screen 1080 pixels wide, the width is 810 and the expected height is (int)(810 / 0.5625) = 1440.
 */
package com.telteza.yushu.paradigm.yanji.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.telteza.yushu.AppTestBase;
import com.telteza.yushu.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AspectRatioImageViewTest extends AppTestBase {

    /** The fragment shows its picture three quarters of the screen wide at 9:16. */
    @Test
    public void showsPictureAtNineBySixteen() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AspectRatioImageView fragment = new AspectRatioImageView();
        // commitNow makes the fragment's view available right away.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ImageView image = fragment.getView().findViewById(R.id.image_view);
        assertEquals(R.mipmap.iron_man_1, shadowOf(image.getDrawable()).getCreatedFromResId());
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals((int) (width * 0.75 / (9f / 16)), image.getLayoutParams().height);
    }
}
