/*
 * Binds each YanjiComments to a recycled row: a rounded avatar loaded with Glide, pen name,
 * content, formatted time, an optional link showing the reply count, and any already loaded
 * replies as plain TextViews. The adapter is itself the click listener for every reply link and
 * forwards the clicked View to OnAnswerClickListener. The caller reads the row position from the
 * View's tag, stores the replies in that comment's answersList, and they appear the next time
 * getView binds that row.
 */
package com.telteza.yushu.paradigm.yanji.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.telteza.yushu.R;
import com.telteza.yushu.paradigm.yanji.bean.YanjiComments;
import com.telteza.yushu.util.TimeUtil;

import java.util.List;

/**
 * 言记评论列表。点击"查看N条回复"时回调 onAnswerClick，被点的 View 的 tag 是该行位置（Integer）；
 * 回复加载到 answersList 后显示在评论下方。
 */
public class CommentAdapter extends ArrayAdapter<YanjiComments> implements View.OnClickListener {

    private int resource;
    /**
     * May be null, in which case reply-link clicks do nothing.
     */
    private OnAnswerClickListener listener;

    public interface OnAnswerClickListener {
        void onAnswerClick(View view);
    }

    public CommentAdapter(Context context, int resource, List<YanjiComments> objects, OnAnswerClickListener listener) {
        super(context, resource, objects);
        this.resource = resource;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        YanjiComments comment = getItem(position);
        ViewHolder holder;
        // Views are looked up once per inflated row and kept in the tag; recycled rows reuse the
        // holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.avatar = convertView.findViewById(R.id.comment_avatar);
            holder.penName = convertView.findViewById(R.id.comment_pen_name);
            holder.content = convertView.findViewById(R.id.comment_content);
            holder.time = convertView.findViewById(R.id.comment_time);
            holder.answerNum = convertView.findViewById(R.id.answer_num);
            holder.answerList = convertView.findViewById(R.id.answer_list);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Center crop first, then corners rounded by 25 pixels.
        RequestOptions options = new RequestOptions()
                .transforms(new CenterCrop(), new RoundedCorners(25));
        // The avatar is a relative path joined to a fixed base address; a null avatar falls back
        // to the bundled default image.
        if (comment.getAvatar() != null) {
            Glide.with(getContext()).load("http://api.sample-host.example" + comment.getAvatar())
                    .apply(options).into(holder.avatar);
        } else {
            Glide.with(getContext()).load(R.mipmap.ic_default_avatar).apply(options).into(holder.avatar);
        }
        holder.penName.setText(comment.getPenName());
        holder.content.setText(comment.getCommentContent());
        holder.time.setText(TimeUtil.LongFormatTime(comment.getCreateTime()));

        // 有回复时显示"查看N条回复"，tag 存行位置
        if (comment.getAnswerNum() != null && comment.getAnswerNum() > 0) {
            holder.answerNum.setText("查看" + comment.getAnswerNum() + "条回复");
            // The tag is rewritten on every bind because the row may be recycled from another
            // position.
            holder.answerNum.setTag(position);
            holder.answerNum.setOnClickListener(this);
            holder.answerNum.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly so a recycled row does not keep the previous comment's link.
            holder.answerNum.setVisibility(View.GONE);
        }

        // 已加载的回复以 "昵称: 内容" 显示在评论下方
        holder.answerList.removeAllViews();
        List<YanjiComments> answers = comment.getAnswersList();
        if (answers != null && !answers.isEmpty()) {
            for (YanjiComments answer : answers) {
                TextView answerText = new TextView(getContext());
                answerText.setText(answer.getPenName() + ": " + answer.getAnswerContent());
                answerText.setTextColor(Color.rgb(101, 101, 101));
                answerText.setTextSize(14);
                answerText.setPadding(0, 4, 0, 4);
                holder.answerList.addView(answerText);
            }
            holder.answerList.setVisibility(View.VISIBLE);
        } else {
            holder.answerList.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onAnswerClick(v);
        }
    }

    /**
     * Non-static inner class that only caches the row's views.
     */
    class ViewHolder {
        ImageView avatar;
        TextView penName;
        TextView content;
        TextView time;
        TextView answerNum;
        LinearLayout answerList;
    }
}
