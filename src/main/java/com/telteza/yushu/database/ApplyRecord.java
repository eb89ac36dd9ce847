/*
 * Maps one stored add request, for a friend or a group, as a LitePal table row; DatabaseHelper
 * fills it from an incoming message, changes its status on approval and reads all rows for the
 * signed-in account.
 */
package com.telteza.yushu.database;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class ApplyRecord extends LitePalSupport {
    /**
     * Account that owns this row; the column is declared non-null, and DatabaseHelper's queries on
     * this table filter on it.
     */
    @Column(nullable = false)
    private String holder;
    private String linoNo;                  //发送人
    private String addressee;
    private String postscript;
    /**
     * DatabaseHelper writes 0 when the request is first stored and 1 from agreeApply.
     */
    private Integer status;                 //添加状态，1为已同意
    /**
     * saveApply sets it from AccountType; it stays null when the message is neither an add-friend
     * nor an add-group type.
     */
    private Integer type;                   // 请求类型: 1-好友; 2-群组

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

    public String getAddressee() {
        return addressee;
    }

    public void setAddressee(String addressee) {
        this.addressee = addressee;
    }

    public String getPostscript() {
        return postscript;
    }

    public void setPostscript(String postscript) {
        this.postscript = postscript;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "ApplyRecord{" +
                "holder='" + holder + '\'' +
                ", linoNo='" + linoNo + '\'' +
                ", addressee='" + addressee + '\'' +
                ", postscript='" + postscript + '\'' +
                ", status=" + status +
                ", type=" + type +
                '}';
    }
}
