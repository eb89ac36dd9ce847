/*
 * Turns write-idle events from the pipeline's IdleStateHandler into heartbeat messages that keep
 * the connection alive, and passes every other user event along unchanged.
 */
package com.telteza.yushu.netty;

import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.protobuf.MessageProtobuf;
import com.telteza.yushu.protobuf.MsgType;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

@ChannelHandler.Sharable
public class ConnectorIdleStateTrigger extends ChannelInboundHandlerAdapter {
    private static final String TAG = "IdleStateTrigger";


    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleState state = ((IdleStateEvent) evt).state();
            // Only WRITER_IDLE sends a heartbeat; reader-idle and all-idle states are swallowed
            // here and not passed on.
            if (state == IdleState.WRITER_IDLE) {
                //write heartbeat to server in order to keep the connection alive
                MessageProtobuf.Msg.Builder msg = MessageProtobuf.Msg.newBuilder();
                MessageProtobuf.Head.Builder head = MessageProtobuf.Head.newBuilder();
                head.setMsgType(MsgType.HEARTBEAT);
                head.setSenderId(AppConfig.getLinoNo());
                msg.setHead(head);
                ctx.writeAndFlush(msg.build());
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }
}
