/*
 * Part of the stand-in for the app's backend (see StubServer): one open websocket and what the
 * server knows of it.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import org.java_websocket.WebSocket;

import java.util.HashMap;
import java.util.Map;

/** One open websocket and what the server knows of it. */
final class Conn {
    final WebSocket ws;
    final String kind;
    final Map<String, String> query = new HashMap<>();
    User user;
    String token, deviceId = "", socketId, roomId;

    Conn(WebSocket ws, String kind) {
        this.ws = ws;
        this.kind = kind;
    }

    void send(Object frame) {
        if (ws.isOpen()) ws.send(frame instanceof String ? (String) frame : JSON.toJSONString(frame, SerializerFeature.DisableCircularReferenceDetect));
    }
}
