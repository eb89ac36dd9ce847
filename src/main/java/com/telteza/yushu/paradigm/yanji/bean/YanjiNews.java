/*
 * Plain data holder for one post as the server returns it; fastjson fills it through the setters
 * by property name. It implements Serializable so a whole post can be put into an Intent extra or
 * a Bundle. Numeric fields are boxed Integers, so a field absent from the response stays null and
 * readers must check for null before unboxing. newsText and newsMedia are kept as raw JSON
 * strings, so each reader parses them again to get the title, content or media files.
 */
package com.telteza.yushu.paradigm.yanji.bean;

import java.io.Serializable;

/**
 * 一条言记，属性名与服务器返回的字段一致（fastjson 填充）。
 */
public class YanjiNews implements Serializable {
    /**
     * A fixed value keeps serialized posts readable across builds, instead of an identifier
     * computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private String newsId;
    private String linoNo;
    private String penName;
    private String avatar;
    private String location;
    private String createTime;       // 毫秒时间戳
    /**
     * Stays null when the server omits it, so comparing it with == against an int would throw.
     */
    private Integer newsType;        // 1 文字 2 图片 3/4 视频 5 网页
    private String newsText;         // JSON: title, content
    private String newsMedia;        // JSON: size, file1..fileN（类型 5 为网址）
    /**
     * Counts as returned by the server; nothing in this class updates them when the user likes or
     * dislikes.
     */
    private Integer newsLikes;
    private Integer newsComments;
    private String newsScope;        // 可见范围
    private Integer isLikes;         // 1 为已赞过
    private Integer isDislikes;      // 1 为已踩过

    public String getNewsId() {
        return newsId;
    }

    public void setNewsId(String newsId) {
        this.newsId = newsId;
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

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public Integer getNewsType() {
        return newsType;
    }

    public void setNewsType(Integer newsType) {
        this.newsType = newsType;
    }

    public String getNewsText() {
        return newsText;
    }

    public void setNewsText(String newsText) {
        this.newsText = newsText;
    }

    public String getNewsMedia() {
        return newsMedia;
    }

    public void setNewsMedia(String newsMedia) {
        this.newsMedia = newsMedia;
    }

    public Integer getNewsLikes() {
        return newsLikes;
    }

    public void setNewsLikes(Integer newsLikes) {
        this.newsLikes = newsLikes;
    }

    public Integer getNewsComments() {
        return newsComments;
    }

    public void setNewsComments(Integer newsComments) {
        this.newsComments = newsComments;
    }

    public String getNewsScope() {
        return newsScope;
    }

    public void setNewsScope(String newsScope) {
        this.newsScope = newsScope;
    }

    public Integer getIsLikes() {
        return isLikes;
    }

    public void setIsLikes(Integer isLikes) {
        this.isLikes = isLikes;
    }

    public Integer getIsDislikes() {
        return isDislikes;
    }

    public void setIsDislikes(Integer isDislikes) {
        this.isDislikes = isDislikes;
    }
}
