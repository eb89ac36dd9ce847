/*
 * Sits last in the client pipeline. On activation it sends a handshake that carries the token and
 * gt_id in the header's extend field, and it hands every decoded inbound message to
 * MessageStation.
 */
package com.telteza.yushu.netty;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.protobuf.MessageProtobuf;
import com.telteza.yushu.protobuf.MsgType;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class ChatHandler extends ChannelInboundHandlerAdapter {
    private static final String TAG = "ChatHandler";

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        Log.d(TAG, "channelRead: " + msg);
        // The cast relies on the ProtobufDecoder earlier in the pipeline; any other object type
        // here throws ClassCastException.
        MessageProtobuf.Msg message = (MessageProtobuf.Msg) msg;
        MessageStation.emit(message);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Log.d(TAG, "channelActive: Channel激活,发送握手");
        JSONObject content = new JSONObject();
        content.put("token",AppConfig.getToken());
        content.put("gt_id",AppConfig.getGtId());
        MessageProtobuf.Msg.Builder msg = MessageProtobuf.Msg.newBuilder();
        MessageProtobuf.Head.Builder head = MessageProtobuf.Head.newBuilder();
        head.setMsgType(MsgType.HANDSHAKE);
        head.setSenderId(AppConfig.getLinoNo());
        // No body is set, so the credentials travel only as JSON text in the header's extend
        // field.
        head.setExtend(content.toString());
        msg.setHead(head);
        ctx.writeAndFlush(msg.build());
    }
}
