/*
 * Shows GroupMemberAdapter rows in a RecyclerView and checks, for each member, the name and where
 * the avatar drawable came from.
 */
package com.telteza.yushu.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telteza.yushu.AppTestBase;
import com.telteza.yushu.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class GroupMemberAdapterTest extends AppTestBase {

    /** A member shows the name and the avatar from the server; a missing avatar shows the group-add icon. */
    @Test
    public void memberShowsNameAndAvatar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView members = new RecyclerView(activity);
        // A RecyclerView without a layout manager lays out no children, so the child count would
        // stay 0.
        members.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(members);
        // The second member's avatar path is expected not to load, so that row falls back to a
        // bundled image.
        members.setAdapter(new GroupMemberAdapter(activity, List.of(member("青山", "/files/seed/lake.png"), member("明月", "/files/none.png"))));
        waitFor("the members", () -> members.getChildCount() == 2);
        assertRow(members.getChildAt(0), "青山", -1);
        assertRow(members.getChildAt(1), "明月", R.mipmap.ic_group_add);
    }

    /**
     * bundledImage is -1 for a drawable not created from a resource, such as the downloaded
     * avatar; otherwise it is the expected resource id.
     */
    private static void assertRow(View row, String name, int bundledImage) {
        assertEquals(name, ((TextView) row.findViewById(R.id.nick_name)).getText().toString());
        ImageView avatar = row.findViewById(R.id.head_avatar);
        waitFor("the avatar of " + name, () -> avatar.getDrawable() != null);
        assertEquals(bundledImage, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    /**
     * Sets only the name and avatar; all other ChatData fields keep their defaults.
     */
    private static ChatData member(String name, String avatar) {
        ChatData data = new ChatData();
        data.setSenderName(name);
        data.setSenderAvatar(avatar);
        return data;
    }
}
