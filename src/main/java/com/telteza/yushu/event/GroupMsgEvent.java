package com.telteza.yushu.event;

// 群消息事件
public class GroupMsgEvent extends EventMessage {
}
