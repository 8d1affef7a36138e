// Stand-in for the 0xZhangKe WebSocket library (com.zhangke.websocket, served by no registry
// here): one named socket over OkHttp's WebSocket. Connects, sends text, reconnects through its
// ReconnectManager when the connection fails or is lost (not after disConnect), and hands the
// events to its listeners through the setting's dispatcher, on the main thread unless the setting
// processes data in the background.
package com.zhangke.websocket;

import android.os.Handler;
import android.os.Looper;

import com.zhangke.websocket.dispatcher.IResponseDispatcher;
import com.zhangke.websocket.dispatcher.ResponseDelivery;
import com.zhangke.websocket.response.ErrorResponse;
import com.zhangke.websocket.response.ResponseFactory;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WebSocketManager {
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Delivery delivery = new Delivery();
    private WebSocketSetting setting;
    private ReconnectManager reconnectManager;
    /** The socket open or opening, or null. */
    private WebSocket socket;
    private boolean connected;
    private boolean userClosed;
    private boolean destroyed;

    public WebSocketManager(WebSocketSetting setting) {
        this.setting = setting;
        reconnectManager = new DefaultReconnectManager(this, null);
    }

    public WebSocketSetting getSetting() {
        return setting;
    }

    /** Connects, unless a connection is open or opening. */
    public WebSocketManager start() {
        synchronized (this) {
            if (socket != null || destroyed) return this;
            userClosed = false;
        }
        connect();
        return this;
    }

    /** Connects again if not connected or connecting, retrying as the ReconnectManager decides. */
    public void reconnect() {
        synchronized (this) {
            if (socket != null || destroyed) return;
            userClosed = false;
        }
        getReconnectManager().startReconnect();
    }

    /** Drops the current connection and connects with the new setting. */
    public void reconnect(WebSocketSetting newSetting) {
        boolean wasConnected;
        synchronized (this) {
            if (destroyed) return;
            setting = newSetting;
            wasConnected = connected;
            closeSocket();
            userClosed = false;
        }
        getReconnectManager().stopReconnect();
        if (wasConnected) dispatch(delivery::onDisconnect);
        getReconnectManager().startReconnect();
    }

    public void disConnect() {
        boolean wasConnected;
        synchronized (this) {
            userClosed = true;
            wasConnected = connected;
            closeSocket();
        }
        getReconnectManager().stopReconnect();
        if (wasConnected) dispatch(delivery::onDisconnect);
    }

    /** Disconnects for good; start and reconnect do nothing afterwards. */
    public void destroy() {
        disConnect();
        synchronized (this) {
            destroyed = true;
        }
        getReconnectManager().destroy();
    }

    public synchronized boolean isConnect() {
        return connected;
    }

    /** Sends a text frame; when it cannot go out, listeners get onSendDataError. */
    public void send(String text) {
        int errorCode;
        synchronized (this) {
            if (connected && socket.send(text)) return;
            errorCode = socket == null ? 2 : 0;
        }
        final ErrorResponse error = ResponseFactory.createErrorResponse();
        error.setErrorCode(errorCode);
        error.setDescription(errorCode == 2 ? "not connected" : "network error");
        dispatch(() -> dispatcher().onSendDataError(error, delivery));
    }

    public void addListener(SocketListener listener) {
        if (listener != null && !delivery.listeners.contains(listener)) delivery.listeners.add(listener);
    }

    public void removeListener(SocketListener listener) {
        delivery.listeners.remove(listener);
    }

    public ResponseDelivery getDelivery() {
        return delivery;
    }

    public synchronized ReconnectManager getReconnectManager() {
        return reconnectManager;
    }

    /** The one given takes over; the old one stops trying. */
    public void setReconnectManager(ReconnectManager reconnectManager) {
        ReconnectManager old;
        synchronized (this) {
            old = this.reconnectManager;
            this.reconnectManager = reconnectManager;
        }
        if (old != reconnectManager) old.stopReconnect();
    }

    /** Opens a new connection in place of any current one (used by the ReconnectManager). */
    void connect() {
        RuntimeException badUrl;
        synchronized (this) {
            if (destroyed || userClosed) return;
            closeSocket();
            try {
                Request.Builder request = new Request.Builder().url(setting.getConnectUrl());
                Map<String, String> headers = setting.getHttpHeaders();
                if (headers != null) {
                    for (Map.Entry<String, String> e : headers.entrySet()) {
                        if (e.getValue() != null) request.header(e.getKey(), e.getValue());
                    }
                }
                OkHttpClient client = BASE_CLIENT.newBuilder()
                        .connectTimeout(setting.getConnectTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(0, TimeUnit.MILLISECONDS)
                        .pingInterval(setting.getConnectionLostTimeout(), TimeUnit.SECONDS)
                        .build();
                socket = client.newWebSocket(request.build(), new Listener());
                return;
            } catch (RuntimeException e) {
                badUrl = e;
            }
        }
        failed(null, badUrl);
    }

    private void closeSocket() {
        if (socket != null) socket.close(1000, null);
        socket = null;
        connected = false;
    }

    private IResponseDispatcher dispatcher() {
        IResponseDispatcher dispatcher = setting.getResponseProcessDispatcher();
        return dispatcher != null ? dispatcher : new SimpleDispatcher();
    }

    private void dispatch(Runnable event) {
        if (setting.isProcessDataOnBackground()) event.run();
        else MAIN.post(event);
    }

    /** The socket failed to open or broke; listeners hear onConnectFailed or onDisconnect. */
    private void failed(WebSocket which, final Throwable cause) {
        boolean wasConnected;
        boolean closedByUser;
        ReconnectManager reconnect;
        synchronized (this) {
            if (which != null && which != socket) return;
            wasConnected = connected;
            socket = null;
            connected = false;
            closedByUser = userClosed || destroyed;
            reconnect = reconnectManager;
        }
        if (wasConnected) dispatch(delivery::onDisconnect);
        else dispatch(() -> delivery.onConnectFailed(cause));
        if (reconnect.reconnecting()) reconnect.onConnectError(cause);
        else if (!closedByUser) reconnect.startReconnect();
    }

    private final class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, okhttp3.Response response) {
            synchronized (WebSocketManager.this) {
                if (webSocket != socket) return;
                connected = true;
            }
            dispatch(delivery::onConnected);
            getReconnectManager().onConnected();
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            synchronized (WebSocketManager.this) {
                if (webSocket != socket) return;
            }
            dispatch(() -> dispatcher().onMessage(text, delivery));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            failed(webSocket, new java.io.IOException("closed by server: " + code + " " + reason));
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
            failed(webSocket, t);
        }
    }

    /** Hands each event to every listener. */
    private static final class Delivery implements ResponseDelivery {
        final CopyOnWriteArrayList<SocketListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public boolean isEmpty() {
            return listeners.isEmpty();
        }

        @Override
        public void onConnected() {
            for (SocketListener l : listeners) l.onConnected();
        }

        @Override
        public void onConnectFailed(Throwable e) {
            for (SocketListener l : listeners) l.onConnectFailed(e);
        }

        @Override
        public void onDisconnect() {
            for (SocketListener l : listeners) l.onDisconnect();
        }

        @Override
        public void onSendDataError(ErrorResponse errorResponse) {
            for (SocketListener l : listeners) l.onSendDataError(errorResponse);
        }

        @Override
        public <T> void onMessage(String message, T data) {
            for (SocketListener l : listeners) l.onMessage(message, data);
        }
    }
}
