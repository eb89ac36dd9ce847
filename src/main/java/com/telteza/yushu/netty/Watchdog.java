/*
 * Builds the client's pipeline handlers on top of ConnectionWatchdog, adding itself among them
 * along with one shared idle trigger instance.
 */
package com.telteza.yushu.netty;

import com.telteza.yushu.protobuf.MessageProtobuf;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.Timer;

import java.util.concurrent.TimeUnit;

public class Watchdog extends ConnectionWatchdog {

    private final ConnectorIdleStateTrigger idleStateTrigger = new ConnectorIdleStateTrigger();

    public Watchdog(Bootstrap bootstrap, Timer timer, int port, String host, boolean start) {
        super(bootstrap, timer, port, host, start);
    }

    @Override
    public ChannelHandler[] handlers() {
        // Order matters. Outbound writes pass ProtobufEncoder and then get a 3-byte length prefix.
        // Inbound bytes are framed by that 3-byte length (up to 16 MiB, prefix stripped) and then
        // decoded to Msg. After 9 seconds without a write, IdleStateHandler fires the heartbeat
        // trigger, and ChatHandler receives decoded messages last.
        return new ChannelHandler[] {
                new LengthFieldPrepender(3),
                new LengthFieldBasedFrameDecoder(16*1024*1024, 0, 3, 0, 3),
                new ProtobufEncoder(),
                new ProtobufDecoder(MessageProtobuf.Msg.getDefaultInstance()),
                this,
                new IdleStateHandler(0, 9, 0, TimeUnit.SECONDS),
                idleStateTrigger,
                new ChatHandler()
        };
    }
}
