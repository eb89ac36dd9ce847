/*
 * Maps numeric message type codes to named kinds with descriptions: 1xxx codes cover connection
 * control, 2xxx one-to-one chat and friend requests, and 3xxx group chat and group requests.
 */
package com.telteza.yushu.chat;

public enum MessageTypeEnum {
    HANDSHAKE(1001, "握手消息"),
    HEARTBEAT(1002, "心跳消息"),
    SINGLE_CHAT(2001, "单聊消息"),
    ADD_FRIEND(2002, "添加好友消息"),
    AGREE_FRIEND(2003, "同意添加好友消息"),
    REFUSE_FRIEND(2004, "拒绝添加好友消息"),
    GROUP_CHAT(3001, "群聊消息"),
    ADD_GROUP(3002, "添加群聊消息"),
    AGREE_GROUP(3003, "同意添加群聊消息"),
    REFUSE_GROUP(3004, "拒绝添加群聊消息");

    public final Integer type;
    public final String content;

    MessageTypeEnum(Integer type, String content) {
        this.type = type;
        this.content = content;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Scans the constants in order, unboxing each type for the comparison; an unknown code returns
     * null, so callers must check the result.
     */
    public static MessageTypeEnum getEnum(int code) {
        for (MessageTypeEnum mte : MessageTypeEnum.values()) {
            if (mte.getType() == code) {
                return mte;
            }
        }
        return null;

    }


}
