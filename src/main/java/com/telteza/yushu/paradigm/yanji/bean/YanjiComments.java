/*
 * Plain data holder shared by a comment and by the replies under it. For a comment, CommentAdapter
 * reads avatar, penName, commentContent, createTime, answerNum and answersList; for a reply it
 * reads only penName and answerContent. answersList stays null until replies are loaded, and the
 * adapter treats null and empty the same way. answerNum is a boxed Integer and may be null, which
 * the adapter treats as having no replies.
 */
package com.telteza.yushu.paradigm.yanji.bean;

import java.util.List;

/**
 * 言记的评论，或评论下的回复（回复只用 answerContent）。
 */
public class YanjiComments {
    private String newsId;
    private String commentId;
    private String answerId;                    // "-1" 表示评论本身
    private String linoNo;
    private String avatar;
    private String penName;
    private Integer answerNum;                  // 回复数
    private String commentContent;
    private String answerContent;
    private String createTime;                  // 毫秒时间戳
    /**
     * Holds items of this same type; CommentAdapter renders only this one level, ignoring any
     * answersList a reply carries.
     */
    private List<YanjiComments> answersList;    // 已加载的回复

    public String getNewsId() {
        return newsId;
    }

    public void setNewsId(String newsId) {
        this.newsId = newsId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getAnswerId() {
        return answerId;
    }

    public void setAnswerId(String answerId) {
        this.answerId = answerId;
    }

    public String getLinoNo() {
        return linoNo;
    }

    public void setLinoNo(String linoNo) {
        this.linoNo = linoNo;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPenName() {
        return penName;
    }

    public void setPenName(String penName) {
        this.penName = penName;
    }

    public Integer getAnswerNum() {
        return answerNum;
    }

    public void setAnswerNum(Integer answerNum) {
        this.answerNum = answerNum;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public void setAnswerContent(String answerContent) {
        this.answerContent = answerContent;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public List<YanjiComments> getAnswersList() {
        return answersList;
    }

    public void setAnswersList(List<YanjiComments> answersList) {
        this.answersList = answersList;
    }
}
