/*
 * Routes each inbound message by its header type. Chat messages and friend or group requests are
 * saved to the local database and summarised as a chat-list entry. Every handled type except
 * handshake and heartbeat is then copied into an event and posted sticky on the default EventBus.
 * Handshake and heartbeat only log or are dropped, and unlisted types are ignored.
 */
package com.telteza.yushu.netty;

import android.util.Log;

import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.ChatList;
import com.telteza.yushu.database.DatabaseHelper;
import com.telteza.yushu.event.ContactsEvent;
import com.telteza.yushu.event.EventMessage;
import com.telteza.yushu.event.GroupMsgEvent;
import com.telteza.yushu.event.SingleMsgEvent;
import com.telteza.yushu.protobuf.MessageProtobuf;
import com.telteza.yushu.protobuf.MsgType;

import org.greenrobot.eventbus.EventBus;

public class MessageStation {
    private static final String TAG = "MessageStation";


    public static void emit(MessageProtobuf.Msg message) {
        switch (message.getHead().getMsgType()) {
            case MsgType.HANDSHAKE:
                // A status report of 1 marks a successful handshake; other values are passed over
                // silently.
                if (message.getHead().getStatusReport() == 1) {
                    Log.d(TAG, "握手成功");
                }
                break;
            case MsgType.HEARTBEAT:
                //服务器发送过来的ping包状态,不用再处理
                break;
            case MsgType.SINGLE_CHAT:
                //保存聊天记录
                DatabaseHelper.saveRecord(message);
                ChatList chatInfo = new ChatList();
                // Single chats key the list entry by sender id, whereas the group case below uses
                // the receiver id.
                chatInfo.setOppositeId(message.getHead().getSenderId());//对方id
                chatInfo.setTimestamp(message.getHead().getTimestamp());
                chatInfo.setContent(message.getBody());
                // A count of 1 stands for this one new message; how it merges with an existing
                // entry is left to saveChatList.
                chatInfo.setCount(1);
                DatabaseHelper.saveChatList(chatInfo);//存储聊天列表
                SingleMsgEvent singleMsgEvent = new SingleMsgEvent();
                packageEvent(singleMsgEvent, message);
                break;
            case MsgType.ADD_FRIEND:
            case MsgType.ADD_GROUP:
                DatabaseHelper.saveApply(message);
                ChatList item = new ChatList();
                item.setOppositeId(AppConfig.CONTACTS_ID); //写死 2002为通讯录好友请求消息
                item.setOppositeName(AppConfig.CONTACTS_NAME);
                item.setOppositeAvatar(AppConfig.CONTACTS_AVATAR);
                // Requests use the local clock rather than the header timestamp that the chat
                // cases use.
                item.setTimestamp(System.currentTimeMillis());
                // The preview prefixes the sender id, e.g. sender 15 with body hello gives "15:
                // hello".
                item.setContent(message.getHead().getSenderId() + ": " + message.getBody());
                item.setCount(1);
                DatabaseHelper.saveChatList(item);
                ContactsEvent messageEvent = new ContactsEvent();
                packageEvent(messageEvent, message);
                break;
            case MsgType.GROUP_CHAT:
                //保存聊天记录
                DatabaseHelper.saveRecord(message);
                ChatList info = new ChatList();
                info.setOppositeId(message.getHead().getReceiverId());//对方id
                info.setTimestamp(message.getHead().getTimestamp());
                info.setContent(message.getBody());
                info.setCount(1);
                DatabaseHelper.saveChatList(info);//存储聊天列表
                GroupMsgEvent chatMsgEvent = new GroupMsgEvent();
                packageEvent(chatMsgEvent, message);
                break;
            // Acceptance notices are not stored; they only post a ContactsEvent, the same event
            // type as incoming requests.
            case MsgType.AGREE_FRIEND:
            case MsgType.AGREE_GROUP:
                ContactsEvent event = new ContactsEvent();
                packageEvent(event, message);
                break;
        }
    }

    /**
     * Copies every header field plus the body into the event; postSticky keeps the latest event of
     * each class, so a subscriber that registers later still receives it.
     */
    private static void packageEvent(EventMessage event, MessageProtobuf.Msg message) {
        //将消息内容解析后发给EventBus
        event.setMsgId(message.getHead().getMsgId());
        event.setMsgType(message.getHead().getMsgType());
        event.setMsgContentType(message.getHead().getMsgContentType());
        event.setSenderId(message.getHead().getSenderId());
        event.setReceiverId(message.getHead().getReceiverId());
        event.setTimestamp(message.getHead().getTimestamp());
        event.setStatusReport(message.getHead().getStatusReport());
        event.setExtend(message.getHead().getExtend());
        event.setContent(message.getBody());
        EventBus.getDefault().postSticky(event);
    }
}
