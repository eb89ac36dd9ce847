/*
 * Persists and queries chat-list rows, add requests and chat records through LitePal, scoping rows
 * to the account returned by AppConfig.getLinoNo(). Incoming protobuf messages are copied field by
 * field into ApplyRecord or ChatRecord rows. Chat-list updates merge into an existing row for the
 * same opposite party instead of inserting a second one. Add requests start at status 0 and move
 * to 1 through agreeApply.
 */
package com.telteza.yushu.database;

import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.constant.AccountType;
import com.telteza.yushu.protobuf.MessageProtobuf;
import com.telteza.yushu.protobuf.MsgType;

import java.util.List;

import org.litepal.LitePal;

public class DatabaseHelper {

    private static final String TAG = "DatabaseHelper";

    // 保存消息列表
    public static void saveChatList(ChatList source) {
        // Keeps one chat-list row per (holder, oppositeId) pair: an existing row is updated in
        // place, otherwise source itself is inserted.
        ChatList target = LitePal
                .where("holder = ? and oppositeId = ?",
                        AppConfig.getLinoNo(),
                        source.getOppositeId())
                .findFirst(ChatList.class);
        if (target != null) {
            // Only non-empty fields overwrite the stored values, so a partial update that carries
            // only new content keeps the old name and avatar.
            if (!( source.getOppositeName() == null || source.getOppositeName().equals("") )) {
                target.setOppositeName(source.getOppositeName());
            }
            if (!( source.getOppositeAvatar() == null || source.getOppositeAvatar().equals("") )) {
                target.setOppositeAvatar(source.getOppositeAvatar());
            }
            if (!( source.getTimestamp() == null || source.getTimestamp().equals("") )) {
                target.setTimestamp(source.getTimestamp());
            }
            if (!( source.getContent() == null || source.getContent().equals("") )) {
                target.setContent(source.getContent());
            }
            // Any non-zero count in source raises the stored unread count by exactly one, so a
            // stored 3 with a source count of 5 becomes 4, not 8.
            if (!( source.getCount() == null || source.getCount() == 0 )) {
                target.setCount(target.getCount() + 1);
            }
            target.save();
        } else {
            // New rows get the holder stamped here, so callers need not set it.
            source.setHolder(AppConfig.getLinoNo());
            source.save();
        }
    }

    // 清空未读数
    public static void zeroChatList(String oppositeId) {
        // Does nothing when no row exists for this opposite party.
        ChatList chatList = LitePal
                .where("holder = ? and oppositeId = ?", AppConfig.getLinoNo(), oppositeId)
                .findFirst(ChatList.class);
        if (chatList != null) {
            chatList.setCount(0);
            chatList.save();
        }
    }

    // 保存添加请求
    public static void saveApply(MessageProtobuf.Msg msg) {
        ApplyRecord apply = new ApplyRecord();
        apply.setHolder(AppConfig.getLinoNo());                     // 持有者
        apply.setLinoNo(msg.getHead().getSenderId());    // 发送者
        apply.setAddressee(msg.getHead().getReceiverId()); // 接收者
        apply.setPostscript(msg.getBody()); // 验证信息
        apply.setStatus(0);           // 验证状态，0-未处理
        if (msg.getHead().getMsgType() == MsgType.ADD_FRIEND) {        // 好友添加请求
            apply.setType(AccountType.PERSONAL);
        } else if (msg.getHead().getMsgType() == MsgType.ADD_GROUP) { // 群聊添加请求
            apply.setType(AccountType.GROUP);
        }
        apply.save();
    }

    // 同意添加
    public static void agreeApply(String linoNo, String addressee) {
        // Matches the request by owner, sender and addressee; if several rows match, only the
        // first one found is marked agreed.
        ApplyRecord record = LitePal
                .where("holder = ? and linoNo = ? and addressee = ?", AppConfig.getLinoNo(), linoNo, addressee)
                .findFirst(ApplyRecord.class);
        record.setStatus(1);
        record.save();
    }

    // 读取验证通知
    public static List<ApplyRecord> readApply() {
        return LitePal.where("holder = ?", AppConfig.getLinoNo()).find(ApplyRecord.class);
    }

    public static void saveRecord(MessageProtobuf.Msg msg) {
        ChatRecord record = new ChatRecord();
        record.setHolder(AppConfig.getLinoNo());                                // 拥有人
        record.setMsgId(msg.getHead().getMsgId());                     // 消息ID
        // Type, content type and timestamp are stored as String.valueOf text, so a timestamp of
        // 1700 is kept as "1700".
        record.setMsgType(String.valueOf(msg.getHead().getMsgType())); // 消息类型
        record.setMsgContentType(String.valueOf(msg.getHead().getMsgContentType()));   // 消息内容类型
        record.setSenderId(msg.getHead().getSenderId());               // 发送者ID
        record.setReceiverId(msg.getHead().getReceiverId());           // 接收者ID
        record.setTimestamp(String.valueOf(msg.getHead().getTimestamp())); // 发送时间
        record.setContent(msg.getBody());
        record.save();
    }

    /**
     * @param senderId   发送者ID
     * @param receiverId 接收者ID
     * @param type       1-好友，2-群组
     */
    public static List<ChatRecord> readRecord(String senderId, String receiverId, int type) {
        List<ChatRecord> records;
        // Personal chats match messages in either direction between the two IDs. Group chats match
        // every record addressed to the group's receiverId, ignoring senderId. Any other type
        // returns null rather than an empty list.
        switch (type) {
            case AccountType.PERSONAL:
                records = LitePal
                        .where("(senderId=? and receiverId=?) or (senderId=? and receiverId=?)",
                                senderId, receiverId, receiverId, senderId)
                        .find(ChatRecord.class);
                break;
            case AccountType.GROUP:
                records = LitePal
                        .where("receiverId=?", receiverId)
                        .find(ChatRecord.class);
                break;
            default:
                records = null;
        }
        return records;
    }
}
