// Stand-in for the 0xZhangKe WebSocket library (com.zhangke.websocket, served by no registry
// here): the sockets of the app by name, and the receiver that reconnects them when the network
// comes back.
package com.zhangke.websocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebSocketHandler {
    private static final Map<String, WebSocketManager> SOCKETS = new ConcurrentHashMap<>();
    private static BroadcastReceiver networkReceiver;

    /**
     * Makes the socket of that name (or takes the existing one) and starts it connecting, unless it
     * is connected or connecting: the call screen's socket is started by nothing else.
     */
    public static WebSocketManager initGeneralWebSocket(String key, WebSocketSetting setting) {
        return SOCKETS.computeIfAbsent(key, k -> new WebSocketManager(setting)).start();
    }

    /** The socket of that name, or null. */
    public static WebSocketManager getWebSocket(String key) {
        return SOCKETS.get(key);
    }

    /** Forgets the socket of that name and closes it for good. */
    public static WebSocketManager removeWebSocket(String key) {
        WebSocketManager manager = SOCKETS.remove(key);
        if (manager != null) manager.destroy();
        return manager;
    }

    /**
     * On connectivity coming back, every socket whose setting asks for it and that is not
     * connected reconnects.
     */
    public static synchronized void registerNetworkChangedReceiver(Context context) {
        if (networkReceiver != null) return;
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                if (info == null || !info.isConnected()) return;
                for (WebSocketManager manager : SOCKETS.values()) {
                    if (manager.getSetting().isReconnectWithNetworkChanged() && !manager.isConnect()) {
                        manager.reconnect();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) app.registerReceiver(networkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else app.registerReceiver(networkReceiver, filter);
    }
}
