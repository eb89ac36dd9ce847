package com.telteza.yushu.protobuf;

/** IM主要信息类别，网络层主类别 */
public interface MsgType {
    /**
     * The thousands digit groups the codes: 1xxx connection control, 2xxx single chat and friends,
     * 3xxx groups.
     */
    int HANDSHAKE = 1001;     // 服务端和客户端握手
    int HEARTBEAT = 1002;     // 服务端和客户端心跳包
    int SINGLE_CHAT = 2001;   // 服务端和客户端单聊
    int ADD_FRIEND = 2002;    // 添加好友
    int AGREE_FRIEND = 2003;  // 同意添加好友
    int REFUSE_FRIEND = 2004; // 拒绝添加好友
    int GROUP_CHAT = 3001;    // 服务端和客户端群聊
    int ADD_GROUP = 3002;     // 添加群
    int AGREE_GROUP = 3003;   // 同意添加群
    int REFUSE_GROUP = 3004;  // 拒绝添加群
}
