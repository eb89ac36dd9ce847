/*
 * Stores one row for each user the logged-in holder follows, with a cached pen name and avatar for
 * display. Rows are found through the holder together with the followed linoNo.
 */
package com.telteza.yushu.database;

import org.litepal.crud.LitePalSupport;

// 关注的用户
public class Follows extends LitePalSupport {
    /**
     * Scopes rows to the logged-in account.
     */
    private String holder;     // 登录用户
    private String linoNo;     // 被关注的人
    private String penName;
    private String avatar;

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
}
