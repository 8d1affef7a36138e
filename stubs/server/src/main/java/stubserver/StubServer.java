/*
 * Stand-in for the app's backend (the chat server, which cannot be had): a small working server with
 * in-memory data. It serves every HTTP path the app calls (accounts, SMS codes, tokens, profile and
 * settings, friends, groups, Signal keys, messages, files, favorites, trends, calls, web login) with
 * the {status, message, data} envelope, and the three websockets (IM, call signalling, call rooms).
 * The app's URLs stay as written: the hosts file next to this module maps the app's host names to
 * this machine (HTTPS on 127.0.0.1:443, websockets on 127.0.0.2:443), and the server makes its own
 * certificate at start and writes a trust store that the app's JVM is given.
 *
 * Tests start it in their JVM with StubServer.start() and read what a device or an operator would
 * see (SMS codes, web-login QR keys) from it; main() runs it alone.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    /** Every host name the app's HTTPS URLs name (hosts file: 127.0.0.1). */
    public static final List<String> API_HOSTS = List.of("api.example", "appapi.example", "appapi.chat.example",
            "api.chat.example", "server.example", "api.messenger.example", "api.chatapp.example",
            "api.chat-backend.example", "api.app.example", "api.service.example", "api.backend.example",
            "api.chat-service.example", "api.chatservice.example", "appapi.chatservice.example",
            "appapi.messenger.example", "im.example", "file.example");
    /** Every host name the app's websocket URLs name (hosts file: 127.0.0.2). */
    public static final List<String> SOCKET_HOSTS = List.of("appapi.im-service.example", "rtc.example", "api.rtcroom.example");
    static final String HTTP_ADDRESS = "127.0.0.1", SOCKET_ADDRESS = "127.0.0.2";
    static final int PORT = 443;

    private static StubServer running;

    final Accounts accounts = new Accounts(this);
    final Social social = new Social(this);
    final Chat chat = new Chat(this);
    final Feed feed = new Feed(this);
    final Calls calls = new Calls(this);
    private final Map<String, Handler> routes = new HashMap<>();
    private final List<String> prefixes = new ArrayList<>();
    private HttpsServer https;
    private Sockets sockets;
    private ExecutorService pool;
    private Path trustStore;

    private StubServer() {
        accounts.routes(this);
        social.routes(this);
        chat.routes(this);
        feed.routes(this);
        calls.routes(this);
    }

    /** Starts the server, or returns the one already running in this JVM. */
    public static synchronized StubServer start() {
        if (running != null) return running;
        StubServer s = new StubServer();
        try {
            List<String> hosts = new ArrayList<>(API_HOSTS);
            hosts.addAll(SOCKET_HOSTS);
            Tls tls = new Tls(hosts);
            s.trustStore = tls.trustStore;
            s.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server-http");
                t.setDaemon(true);
                return t;
            });
            s.https = HttpsServer.create(new InetSocketAddress(HTTP_ADDRESS, PORT), 0);
            s.https.setHttpsConfigurator(new HttpsConfigurator(tls.context));
            s.https.createContext("/", s::exchange);
            s.https.setExecutor(s.pool);
            s.https.start();
            s.sockets = new Sockets(s, new InetSocketAddress(SOCKET_ADDRESS, PORT), tls.context);
            s.sockets.startAndWait();
        } catch (Exception | Error e) {
            s.stopQuietly();
            throw new IllegalStateException("stub server could not start: " + e, e);
        }
        s.log("listening on https://" + HTTP_ADDRESS + ":" + PORT + " and wss://" + SOCKET_ADDRESS + ":" + PORT
                + ", trust store " + s.trustStore);
        running = s;
        return s;
    }

    /** Stops the server; its data is gone and the next start() begins empty. */
    public void stop() {
        synchronized (StubServer.class) {
            stopQuietly();
            if (running == this) running = null;
        }
    }

    private void stopQuietly() {
        if (https != null) https.stop(0);
        if (sockets != null) {
            try {
                sockets.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (pool != null) pool.shutdownNow();
    }

    /** The trust store file holding the server's certificate (the JVM's javax.net.ssl.trustStore). */
    public Path trustStore() {
        return trustStore;
    }

    // ---- what a device or an operator would see -------------------------------------------------

    /** The last SMS code sent to a mobile number, or null. */
    public synchronized String lastSmsCode(String mobile) {
        return accounts.lastSmsCode(mobile);
    }

    /** The user id of the account with this mobile number, or null. */
    public synchronized String userId(String mobile) {
        User u = accounts.byMobile(mobile);
        return u == null ? null : u.id;
    }

    /** The push device token the account's app last saved, or null. */
    public synchronized String deviceToken(String mobile) {
        User u = accounts.byMobile(mobile);
        return u == null ? null : u.deviceToken;
    }

    /** A web client's login key, as its QR code shows it ("AilloLogin&" + key). */
    public synchronized String newWebLoginKey() {
        return accounts.newWebLoginKey();
    }

    /** waiting, scanned, agreed or rejected; null for an unknown key. */
    public synchronized String webLoginState(String key) {
        return accounts.webLoginState(key);
    }

    /** An operator bans the account: its requests then answer -10005 and its open IM sockets are told. */
    public synchronized void ban(String mobile) {
        accounts.byMobile(mobile).banned = true;
        chat.ban(accounts.byMobile(mobile).id);
    }

    /** The account signs in on another device: its sessions here answer -10000 and its IM socket is told. */
    public synchronized void signInElsewhere(String mobile) {
        accounts.signIn(accounts.byMobile(mobile), "another-device");
    }

    /** An operator publishes a newer version (online 1 optional, 2 forced). */
    public synchronized void publishVersion(int code, String versionNo, int online, String updateMsg, String versionUrl) {
        accounts.version.put("code", code);
        accounts.version.put("versionNo", versionNo);
        accounts.version.put("online", online);
        accounts.version.put("updateMsg", updateMsg);
        accounts.version.put("versionUrl", versionUrl);
        accounts.version.put("fileName", versionUrl == null ? null : versionUrl.substring(versionUrl.lastIndexOf('/') + 1));
    }

    /** An operator publishes a notice of the official account. */
    public synchronized void publishNotice(String title, String content) {
        com.alibaba.fastjson.JSONObject n = new com.alibaba.fastjson.JSONObject(true);
        n.put("id", String.valueOf(accounts.serviceNumbers.size() + 1));
        n.put("title", title);
        n.put("content", content);
        n.put("cover", "");
        n.put("type", "text");
        n.put("publishStatus", true);
        n.put("publishDate", String.valueOf(System.currentTimeMillis()));
        accounts.serviceNumbers.add(n);
    }

    /** Feedback and complaints received, as JSON text, oldest first. */
    public synchronized List<String> feedback() {
        List<String> out = new ArrayList<>();
        accounts.feedback.forEach(f -> out.add(f.toJSONString()));
        social.complaints.forEach(f -> out.add(f.toJSONString()));
        return out;
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    void route(String methodAndPath, Handler h) {
        routes.put(methodAndPath, h);
        if (methodAndPath.endsWith("/*")) prefixes.add(methodAndPath.substring(0, methodAndPath.length() - 1));
    }

    private Handler find(String method, String path) {
        Handler h = routes.get(method + " " + path);
        if (h == null) h = routes.get("* " + path);
        if (h != null) return h;
        String best = null;
        for (String p : prefixes) {
            if ((method + " " + path).startsWith(p) && (best == null || p.length() > best.length())) best = p;
        }
        return best == null ? null : routes.get(best + "*");
    }

    private void exchange(HttpExchange ex) throws IOException {
        int http = 200;
        String type = "application/json;charset=utf-8";
        byte[] out;
        try {
            Req r = new Req(this, ex);
            Handler h = find(r.method, r.path.endsWith("/") && r.path.length() > 1 ? r.path.substring(0, r.path.length() - 1) : r.path);
            if (h == null) throw new ApiError(404, "no such path: " + r.method + " " + r.path);
            Object result;
            synchronized (this) {
                result = h.handle(r);
            }
            if (result instanceof Raw) {
                out = ((Raw) result).bytes;
                type = ((Raw) result).type;
            } else {
                // A success without a result carries an empty data, as the app's callbacks take no null.
                out = Req.envelope(200, "success", result == null ? "" : result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            if (e.status == 404) http = 404;
            out = Req.envelope(e.status, e.getMessage(), e.data).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            log("HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI() + " failed: " + e);
            out = Req.envelope(500, "server error: " + e, null).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(http, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A page of rows: {pageNo, pageSize, total, pages, rows}, pages counted from 1. */
    static com.alibaba.fastjson.JSONObject page(List<?> rows, int pageNo, int pageSize) {
        int size = Math.max(1, pageSize), no = Math.max(1, pageNo);
        int from = Math.min(rows.size(), (no - 1) * size), to = Math.min(rows.size(), from + size);
        com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject(true);
        o.put("pageNo", no);
        o.put("pageSize", size);
        o.put("total", rows.size());
        o.put("pages", (rows.size() + size - 1) / size);
        o.put("rows", new ArrayList<>(rows.subList(from, to)));
        return o;
    }

    void log(String line) {
        System.out.println("[stub-server] " + line);
    }

    /** Runs the server alone until the process is ended. */
    public static void main(String[] args) throws InterruptedException {
        StubServer s = start();
        System.out.println("[stub-server] give the app's JVM: -Djdk.net.hosts.file=stubs/server/hosts"
                + " -Djavax.net.ssl.trustStore=" + s.trustStore() + " -Djavax.net.ssl.trustStorePassword=changeit");
        Thread.currentThread().join();
    }
}
