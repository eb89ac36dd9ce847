package com.telteza.yushu.event;

// 单人消息事件
public class SingleMsgEvent extends EventMessage {
}
