/*
 * A plain, mutable holder for one outgoing instant message, filled through setters before it is
 * handed on for sending. It has the same nine fields as the incoming EventMessage, so the two can
 * be mapped field by field.
 */
package com.telteza.yushu.chat;

/**
 * 发出的即时消息，由 NettyClient.sendMessage 转成 protobuf 帧。
 * statusReport 没有调用方设置，默认为 0。
 */
public class BaseMessage {
    private String msgId;
    /**
     * An int here, whereas the stored ChatRecord keeps the type as a string, so it must be
     * converted when a record is saved.
     */
    private int msgType;
    private int msgContentType;
    private String senderId;
    private String receiverId;
    /**
     * A primitive long, so a message whose timestamp is never set carries 0.
     */
    private long timestamp;
    /**
     * There is no setter, so from outside this class the value can only be read.
     */
    private int statusReport;
    private String extend;
    private String content;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getMsgContentType() {
        return msgContentType;
    }

    public void setMsgContentType(int msgContentType) {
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

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getStatusReport() {
        return statusReport;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
