package com.telteza.yushu.constant;

/**
 * String constants grouped by topic; NewsScope holds the visibility codes "1" to "4" for a news
 * post, from everyone down to only the author.
 */
public interface YanjiType {

    /**
     * 新闻资讯发布范围，取值范围1-4依次为：全网（全局）、校园（学校内）、好友（朋友圈）
     * 我（自己）
     */
    interface NewsScope {
        /**
         * 全局
         */
        String WORLD = "1";
        /**
         * 校园
         */
        String CAMPUS = "2";
        /**
         * 朋友圈
         */
        String FRIENDS = "3";
        /**
         * 我（自己）
         */
        String HIDE = "4";

    }



}
