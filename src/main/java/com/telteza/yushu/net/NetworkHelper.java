/*
 * Reacts to Android connectivity callbacks. When a network becomes available, it starts a new
 * NettyClient for AppConfig.SERVER_HOST and AppConfig.NETTY_PORT, but only if
 * NettyClient.isActive() reports no client running. When the network is lost, it only logs.
 */
package com.telteza.yushu.net;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.netty.NettyClient;

/**
 * 网络状态监听器
 */
public class NetworkHelper extends ConnectivityManager.NetworkCallback {

    private static final String TAG = "NetworkHelper";

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        Log.d(TAG, "网络已连接");
        /**
         * 创建Netty长连接客户端，可能已经在运行了，需要判断 NettyClient是否已启动
         */
        if (!NettyClient.isActive()) {
            Log.d(TAG, "Netty正在重连");
            // 开启Netty线程启动Netty连接长连接
            NettyClient client = new NettyClient(AppConfig.SERVER_HOST, AppConfig.NETTY_PORT);
            client.start();
        }
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        Log.d(TAG, "网络已断开");
    }

}
