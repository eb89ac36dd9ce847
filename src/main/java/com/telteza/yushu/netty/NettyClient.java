/*
 * Runs a TCP connection to the chat server on its own thread and lets any code send messages
 * through one static channel. run opens the connection with a pipeline built by Watchdog and
 * blocks until that channel closes; setChannel lets other classes in the package replace the
 * current channel. sendMessage converts a BaseMessage into a protobuf Msg and writes it only while
 * the channel is active, saving sent single-chat messages locally.
 */
package com.telteza.yushu.netty;

import com.telteza.yushu.chat.BaseMessage;
import com.telteza.yushu.database.DatabaseHelper;
import com.telteza.yushu.protobuf.MessageProtobuf;
import com.telteza.yushu.protobuf.MsgType;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.HashedWheelTimer;

public class NettyClient extends Thread {
    private String host;
    private int port;
    /**
     * The same timer is handed to every Watchdog that the pipeline initializer creates.
     */
    protected final HashedWheelTimer timer = new HashedWheelTimer();

    /**
     * Static, so all instances and sendMessage share one current connection.
     */
    private static Channel channel;

    public NettyClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * 发送消息
     */
    public static void sendMessage(BaseMessage message) {
        MessageProtobuf.Msg.Builder msg = MessageProtobuf.Msg.newBuilder();
        MessageProtobuf.Head.Builder head = MessageProtobuf.Head.newBuilder();
        head.setMsgId(message.getMsgId());
        head.setMsgType(message.getMsgType());
        head.setMsgContentType(message.getMsgContentType());
        head.setSenderId(message.getSenderId());
        // Optional protobuf fields are set only when non-null, because protobuf setters throw on
        // null.
        if (message.getReceiverId()!= null) {
            head.setReceiverId(message.getReceiverId());
        }
        head.setTimestamp(message.getTimestamp());
        head.setStatusReport(message.getStatusReport());
        if (message.getExtend()!= null) {
            head.setExtend(message.getExtend());
        }
        if (message.getContent()!= null) {
            msg.setBody(message.getContent());
        }
        msg.setHead(head);
        // When the channel is missing or inactive, the message is dropped without an error and not
        // saved.
        if (channel!= null && channel.isActive()) {
            channel.writeAndFlush(msg.build());
            // Only sent single-chat messages are recorded locally; other types are written to the
            // channel but not saved.
            if (message.getMsgType()==MsgType.SINGLE_CHAT){
                DatabaseHelper.saveRecord(msg.build());
            }
        }
    }

    public static boolean isActive() {
        return channel!=null && channel.isActive();
    }

    // ConnectionWatchdog 在连接（含重连）激活时设置当前连接
    static void setChannel(Channel channel) {
        NettyClient.channel = channel;
    }



    @Override
    public void run() {
        try {
            startClient();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void startClient() throws Exception {
        // Returns early if a live connection already exists, so a second start does not open a
        // duplicate.
        if (channel!=null && channel.isActive()){
            return;
        }
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            final Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(group).channel(NioSocketChannel.class)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel ch) throws Exception {
                            ch.pipeline().addLast(new Watchdog(bootstrap, timer, port, host, true
                            ).handlers());
                        }
                    });
            ChannelFuture future = bootstrap.connect(host, port).sync();
            channel = future.channel();
            System.out.println("客户端已启动");
            // Blocks this thread until the channel closes; on a normal close the event loop group
            // is not shut down.
            future.channel().closeFuture().sync();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("连接失败，服务端是否开启？");
            // 连接成功后事件循环留给 ConnectionWatchdog 重连，只在失败时关闭
            group.shutdownGracefully();
        }
    }

}
