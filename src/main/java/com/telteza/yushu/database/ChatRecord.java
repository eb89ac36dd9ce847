/*
 * One stored message, owned by the holder who saw it. Every column is a string, including msgType,
 * msgContentType and timestamp, so the int and long values from message objects must be converted
 * on save and on read. Text comparison matches numeric order only for equal-length digit strings.
 * For example, "1200" sorts before "1300", but "999" sorts after "1000".
 */
package com.telteza.yushu.database;

import org.litepal.crud.LitePalSupport;

// 聊天记录
public class ChatRecord extends LitePalSupport {
    /**
     * Lets each logged-in account on the device keep its own history.
     */
    private String holder;            // 拥有人
    /**
     * Kept as text, exactly as it arrives on the message.
     */
    private String msgId;
    private String msgType;
    private String msgContentType;
    private String senderId;          // 发送者ID
    private String receiverId;        // 接收者ID（好友 linoNo 或群 id）
    private String timestamp;         // 发送时间（毫秒）
    private String content;

    public String getHolder() {
        return holder;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsgContentType() {
        return msgContentType;
    }

    public void setMsgContentType(String msgContentType) {
        this.msgContentType = msgContentType;
    }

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

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
