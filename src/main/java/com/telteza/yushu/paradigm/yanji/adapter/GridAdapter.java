/*
 * Shows one thumbnail per entry of the paths list, which is shared with the caller. An entry equal
 * to "default" shows the add-image icon centered inside the cell; any other entry is loaded by
 * Glide from the file at that path and center-cropped. Item ids are simply positions.
 */
package com.telteza.yushu.paradigm.yanji.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telteza.yushu.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 发布页的图片格子。"default" 是添加图片的格子，其余是本地文件路径（图片或视频）。
 */
public class GridAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<String> paths;

    public GridAdapter(Context context, ArrayList<String> paths) {
        this.context = context;
        this.paths = paths;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public String getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A cell is inflated only when no recycled one is offered.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_grid, parent, false);
        }
        // Looked up on every call because no holder is cached in the cell.
        ImageView image = convertView.findViewById(R.id.grid_image);

        String path = paths.get(position);
        if ("default".equals(path)) {
            // The scale type is set on both branches because a recycled cell may have shown the
            // other kind of entry.
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            Glide.with(context).load(R.mipmap.ic_group_add).into(image);
        } else {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // 视频由 Glide 取一帧作缩略图
            Glide.with(context).load(new File(path)).centerCrop().into(image);
        }
        return convertView;
    }
}
