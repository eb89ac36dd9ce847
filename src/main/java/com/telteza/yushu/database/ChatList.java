/*
 * One LitePal row per conversation shown in the message list, keyed by the holder and the other
 * party's id, with the last message's time and text and an unread count. The activities open a
 * conversation's detail screens by passing the oppositeId as the "opposite_id" extra.
 */
package com.telteza.yushu.database;

import org.litepal.crud.LitePalSupport;

// 消息列表：每个 holder 与对方 oppositeId 一条
public class ChatList extends LitePalSupport {
    /**
     * Scopes rows to the logged-in account, so several accounts on one device keep separate lists.
     */
    private String holder;            // 持有者
    private String oppositeId;        // 对方id（好友 linoNo 或群 id）
    private String oppositeName;
    private String oppositeAvatar;
    /**
     * Boxed, so a missing value reads as null instead of 0. Code that unboxes it must check for
     * null first.
     */
    private Long timestamp;           // 最后一条消息时间（毫秒）
    private String content;           // 最后一条消息内容
    /**
     * Boxed in the same way, so an unread count that was never set is null, not 0.
     */
    private Integer count;            // 未读数

    public String getHolder() {
        return holder;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    public String getOppositeId() {
        return oppositeId;
    }

    public void setOppositeId(String oppositeId) {
        this.oppositeId = oppositeId;
    }

    public String getOppositeName() {
        return oppositeName;
    }

    public void setOppositeName(String oppositeName) {
        this.oppositeName = oppositeName;
    }

    public String getOppositeAvatar() {
        return oppositeAvatar;
    }

    public void setOppositeAvatar(String oppositeAvatar) {
        this.oppositeAvatar = oppositeAvatar;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
