/*
 * A mutable holder for one incoming message, with the same nine fields as the outgoing
 * BaseMessage. Unlike BaseMessage, it has a setter for statusReport, so a received report value
 * can be carried along.
 */
package com.telteza.yushu.event;

// 收到的消息事件，字段取自 protobuf 消息头和消息体
public class EventMessage {
    private String msgId;
    /**
     * An int here, while ChatRecord stores the type as a string, so it must be converted when a
     * received message is saved.
     */
    private int msgType;
    private int msgContentType;
    private String senderId;
    private String receiverId;
    /**
     * A primitive long, so a timestamp that was never set reads as 0 rather than null.
     */
    private long timestamp;
    private int statusReport;
    /**
     * Kept as an opaque string and copied through unchanged by this class.
     */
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

    public void setStatusReport(int statusReport) {
        this.statusReport = statusReport;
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
