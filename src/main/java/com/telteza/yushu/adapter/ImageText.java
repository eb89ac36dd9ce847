/*
 * An immutable pair of an image path and a caption for one grid cell. Both values are fixed by the
 * constructor.
 */
package com.telteza.yushu.adapter;

/**
 * 图片加文字的单元格数据。imagePath 为 "default" 表示邀请格。
 */
public class ImageText {
    /**
     * PersonalDeviceActivity passes null while the other party's avatar is still unknown.
     */
    private String imagePath;
    private String text;

    public ImageText(String imagePath, String text) {
        this.imagePath = imagePath;
        this.text = text;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getText() {
        return text;
    }
}
