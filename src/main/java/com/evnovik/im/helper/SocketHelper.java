/*
 * Manages one websocket registered under the name "default_socket". init builds the connection
 * settings from the cached logged-in user. It then creates and starts the socket, or, if one is
 * already registered, reconnects it with the fresh settings. Every other method looks the socket
 * up by that name on each call and does nothing, or returns null, when it is absent, so init must
 * run first.
 */
package com.evnovik.im.helper;

import android.content.Context;
import android.os.Build;

import com.evnovik.contact.ContactCache;
import com.evnovik.im.common.utils.AppLanguageUtils;
import com.evnovik.im.common.utils.EventBusUtils;
import com.evnovik.im.common.utils.OSUtils;
import com.evnovik.im.common.utils.SharedDataTool;
import com.evnovik.im.core.model.ConnectState;
import com.evnovik.im.core.model.UserInfo;
import com.zhangke.websocket.SocketListener;
import com.zhangke.websocket.WebSocketHandler;
import com.zhangke.websocket.WebSocketManager;
import com.zhangke.websocket.WebSocketSetting;
import com.zhangke.websocket.dispatcher.ResponseDelivery;
import com.zhangke.websocket.util.AppResponseDispatcher;

public final class SocketHelper {
    /**
     * Name that init registers and getDefault looks up.
     */
    private static final String DEFAULT_SOCKET = "default_socket";

    public static final SocketHelper INSTANCE = new SocketHelper();

    private SocketHelper() {
    }


    /**
     * Returns null when no user is cached, so init then does nothing.
     */
    private static WebSocketSetting getWebSocketSetting(Context context) {
        WebSocketSetting webSocketSetting = null;
        UserInfo userInfo = ContactCache.getUserInfo();
        if (userInfo != null) {
            webSocketSetting = new WebSocketSetting();
            // The tab separator is removed again below together with spaces, for example BRAND
            // "Google" and MODEL "Pixel 7" become "GooglePixel7".
            String phoneModel = Build.BRAND + "\t" + Build.MODEL;
            //连接地址
            String url = "wss://appapi.im-service.example/appws/?" +
                    "token=" + userInfo.getToken() +
                    "&userId=" + userInfo.getId() +
                    "&deviceId=" + OSUtils.INSTANCE.getDeviceId() +
                    "&language=" + AppLanguageUtils.getSupportLanguage(SharedDataTool.getString(context, "language", "other")) +
                    "&platform=1" + "&versionNo=" + "1.5.1" + "&versionCode=" + "29" +
                    "&model=" + phoneModel.replace(" ", "").replace("\t", "");
            // The token and user id go into the URL query, so a new login needs init again to take
            // effect.
            webSocketSetting.setConnectUrl(url);
            //连接超时时间
            webSocketSetting.setConnectTimeout(15 * 1000);
            //设置心跳间隔时间、有些连接如果检测心跳的话会影响连接，如果不检测心跳 这里可以设置为0
            webSocketSetting.setConnectionLostTimeout(30);
            //设置重连频率
            webSocketSetting.setReconnectFrequency(60);
            //设置消息分发器，接收到数据时会通过已经订阅的接口通知到订阅方（就是onConnectSuccess..等方法）
            webSocketSetting.setResponseProcessDispatcher(new AppResponseDispatcher());
            //设置是否在后台进行数据读取
            webSocketSetting.setProcessDataOnBackground(true);
            //设置断网后自动连接
            webSocketSetting.setReconnectWithNetworkChanged(true);
        }
        return webSocketSetting;
    }

    /**
     * Creates and starts the socket on the first call. Later calls reconnect the existing socket
     * with settings rebuilt from the current user.
     */
    public static void init(Context context) {
        WebSocketSetting webSocketSetting = getWebSocketSetting(context);
        if (webSocketSetting != null) {
            if (INSTANCE.getDefault() == null) {
                WebSocketManager webSocket = WebSocketHandler.initGeneralWebSocket(DEFAULT_SOCKET, webSocketSetting);
                // The START_CONNECT state is posted before start() so that subscribers see it
                // ahead of any callback from the connection.
                EventBusUtils.INSTANCE.updateConnectState(ConnectState.START_CONNECT.getType());
                webSocket.start();
            } else {
                WebSocketManager webSocketManager = INSTANCE.getDefault();
                if (webSocketManager != null) {
                    webSocketManager.reconnect(webSocketSetting);
                }
            }
        }
    }

    /**
     * A listener is added only when the socket exists and has no listeners yet. Later calls, or
     * calls made before init, are ignored silently.
     */
    public static void addListener(SocketListener socketListener) {
        WebSocketManager webSocketManager = getDefault();
        if (webSocketManager != null) {
            ResponseDelivery delivery = webSocketManager.getDelivery();
            if (delivery.isEmpty()) {
                webSocketManager.addListener(socketListener);
            }
        }
    }

    /**
     * Returns null, not false, when no socket is registered, so callers must handle three
     * outcomes.
     */
    public static Boolean isConnect() {
        WebSocketManager webSocketManager = getDefault();
        return webSocketManager != null ? Boolean.valueOf(webSocketManager.isConnect()) : null;
    }

    public static void reconnect() {
        WebSocketManager webSocketManager = getDefault();
        if (webSocketManager != null) {
            webSocketManager.reconnect();
        }
    }

    /**
     * The message is dropped silently if init has not created the socket.
     */
    public static void send(String msg) {
        WebSocketManager webSocketManager = getDefault();
        if (webSocketManager != null) {
            webSocketManager.send(msg);
        }
    }

    /**
     * Only disconnects. This method does not remove the name from WebSocketHandler.
     */
    public static void stop() {
        WebSocketManager webSocketManager = getDefault();
        if (webSocketManager != null) {
            webSocketManager.disConnect();
        }
    }

    public static WebSocketManager getDefault() {
        return WebSocketHandler.getWebSocket(DEFAULT_SOCKET);
    }
}
