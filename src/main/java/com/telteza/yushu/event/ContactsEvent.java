package com.telteza.yushu.event;

// 联系人消息事件
public class ContactsEvent extends EventMessage {
}
