// Stand-in for com.zhihu.matisse.engine.ImageEngine (Matisse image picker library):
// the picture loader the picker uses to draw thumbnails and images.
package com.zhihu.matisse.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {
    /** Load a square thumbnail of roughly resize x resize pixels into imageView. */
    void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);

    /** Load an image at about resizeX x resizeY pixels into imageView. */
    void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);
}
