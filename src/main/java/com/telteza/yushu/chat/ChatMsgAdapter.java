/*
 * Renders a conversation as bubbles with two view types chosen by senderType: right-side layouts
 * for the user's own messages and left-side layouts for everyone else's. Binding loads the avatar
 * with Glide, shows the sender's name only when one is set, and shows either the decoded image or
 * the text. A long press on the text or the image passes the current adapter position to the
 * optional listener.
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
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.telteza.yushu.R;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.protobuf.MsgContentType;

import java.util.List;

/**
 * 聊天气泡。senderType 1 是自己的消息，显示在右侧；其余是对方的消息，显示在左侧。
 * 列表由调用方持有并修改，改动后由调用方通知刷新。
 */
public class ChatMsgAdapter extends RecyclerView.Adapter<ChatMsgAdapter.ViewHolder> {

    private static final int TYPE_OTHER = 0;
    private static final int TYPE_SELF = 1;

    private Context context;
    private List<ChatData> msgList;
    /**
     * Optional. While it is null, long presses are not consumed.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Both bubble layouts use this one holder, so each must contain all four ids. A missing id
     * would leave a null field that fails when a listener is attached or data is bound.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView avatar;
        TextView name;
        TextView text;
        ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.msg_avatar);
            name = itemView.findViewById(R.id.msg_name);
            text = itemView.findViewById(R.id.msg_text);
            image = itemView.findViewById(R.id.msg_image);
        }
    }

    public ChatMsgAdapter(Context context, List<ChatData> msgList) {
        this.context = context;
        this.msgList = msgList;
    }

    @Override
    public int getItemViewType(int position) {
        // Only exactly 1 selects the self layout.
        return msgList.get(position).getSenderType() == 1 ? TYPE_SELF : TYPE_OTHER;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_SELF ? R.layout.item_chat_msg_self : R.layout.item_chat_msg_other;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // 长按气泡（文字或图片）时回调，位置取当前的适配器位置
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The position is read at press time, not captured here, because holders are
                // recycled and items can move after creation.
                int position = holder.getAdapterPosition();
                if (listener == null || position == RecyclerView.NO_POSITION) {
                    // Returning false lets the press fall through to the view's other handling.
                    return false;
                }
                listener.onItemLongClick(v, position);
                return true;
            }
        };
        holder.text.setOnLongClickListener(longClickListener);
        holder.image.setOnLongClickListener(longClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatData data = msgList.get(position);

        // Glide's RoundedCorners takes the corner radius in pixels. A new instance is built on
        // each bind.
        RoundedCorners roundedCorners = new RoundedCorners(25);
        // 通过RequestOptions扩展功能
        RequestOptions options = new RequestOptions()
                .transforms(new CenterCrop(), roundedCorners);
        // null 或 "default" 显示内置默认头像，其余为 SERVER_IP 下的路径
        if (data.getSenderAvatar() == null || data.getSenderAvatar().equals("default")) {
            Glide.with(context).load(R.mipmap.ic_default_avatar).apply(options).into(holder.avatar);
        } else {
            // The path is appended without a separator, so SERVER_IP and the stored path must
            // together form a full URL.
            Glide.with(context).load(AppConfig.SERVER_IP + data.getSenderAvatar()).apply(options).into(holder.avatar);
        }

        // 群聊里显示发送者昵称
        if (data.getSenderName() != null) {
            holder.name.setText(data.getSenderName());
            holder.name.setVisibility(View.VISIBLE);
        } else {
            // GONE also removes the label's space, so bubbles without a name sit closer to the
            // avatar.
            holder.name.setVisibility(View.GONE);
        }

        // 图片消息显示图片；图片解码失败时退回显示文字
        if (data.getMsgContentType() == MsgContentType.IMAGE && data.getExtendImage() != null) {
            holder.image.setImageBitmap(data.getExtendImage());
            holder.image.setVisibility(View.VISIBLE);
            holder.text.setVisibility(View.GONE);
        } else {
            // Holders are recycled, so each branch sets both views' visibility again. Clearing the
            // drawable drops the previous bitmap reference.
            holder.image.setImageDrawable(null);
            holder.image.setVisibility(View.GONE);
            holder.text.setText(data.getContent());
            holder.text.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return msgList.size();
    }

}
