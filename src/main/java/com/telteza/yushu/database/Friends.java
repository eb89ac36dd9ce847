/*
 * Stores the holder's contacts as a local cache. GroupDeviceActivity and PersonalDeviceActivity
 * find a contact by the holder and linoNo pair. When a row is found, its penName and avatar are
 * shown directly. When none is found, those screens fall back to a network query.
 */
package com.telteza.yushu.database;

import org.litepal.crud.LitePalSupport;

// 好友（联系人）
public class Friends extends LitePalSupport {
    /**
     * Both lookups filter on this column together with linoNo, so a row saved without a holder is
     * never found.
     */
    private String holder;        // 登录用户
    private String linoNo;        // 好友
    private String penName;
    /**
     * Goes into ChatData.senderAvatar or ImageText, so null or "default" means the built-in avatar
     * in the bubble adapter.
     */
    private String avatar;
    private String university;
    private String fullName;

    public String getHolder() {
        return holder;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    public String getLinoNo() {
        return linoNo;
    }

    public void setLinoNo(String linoNo) {
        this.linoNo = linoNo;
    }

    public String getPenName() {
        return penName;
    }

    public void setPenName(String penName) {
        this.penName = penName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUniversity() {
        return university;
    }

    public void setUniversity(String university) {
        this.university = university;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
