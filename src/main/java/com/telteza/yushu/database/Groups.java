/*
 * Stores the groups the holder has joined. GroupDeviceActivity finds a row by the holder and
 * groupId pair, shows groupName, and builds the member grid from groupMember. When no row matches,
 * that screen shows the raw group id and no members.
 */
package com.telteza.yushu.database;

import org.litepal.crud.LitePalSupport;

// 已加入的群组
public class Groups extends LitePalSupport {
    private String holder;           // 登录用户
    private String groupId;
    private String groupName;
    private String groupAvatar;
    private String groupClassify;    // 群分类 1-5
    /**
     * GroupDeviceActivity treats each run of digits as one member's linoNo. Any non-digit
     * separator therefore works, and ids must be made of digits only. A null value gives an empty
     * member grid.
     */
    private String groupMember;      // 群成员 linoNo 列表
    /**
     * Stored as text, so comparing it with a member id needs equals.
     */
    private String owner;            // 群主 linoNo

    public String getHolder() {
        return holder;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupAvatar() {
        return groupAvatar;
    }

    public void setGroupAvatar(String groupAvatar) {
        this.groupAvatar = groupAvatar;
    }

    public String getGroupClassify() {
        return groupClassify;
    }

    public void setGroupClassify(String groupClassify) {
        this.groupClassify = groupClassify;
    }

    public String getGroupMember() {
        return groupMember;
    }

    public void setGroupMember(String groupMember) {
        this.groupMember = groupMember;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
