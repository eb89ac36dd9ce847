/*
 * Holds the service endpoint addresses as string constants. All of them are on one API host except
 * DOWNLOAD. Constants that end in ?id= are prefixes that need a value appended before use. The
 * others are complete addresses as written.
 */
package com.telteza.yushu.net;

/**
 * This shares its simple name with java.net.URL, so a file that imports both must qualify one of
 * them.
 */
public class URL {
    /**
     * This is a prefix: the caller appends the id, so COMMON_INFO + "42" yields the address ending
     * in info?id=42.
     */
    public static final String COMMON_INFO         = "http://api.app.example/common/info?id=";
    public static final String GROUP_FIND          = "http://api.app.example/group/find";
    public static final String CONTACTS_LINKMAN    = "http://api.app.example/contacts/linkman";    // 同步通讯录
    public static final String CONTACTS_GROUP      = "http://api.app.example/contacts/group";      // 同步群组
    public static final String QUERY_BASE          = "http://api.app.example/accounts//query/base";// 查询用户基本信息
    public static final String LOGIN_TOKEN         = "http://api.app.example/accounts/login/token";
    public static final String CHAT_UNREAD         = "http://api.app.example/chat/unread";
    public static final String CHAT_READ           = "http://api.app.example/chat/read";
    public static final String APPLY_RECORD        = "http://api.app.example/apply/record";
    public static final String GETUI_WRITE         = "http://api.app.example/getui/write";
    /**
     * Like COMMON_INFO, this is a prefix that is incomplete until an id value is appended.
     */
    public static final String YANJI_NEWS          = "http://api.app.example/news/all?id="; // 言记更多+言记推荐,需要参数token
    public static final String YANJI_ADD_LIKES     = "http://api.app.example/news/likes";     // 添加点赞
    public static final String YANJI_CANCEL_LIKES  = "http://api.app.example/news/likes/cancel"; // 取消点赞
    public static final String YANJI_IS_LIKES      = "http://api.app.example/news/likes/is";    // 是否点了赞
    public static final String FOllOW_FOLLOWED     = "http://api.app.example/follow/followed";
    public static final String FOllOW_FANS         = "http://api.app.example/follow/fans";
    public static final String ACCOUNT_UPDATE      = "http://api.app.example/accounts/update";    // 修改个人信息(不包括头像和账号信息)
    public static final String YANJI_CAMPUS        = "http://api.app.example/news/campus";     // 校园言记
    public static final String YANJI_FRIENDS       = "http://api.app.example/news/friends";
    public static final String YANJI_PUBLISH_NEWS  = "http://api.app.example/news/publish";
    public static final String PHONE_CODE          = "http://api.app.example/accounts/phone/code";
    public static final String LOGIN_PHONE         = "http://api.app.example/accounts/login/phone";
    public static final String LOGIN_PWD           = "http://api.app.example/accounts/login/pwd";
    public static final String UPDATE_AVATAR       = "http://api.app.example/accounts/update/avatar";
    public static final String UPDATE_GROUP_AVATAR = "http://api.app.example/group/update/avatar";
    public static final String APPLY_CONTACTS      = "http://api.app.example/apply/contacts";      // 好友申请联系人
    public static final String APPLY_AGREE         = "http://api.app.example/apply/agree";  // 同意好友申请
    public static final String VERSION             = "http://api.app.example/version";
    public static final String COMMON_CRASH        = "http://api.app.example/common/crash";
    public static final String YANJI_FOLLOW        = "http://api.app.example/follow/follow";
    public static final String YANJI_GET_COMMENT   = "http://api.app.example/comment/get";   // 获取评论
    public static final String YANJI_ADD_COMMENT   = "http://api.app.example/comment/add"; // 添加评论
    public static final String YANJI_GET_ANSWER    = "http://api.app.example/answer/get";
    /**
     * This is the only constant on a different host, and it names a file to fetch rather than an
     * API path.
     */
    public static final String DOWNLOAD = "http://download.app.example/app.apk";
}
