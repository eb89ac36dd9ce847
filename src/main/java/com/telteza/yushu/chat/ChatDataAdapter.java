/*
 * Builds conversation and contact-request rows from ChatData, with one adapter serving layouts
 * that may lack some of the views. getView inflates a fresh view on each call and fills in the
 * avatar, name, content, unread count and time. For a pending request it shows an agree button.
 * Clicks on that button pass through onClick to the InnerItemOnclickListener registered by the
 * host. The button carries its row position as its tag, so the listener can find the item.
 */
package com.telteza.yushu.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.telteza.yushu.R;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.util.TimeUtil;

import java.util.List;

public class ChatDataAdapter extends ArrayAdapter<ChatData> implements View.OnClickListener {

    private int resource;
    private Context context;
    private InnerItemOnclickListener listener;

    /**
     * Callback for the agree button; register it with setOnInnerItemOnClickListener before any
     * button can be clicked, since onClick calls it directly.
     */
    public interface InnerItemOnclickListener {
        void itemClick(View v);
    }

    public void setOnInnerItemOnClickListener(InnerItemOnclickListener listener) {
        this.listener = listener;
    }

    /**
     * textViewResourceId is inflated as the whole row layout, not used as the id of a single text
     * view.
     */
    public ChatDataAdapter(Context context, int textViewResourceId, List<ChatData> objects) {
        super(context, textViewResourceId, objects);
        resource = textViewResourceId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatData chat = getItem(position);
        View view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        ImageView senderAvatar = view.findViewById(R.id.sender_avatar);
        TextView msgCount = view.findViewById(R.id.msg_count);
        TextView senderName = view.findViewById(R.id.sender_name);
        TextView msgContent = view.findViewById(R.id.msg_content);
        TextView senderTime = view.findViewById(R.id.msg_time);
        Button agreeButton = view.findViewById(R.id.agree_button);
        TextView isAgreeState = view.findViewById(R.id.is_agree_state);


        // Optional views are null-checked because the layout passed in may not contain them; name
        // and content are set without a check, so every layout needs those two.
        if (msgCount != null) {
            if (chat.getMsgCount() > 0) {
                msgCount.setText(chat.getMsgCount() + "");
                msgCount.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the badge's space in the layout, so a count of 0 or less leaves
                // a blank area rather than shifting the row.
                msgCount.setVisibility(View.INVISIBLE);
            }
        }
        if (chat.getSenderAvatar() != null) {
            // Avatars are center-cropped, then rounded with a 25-pixel radius, and both memory and
            // disk caching are off, so each bind fetches the image again and a changed picture at
            // the same path is shown.
            RoundedCorners roundedCorners = new RoundedCorners(25);
            // 通过RequestOptions扩展功能
            RequestOptions options = new RequestOptions()
                    .transforms(new CenterCrop(), roundedCorners)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true);
            // The contacts-message row carries the reserved CONTACTS_AVATAR marker and gets the
            // bundled contacts icon instead of a server path.
            if (chat.getSenderAvatar().equals(AppConfig.CONTACTS_AVATAR)) {
                Glide.with(context).load(R.mipmap.ic_contacts).apply(options).into(senderAvatar);
            } else {
                Glide.with(context).load(AppConfig.SERVER_IP + chat.getSenderAvatar()).apply(options).into(senderAvatar);
            }
        }
        senderName.setText(chat.getSenderName());
        msgContent.setText(chat.getContent());
        if (senderTime != null) {
            // The timestamp is handed over in its string form for TimeUtil to format.
            senderTime.setText(TimeUtil.LongFormatTime(chat.getTimestamp().toString()));
        }

        if (agreeButton != null) {
            // State 0 means the request is still pending; the position tag lets itemClick map the
            // clicked button back to getItem.
            if (chat.getState() == 0) {
                agreeButton.setVisibility(View.VISIBLE);
                agreeButton.setTag(position);
                agreeButton.setOnClickListener(this);//设置点击响应函数
            } else {
                agreeButton.setVisibility(View.GONE);
            }
        }
        if (isAgreeState != null) {
            // State 1 shows an agreed label and -1 a refused label; any other state, pending 0
            // included, hides the label.
            if (chat.getState() == 1) {
                isAgreeState.setText("已同意");
            } else if (chat.getState() == -1) {
                isAgreeState.setText("已拒绝");
            } else {
                isAgreeState.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Relays each agree-button click, with the button as the view, to the registered listener.
        listener.itemClick(v);
    }

}
