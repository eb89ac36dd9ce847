/*
 * Fragment that inflates a detail layout, stretches its image view's height so the image keeps a
 * 9:16 width-to-height ratio against three quarters of the screen width, and shows a fixed image
 * resource.
 */
package com.telteza.yushu.paradigm.yanji.view;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.telteza.yushu.R;

public class AspectRatioImageView extends Fragment {
    private ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view=layoutInflater.inflate(R.layout.item_yanji_detail,null);
        imageView = view.findViewById(R.id.image_view);
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        double width = dm.widthPixels * 0.75;
        double ratio = 9f / 16; // 宽高比9:16
        // Height is the width divided by 0.5625: a 1080-pixel-wide screen gives a width of 810 and
        // a height of 1440, truncated to int below.
        double height = width / ratio;
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = (int)height;
        imageView.setLayoutParams(layoutParams);
        imageView.setImageResource(R.mipmap.iron_man_1); //设置图片资源

        return view;
    }
}
