/*
 * One mutable row model used by the chat bubbles in ChatMsgAdapter and by the group member grid.
 * The member grid sets only the id, name and avatar. Screens change entries in place and then
 * notify their adapter, so an entry must not be replaced if a background callback still holds its
 * index.
 */
package com.telteza.yushu.chat;

import android.graphics.Bitmap;

/**
 * 列表行与聊天气泡共用的数据。senderType 1 为自己发出，0 为对方；
 * state 0 为待处理的请求，1 已同意，-1 已拒绝；msgContentType 102 为图片消息。
 */
public class ChatData {
    private String senderId;
    private String receiverId;
    /**
     * When this is null, ChatMsgAdapter hides the name label entirely.
     */
    private String senderName;
    /**
     * A null value or "default" shows the built-in avatar. Any other value is appended to
     * AppConfig.SERVER_IP to form the image URL.
     */
    private String senderAvatar;
    /**
     * ChatMsgAdapter treats only exactly 1 as the user's own message. Every other value, including
     * the default 0, is drawn as the other party's.
     */
    private int senderType;
    private String content;
    private int state;
    private int msgCount;
    /**
     * Boxed, so it reads as null until set. Unboxing it without a check would throw.
     */
    private Long timestamp;
    /**
     * The decoded picture for an image message. When it is null, the bubble shows content as text.
     * It is left out of toString.
     */
    private Bitmap extendImage;
    private int msgContentType;

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public int getSenderType() {
        return senderType;
    }

    public void setSenderType(int senderType) {
        this.senderType = senderType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Bitmap getExtendImage() {
        return extendImage;
    }

    public void setExtendImage(Bitmap extendImage) {
        this.extendImage = extendImage;
    }

    public int getMsgContentType() {
        return msgContentType;
    }

    public void setMsgContentType(int msgContentType) {
        this.msgContentType = msgContentType;
    }

    @Override
    public String toString() {
        return "ChatData{" +
                "senderId='" + senderId + '\'' +
                ", receiverId='" + receiverId + '\'' +
                ", senderName='" + senderName + '\'' +
                ", senderAvatar='" + senderAvatar + '\'' +
                ", senderType=" + senderType +
                ", content='" + content + '\'' +
                ", state=" + state +
                ", msgCount=" + msgCount +
                ", timestamp=" + timestamp +
                ", msgContentType=" + msgContentType +
                '}';
    }
}
