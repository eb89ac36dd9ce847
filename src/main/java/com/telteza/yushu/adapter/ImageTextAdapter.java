/*
 * Shows a list or grid of image-and-label items from an in-memory list, loading each image with
 * Glide and center-cropping it with rounded corners. getView reuses rows through a ViewHolder
 * stored as the view tag. An item whose image path is "default" becomes a fixed invite entry with
 * a local icon and label instead of a server image.
 */
package com.telteza.yushu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.telteza.yushu.R;
import com.telteza.yushu.config.AppConfig;

import java.util.ArrayList;

public class ImageTextAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ImageText> imageTexts;

    /**
     * The list is kept by reference, so changes the caller makes show up after
     * notifyDataSetChanged.
     */
    public ImageTextAdapter(Context context, ArrayList<ImageText> imageTexts) {
        this.context = context;
        this.imageTexts = imageTexts;
        this.inflater = LayoutInflater.from(context);
    }

    //返回数据的总数
    @Override
    public int getCount() {
        return imageTexts.size();
    }

    //返回某个位置的数据项
    @Override
    public ImageText getItem(int position) {
        return imageTexts.get(position);
    }

    //返回某个位置的数据项id
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    //返回某个位置的进行数据显示的数据视图
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // Inflation and view lookups happen only for a new row; a recycled row gets its holder
        // back from the tag set below.
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_image_text, parent, false);
            mHolder.image = convertView.findViewById(R.id.image_view);
            mHolder.text = convertView.findViewById(R.id.text_view);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        ImageText imageText = imageTexts.get(position);
        // CenterCrop runs before the rounding, so the corners are cut on the already cropped
        // image; 200 is the corner radius in pixels.
        RoundedCorners roundedCorners = new RoundedCorners(200);
        // 通过RequestOptions扩展功能
        RequestOptions options = new RequestOptions()
                .transforms(new CenterCrop(), roundedCorners);
        // The null check keeps equals from throwing; any other path, null included, goes to the
        // else branch and is appended to the server base URL.
        if (imageText.getImagePath() != null && imageText.getImagePath().equals("default")) {
            Glide.with(context).load(R.mipmap.ic_group_add).apply(options).into(mHolder.image);
            mHolder.text.setText("邀请");
        } else {
            Glide.with(context).load(AppConfig.SERVER_IP + imageText.getImagePath()).apply(options).into(mHolder.image);
            mHolder.text.setText(imageText.getText());

        }

        return convertView;
    }

    class ViewHolder {
        ImageView image;
        TextView text;
    }
}
