/*
 * Part of the stand-in for the app's backend (see StubServer): the one TLS websocket server that
 * takes the IM socket (/appws/), the one-to-one call signalling socket (/rtc_ws/ws) and the
 * multi-party call room socket (/rtc_endpoint/room), and hands each frame to Chat or Calls.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.SSLParametersWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs one TLS websocket server, limited to TLS 1.2, that tags each connection by its path as im,
 * rtc or room in a Conn attached to the socket. It hands opens, frames and closes to Chat or Calls
 * while holding the StubServer's lock, with close handling run on one daemon thread; startAndWait
 * blocks up to 20 seconds for onStart or a server-level onError.
 */
final class Sockets extends WebSocketServer {
    private final StubServer s;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;
    /** Close callbacks come while the library holds the socket's lock; they wait for the server's here. */
    private final ExecutorService closer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stub-server-close");
        t.setDaemon(true);
        return t;
    });

    Sockets(StubServer s, InetSocketAddress address, SSLContext tls) {
        super(address);
        this.s = s;
        // The library's TLS channel now and then stalls a TLS 1.3 handshake for good; with TLS 1.2 it does not.
        SSLParameters tls12 = tls.getDefaultSSLParameters();
        tls12.setProtocols(new String[] {"TLSv1.2"});
        setWebSocketFactory(new SSLParametersWebSocketServerFactory(tls, tls12));
        setReuseAddr(true);
        setConnectionLostTimeout(60);
    }

    void startAndWait() throws Exception {
        start();
        if (!started.await(20, TimeUnit.SECONDS) || failure != null) {
            throw new IllegalStateException("websocket server did not start", failure);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        String res = handshake.getResourceDescriptor();
        int q = res.indexOf('?');
        String path = q < 0 ? res : res.substring(0, q);
        Conn c = new Conn(ws, path.startsWith("/appws") ? "im" : path.startsWith("/rtc_ws") ? "rtc" : path.startsWith("/rtc_endpoint") ? "room" : "");
        if (q >= 0) {
            for (String pair : res.substring(q + 1).split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) c.query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        ws.setAttachment(c);
        synchronized (s) {
            switch (c.kind) {
                case "im":
                    s.chat.open(c);
                    break;
                case "rtc":
                    break;
                case "room":
                    s.calls.openRoomSocket(c, handshake.getFieldValue("Authorization"));
                    break;
                default:
                    ws.close(4004, "unknown path " + path);
            }
        }
    }

    @Override
    public void onMessage(WebSocket ws, String message) {
        Conn c = ws.getAttachment();
        if (c == null) return;
        synchronized (s) {
            try {
                switch (c.kind) {
                    case "im":
                        s.chat.frame(c, JSON.parseObject(message));
                        break;
                    case "rtc":
                        s.calls.signal(c, JSON.parseObject(message));
                        break;
                    case "room":
                        s.calls.roomFrame(c, JSON.parseObject(message));
                        break;
                    default:
                }
            } catch (RuntimeException e) {
                s.log("websocket " + c.kind + " frame failed: " + e + " in " + message);
            }
        }
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        Conn c = ws.getAttachment();
        if (c == null) return;
        closer.execute(() -> {
            synchronized (s) {
                if (c.kind.equals("im")) s.chat.closed(c);
                else if (c.kind.equals("rtc")) s.calls.signalClosed(c);
                else if (c.kind.equals("room")) s.calls.roomClosed(c);
            }
        });
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        super.stop(timeout);
        closer.shutdown();
    }

    @Override
    public void onError(WebSocket ws, Exception ex) {
        if (ws == null) {
            failure = ex;
            started.countDown();
        } else {
            s.log("websocket error: " + ex);
        }
    }
}
