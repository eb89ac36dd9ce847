/*
 * Decodes an image held in a byte array into a Bitmap, with or without decoding options.
 */
package com.telteza.yushu.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtil {

    /**
     * 把图片字节解码为 Bitmap。bytes 为 null 或不是图片时返回 null。
     */
    public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
        // An empty array is treated like null and returns before BitmapFactory is called.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        if (opts != null) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
