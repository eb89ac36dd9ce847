/*
 * Stores the logged-in user's profile as a LitePal row, so the LitePalSupport base gives it save
 * and query methods. GroupDeviceActivity reads the penName and avatar of this profile through
 * AppConfig.getAccount. It uses them when the holder's own id appears among a group's members and
 * is not also stored as a friend.
 */
package com.telteza.yushu.database;

import org.litepal.crud.LitePalSupport;

// 登录账户的资料，属性名与服务器返回的字段一致（fastjson 直接填充）
public class Account extends LitePalSupport {
    /**
     * This is the value that other tables store in their holder column.
     */
    private String linoNo;        // 账号
    private String token;
    private String phone;
    private String fullName;
    /**
     * Used as the member name shown in group member grids.
     */
    private String penName;
    private String university;
    private String college;
    /**
     * Stored as a string rather than a flag, so comparisons need equals.
     */
    private String gender;        // "1" 男，"0" 女
    /**
     * Copied into ChatData.senderAvatar, so null or "default" ends up as the built-in avatar.
     */
    private String avatar;        // 头像路径（相对服务器地址）

    public String getLinoNo() {
        return linoNo;
    }

    public void setLinoNo(String linoNo) {
        this.linoNo = linoNo;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPenName() {
        return penName;
    }

    public void setPenName(String penName) {
        this.penName = penName;
    }

    public String getUniversity() {
        return university;
    }

    public void setUniversity(String university) {
        this.university = university;
    }

    public String getCollege() {
        return college;
    }

    public void setCollege(String college) {
        this.college = college;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
