// Stand-in for Matisse (com.zhihu.matisse.SelectionCreator): collects the picker options and
// starts com.zhihu.matisse.ui.MatisseActivity for a result.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.telteza.yushu.R;
import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.ui.MatisseActivity;

import java.util.Set;

public final class SelectionCreator {

    private final Activity activity;
    private final Set<MimeType> mimeTypes;
    private boolean countable;
    private int maxSelectable = 1;
    private int maxImageSelectable;
    private int maxVideoSelectable;
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private float thumbnailScale = 0.5f;
    /**
     * Defaults to the Dracula theme, unlike Matisse, whose default is its Zhihu theme.
     */
    private int themeId = R.style.Matisse_Dracula;
    private ImageEngine imageEngine;

    SelectionCreator(Activity activity, Set<MimeType> mimeTypes) {
        this.activity = activity;
        this.mimeTypes = mimeTypes;
    }

    /** Ticked items show their order number instead of a check mark. */
    public SelectionCreator countable(boolean countable) {
        this.countable = countable;
        return this;
    }

    /**
     * Accepts any value, unlike Matisse, which throws IllegalArgumentException for a limit below
     * one.
     */
    public SelectionCreator maxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
        return this;
    }

    /** Separate limits for images and videos (they replace maxSelectable). */
    public SelectionCreator maxSelectablePerMediaType(int maxImageSelectable, int maxVideoSelectable) {
        this.maxImageSelectable = maxImageSelectable;
        this.maxVideoSelectable = maxVideoSelectable;
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    /** Thumbnail size as a share of the grid cell. */
    public SelectionCreator thumbnailScale(float scale) {
        // Takes any scale, unlike Matisse, which throws IllegalArgumentException outside (0, 1].
        this.thumbnailScale = scale;
        return this;
    }

    public SelectionCreator theme(int themeId) {
        this.themeId = themeId;
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        this.imageEngine = imageEngine;
        return this;
    }

    /** Opens the picker; the caller gets onActivityResult(requestCode, RESULT_OK, data) on 完成. */
    public void forResult(int requestCode) {
        boolean images = false;
        boolean videos = false;
        for (MimeType type : mimeTypes) {
            if (type.isVideo()) {
                videos = true;
            } else {
                images = true;
            }
        }
        Intent intent = new Intent(activity, MatisseActivity.class);
        intent.putExtra(MatisseActivity.EXTRA_IMAGES, images);
        intent.putExtra(MatisseActivity.EXTRA_VIDEOS, videos);
        intent.putExtra(MatisseActivity.EXTRA_COUNTABLE, countable);
        intent.putExtra(MatisseActivity.EXTRA_MAX_SELECTABLE, maxSelectable);
        intent.putExtra(MatisseActivity.EXTRA_MAX_IMAGE, maxImageSelectable);
        intent.putExtra(MatisseActivity.EXTRA_MAX_VIDEO, maxVideoSelectable);
        intent.putExtra(MatisseActivity.EXTRA_ORIENTATION, orientation);
        intent.putExtra(MatisseActivity.EXTRA_THUMBNAIL_SCALE, thumbnailScale);
        intent.putExtra(MatisseActivity.EXTRA_THEME, themeId);
        // an engine cannot travel in an Intent
        MatisseActivity.imageEngine = imageEngine;
        activity.startActivityForResult(intent, requestCode);
    }
}
