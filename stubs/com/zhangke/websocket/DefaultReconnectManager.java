// Stand-in for the 0xZhangKe WebSocket library (com.zhangke.websocket, served by no registry
// here): tries to connect at once, then every few seconds, up to the setting's reconnect
// frequency; the listener hears whether the run ended connected or gave up.
package com.zhangke.websocket;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DefaultReconnectManager implements ReconnectManager {
    private static final long PAUSE_MS = 3000;
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "websocket-reconnect");
        t.setDaemon(true);
        return t;
    });

    private final WebSocketManager manager;
    private final OnConnectListener listener;
    private boolean reconnecting;
    private boolean destroyed;
    private int attempts;
    private ScheduledFuture<?> next;

    public DefaultReconnectManager(WebSocketManager manager, OnConnectListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void startReconnect() {
        synchronized (this) {
            if (reconnecting || destroyed) return;
            reconnecting = true;
            attempts = 1;
        }
        manager.connect();
    }

    @Override
    public synchronized void stopReconnect() {
        reconnecting = false;
        if (next != null) next.cancel(false);
        next = null;
    }

    @Override
    public synchronized boolean reconnecting() {
        return reconnecting;
    }

    @Override
    public void onConnected() {
        synchronized (this) {
            if (!reconnecting) return;
            reconnecting = false;
        }
        if (listener != null) listener.onConnected();
    }

    @Override
    public void onConnectError(Throwable cause) {
        synchronized (this) {
            if (!reconnecting) return;
            if (attempts < manager.getSetting().getReconnectFrequency()) {
                attempts++;
                next = TIMER.schedule(this::retry, PAUSE_MS, TimeUnit.MILLISECONDS);
                return;
            }
            reconnecting = false;
        }
        if (listener != null) listener.onDisconnect();
    }

    private void retry() {
        synchronized (this) {
            if (!reconnecting || destroyed) return;
        }
        manager.connect();
    }

    @Override
    public synchronized void destroy() {
        stopReconnect();
        destroyed = true;
    }
}
