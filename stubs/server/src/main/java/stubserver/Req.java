/*
 * Part of the stand-in for the app's backend (see StubServer): the HTTP request as the handlers see
 * it, and the {status, message, data} envelope of the answer.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Req {
    final StubServer server;
    final String method, path, body;
    final Map<String, String> query = new HashMap<>();
    final List<Part> files = new ArrayList<>();
    final HttpExchange exchange;
    /** The body parsed as JSON (object or array), or null when it is no JSON. */
    final Object json;
    private User me;

    Req(StubServer server, HttpExchange ex) throws IOException {
        this.server = server;
        this.exchange = ex;
        method = ex.getRequestMethod().toUpperCase();
        path = ex.getRequestURI().getPath();
        parseForm(ex.getRequestURI().getRawQuery());
        byte[] raw = readAll(ex.getRequestBody());
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String type = contentType.toLowerCase();
        if (type.startsWith("multipart/")) {
            parseMultipart(raw, contentType);
            body = "";
        } else {
            body = new String(raw, StandardCharsets.UTF_8).trim();
            if (type.startsWith("application/x-www-form-urlencoded")) parseForm(body);
        }
        Object parsed = null;
        if (body.startsWith("{") || body.startsWith("[")) {
            try {
                parsed = JSON.parse(body);
            } catch (RuntimeException ignored) {
            }
        }
        json = parsed;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The body as an object; an AES-encrypted body is decrypted first. */
    JSONObject obj() {
        if (json instanceof JSONObject) return (JSONObject) json;
        if (json == null && !body.isEmpty()) {
            try {
                Object o = JSON.parse(Aes.decrypt(body));
                if (o instanceof JSONObject) return (JSONObject) o;
            } catch (RuntimeException ignored) {
            }
        }
        return new JSONObject();
    }

    /** The body as an array; an AES-encrypted body is decrypted first. */
    JSONArray array() {
        if (json instanceof JSONArray) return (JSONArray) json;
        if (json == null && !body.isEmpty()) {
            Object o = JSON.parse(Aes.decrypt(body));
            if (o instanceof JSONArray) return (JSONArray) o;
        }
        return new JSONArray();
    }

    /** A parameter from the query or form, else from the JSON body. */
    String p(String name) {
        String v = query.get(name);
        if (v != null) return v;
        Object o = obj().get(name);
        return o == null ? null : o.toString();
    }

    /** A parameter that must be present. */
    String need(String name) {
        String v = p(name);
        if (v == null || v.isEmpty()) throw new ApiError(400, "missing " + name);
        return v;
    }

    int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(p(name));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The signed-in user named by the Authorization header, or by the Authorization param that the app adds to every request. */
    User me() {
        if (me == null) me = server.accounts.auth(header("Authorization") != null ? header("Authorization") : query.get("Authorization"));
        return me;
    }

    String deviceId() {
        String d = header("deviceId");
        return d == null ? "" : d;
    }

    private void parseForm(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(byte[] raw, String type) {
        int b = type.toLowerCase().indexOf("boundary=");
        if (b < 0) return;
        String boundary = type.substring(b + 9).replace("\"", "");
        int semi = boundary.indexOf(';');
        if (semi >= 0) boundary = boundary.substring(0, semi);
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, marker, 0);
        while (pos >= 0) {
            int start = pos + marker.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') break;
            start += 2;
            int next = indexOf(raw, marker, start);
            if (next < 0) break;
            int headEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(raw, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(raw, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attr(head, "name"), fileName = attr(head, "filename");
            if (fileName != null) {
                Part p = new Part();
                p.name = name;
                p.fileName = fileName;
                p.bytes = content;
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) p.type = line.substring(13).trim();
                }
                files.add(p);
            } else if (name != null) {
                query.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) i = head.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 3;
        int e = head.indexOf('"', s);
        return e < 0 ? null : head.substring(s, e);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static String envelope(int status, String message, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("status", status);
        o.put("message", message);
        o.put("data", data);
        return JSON.toJSONString(o, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }
}
