/*
 * Supplies the ordered array of handlers that a Netty channel pipeline installs.
 */
package com.telteza.yushu.netty;

import io.netty.channel.ChannelHandler;

public interface ChannelHandlerHolder {

    ChannelHandler[] handlers();
}
