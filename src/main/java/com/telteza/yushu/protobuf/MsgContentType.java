/*
 * Integer codes for the kind of content an IM message carries.
 */
package com.telteza.yushu.protobuf;

/** 消息内容类型，应用层 */
public interface MsgContentType {
    int TEXT = 101;   // IM文本信息
    int IMAGE = 102;
    int FILE = 103;
}
