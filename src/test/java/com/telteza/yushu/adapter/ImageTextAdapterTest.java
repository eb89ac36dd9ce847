/*
 * Puts ImageTextAdapter in a GridView inside a bare Activity and checks that each cell's caption
 * and image are filled in.
 */
package com.telteza.yushu.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteza.yushu.AppTestBase;
import com.telteza.yushu.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ImageTextAdapterTest extends AppTestBase {

    /** A cell shows its caption and the image from the server; the "default" cell is 邀请 with its icon. */
    @Test
    public void cellsShowTextAndImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GridView grid = new GridView(activity);
        activity.setContentView(grid);
        // The "default" item with empty text is expected to become the 邀请 cell with its own icon.
        grid.setAdapter(new ImageTextAdapter(activity, new ArrayList<>(List.of(
                new ImageText("/files/seed/lake.png", "明月"), new ImageText("default", "")))));
        waitFor("the cells", () -> grid.getChildCount() == 2);
        assertCell(grid.getChildAt(0), "明月");
        assertCell(grid.getChildAt(1), "邀请");
    }

    /**
     * The caption is checked at once. The image is waited for, and only its presence is checked,
     * not which drawable it is.
     */
    private static void assertCell(View cell, String text) {
        assertEquals(text, ((TextView) cell.findViewById(R.id.text_view)).getText().toString());
        ImageView image = cell.findViewById(R.id.image_view);
        waitFor("the image of " + text, () -> image.getDrawable() != null);
    }
}
