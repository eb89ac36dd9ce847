/*
 * Lists group members in a RecyclerView, each shown as an avatar and nickname taken from a
 * ChatData entry. onCreateViewHolder inflates the item layout and caches its two views in
 * ViewHolder. onBindViewHolder loads the avatar from the server base URL plus the member's avatar
 * path.
 */
package com.telteza.yushu.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.telteza.yushu.R;
import com.telteza.yushu.config.AppConfig;

import java.util.List;

public class GroupMemberAdapter extends RecyclerView.Adapter<GroupMemberAdapter.ViewHolder> {

    private Context context;
    private List<ChatData> msgList;

    /**
     * Holds the two child views so that binding a recycled item skips findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView headAvatar;
        TextView nickName;

        public ViewHolder(View itemView) {
            super(itemView);
            headAvatar = itemView.findViewById(R.id.head_avatar);
            nickName = itemView.findViewById(R.id.nick_name);
        }
    }

    public GroupMemberAdapter(Context context, List<ChatData> msgList) {
        this.context = context;
        this.msgList = msgList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_member_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatData data = msgList.get(position);

        // Avatars are center-cropped, then rounded with a 25-pixel radius; caching is off so each
        // bind fetches again, and a failed load shows the group-add icon.
        RoundedCorners roundedCorners = new RoundedCorners(25);
        // 通过RequestOptions扩展功能
        RequestOptions options = new RequestOptions()
                .transforms(new CenterCrop(), roundedCorners)
                .error(R.mipmap.ic_group_add)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);
        // The avatar path is appended to SERVER_IP as it is, so it must be relative to that base
        // URL.
        Glide.with(context).load(AppConfig.SERVER_IP + data.getSenderAvatar()).apply(options).into(holder.headAvatar);
        holder.nickName.setText(data.getSenderName());
    }

    @Override
    public int getItemCount() {
        // The count comes from the list the caller passed in, so the adapter must be notified
        // after that list changes.
        return msgList.size();
    }

}
