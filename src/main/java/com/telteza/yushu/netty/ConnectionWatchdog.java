/*
 * Netty inbound handler that hands each newly active channel to NettyClient and, when reconnect is
 * true, retries the connection after the channel closes. scheduleReconnect counts an attempt and
 * schedules this same object as a TimerTask; run() then connects through the shared Bootstrap, and
 * a failed connect calls scheduleReconnect again. The chain stops when a connection succeeds, when
 * NettyClient already reports an active channel, or when the attempt cap is hit, and in the last
 * two cases the Bootstrap's event loop group is shut down. With 12 attempts the waits add up to
 * 2+4+…+24 = 156 seconds.
 */
package com.telteza.yushu.netty;

import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.Timeout;
import io.netty.util.Timer;
import io.netty.util.TimerTask;

import java.util.concurrent.TimeUnit;

/**
 * 断线重连。连接断开后按 2、4、6…秒（最长 30 秒）的间隔重连，最多 MAX_ATTEMPTS 次。
 * 重连用同一个 Bootstrap，它的 ChannelInitializer 会给新连接装上新的 Watchdog，
 * 新连接激活时由它的 Watchdog 交给 NettyClient 作为当前连接。
 */
@ChannelHandler.Sharable
public abstract class ConnectionWatchdog extends ChannelInboundHandlerAdapter implements TimerTask, ChannelHandlerHolder {
    private static final String TAG = "ConnectionWatchdog";

    private static final int MAX_ATTEMPTS = 12;

    private final Bootstrap bootstrap;
    private final Timer timer;
    private final int port;
    private final String host;
    private final boolean reconnect;
    /**
     * Written from the event loop and from the timer thread; scheduleReconnect is synchronized for
     * that reason.
     */
    private int attempts;

    public ConnectionWatchdog(Bootstrap bootstrap, Timer timer, int port, String host, boolean reconnect) {
        this.bootstrap = bootstrap;
        this.timer = timer;
        this.port = port;
        this.host = host;
        this.reconnect = reconnect;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Log.d(TAG, "channelActive: 连接已建立");
        // Resetting here means a later disconnect starts again from the shortest delay.
        attempts = 0;
        NettyClient.setChannel(ctx.channel());
        // Passed on so handlers later in the pipeline also see the channel become active.
        ctx.fireChannelActive();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Log.d(TAG, "channelInactive: 连接已断开");
        if (reconnect) {
            scheduleReconnect();
        }
        ctx.fireChannelInactive();
    }

    @Override
    public void run(Timeout timeout) throws Exception {
        // 别处（如 NetworkHelper）已经连上了，不再重连
        if (NettyClient.isActive()) {
            // Another connection exists, so this Bootstrap's event loop is released and no further
            // attempt is made.
            bootstrap.config().group().shutdownGracefully();
            return;
        }
        Log.d(TAG, "run: 第" + attempts + "次重连");
        ChannelFuture future = bootstrap.connect(host, port);
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture f) throws Exception {
                // On success nothing is needed here; channelActive on the new channel's watchdog
                // takes over.
                if (!f.isSuccess()) {
                    Log.d(TAG, "operationComplete: 重连失败");
                    scheduleReconnect();
                }
            }
        });
    }

    private synchronized void scheduleReconnect() {
        // Once attempts reaches MAX_ATTEMPTS the chain ends, and attempts is set back to 0 only
        // when a channel becomes active.
        if (attempts < MAX_ATTEMPTS) {
            attempts++;
            int delay = Math.min(attempts * 2, 30);
            timer.newTimeout(this, delay, TimeUnit.SECONDS);
        } else {
            // 放弃重连，释放这个 Bootstrap 的事件循环，之后由网络恢复时新建的 NettyClient 连接
            Log.d(TAG, "scheduleReconnect: 重连次数已用完");
            bootstrap.config().group().shutdownGracefully();
        }
    }
}
