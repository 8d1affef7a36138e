/*
 * Part of the stand-in for the app's backend (see StubServer): the IM socket (single, group and
 * encrypted group messages, file assistant, typing, stranger room ids, address-book recommendations,
 * kick-out), messages kept for offline pull and acknowledged over HTTP, the sender's own messages
 * for its other devices, favorites, and the file service (upload, download, thumbnail, delete).
 *
 * Frames are {path, reqId, data}. The server sends: 7 ack {backId, messageId, roomId, timestamp,
 * status, message} for each message frame; 101 a message for the receiver (the sender's fields plus
 * messageId, timestamp, sender, receiver, roomId, chatType "single"/"group"); 100 the reply to an
 * offline pull (4): the pending messages of the asked rooms; 10 typing; 10001 {roomId, receiver,
 * type}; 50001 {count}; 50002 the recommended users; -10000 kicked out, -10005 banned (then the socket closes).
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Chat {
    static final String FILE_ASSISTANT_ROOM = "100008";

    private final StubServer s;
    final Map<String, List<Conn>> online = new HashMap<>();
    /** receiver id to the messages not yet delivered to any of its devices */
    final Map<String, List<JSONObject>> pending = new HashMap<>();
    /** sender id to its sent messages, each with the devices that have it, for appMySendOffline */
    private final Map<String, List<Object[]>> sentLog = new HashMap<>();
    private final Map<String, List<JSONObject>> favorites = new HashMap<>();
    final Map<Long, Object[]> files = new LinkedHashMap<>();
    private long nextMessage = 1_000_001, nextFavorite = 1, nextFile = 1, nextReq = 1;

    Chat(StubServer s) {
        this.s = s;
    }

    void routes(StubServer s) {
        s.route("GET /friend_netty/getOfflineSession", r -> {
            Map<String, JSONObject> rooms = new LinkedHashMap<>();
            for (JSONObject m : pendingOf(r.me().id)) {
                JSONObject o = Accounts.obj("chatType", m.getString("chatType"));
                o.put("roomId", m.getString("roomId"));
                rooms.putIfAbsent(m.getString("roomId"), o);
            }
            return new JSONArray(new ArrayList<>(rooms.values()));
        });
        s.route("GET /single_netty/getOfflineMsgV129", r -> inRoom(r.me().id, r.need("roomId")));
        s.route("POST /single_netty/msgAckV129", r -> ack(r.me().id, r.p("roomId"), r.obj().getJSONArray("messageIds")));
        s.route("GET /group_netty/pullGroupMsgV129", r -> Accounts.obj("offlineSessionModels", inRoom(r.me().id, r.need("roomId"))));
        s.route("POST /group_netty/msgAck", r -> Aes.encrypt(JSON.toJSONString(ack(r.me().id, r.p("roomId"), r.obj().getJSONArray("messageIds")))));
        s.route("POST /group_netty/msgAckV129", r -> ack(r.me().id, r.p("roomId"), r.obj().getJSONArray("messageIds")));
        s.route("GET /single_netty/appMySendOffline", r -> {
            JSONArray out = new JSONArray();
            for (Object[] e : sentLog.getOrDefault(r.me().id, List.of())) {
                @SuppressWarnings("unchecked") Set<String> has = (Set<String>) e[1];
                if (has.add(r.deviceId())) out.add(e[0]);
            }
            return out;
        });
        s.route("POST /group_netty/encryptGroupPush", this::encryptGroupPush);

        s.route("GET /single/chatFavoriteV1211", r -> new JSONArray(new ArrayList<>(favoritesOf(r.me().id))));
        s.route("GET /single/chatFavoriteV1211/*", r -> {
            String type = r.path.substring(r.path.lastIndexOf('/') + 1);
            JSONArray out = new JSONArray();
            for (JSONObject f : favoritesOf(r.me().id)) {
                String t = f.getString("type");
                if (type.equals(t) || ("imageAndVideo".equals(type) && ("image".equals(t) || "video".equals(t)))) out.add(f);
            }
            return out;
        });
        s.route("DELETE /single/chatFavoriteV1211/*", r -> {
            String id = r.path.substring(r.path.lastIndexOf('/') + 1);
            if (!favoritesOf(r.me().id).removeIf(f -> f.getString("favoriteId").equals(id))) throw new ApiError(4020, "The favorite does not exist");
            return null;
        });
        s.route("POST /single/chatFavoriteV1211/batch", this::addFavorites);

        s.route("POST /file/upload", this::upload);
        s.route("GET /file/download", r -> download(r.p("userFileId") != null ? r.p("userFileId") : r.need("id")));
        s.route("GET /file/reduceImage", r -> download(r.need("id")));
        s.route("GET /file/*", r -> download(r.path.substring(r.path.lastIndexOf('/') + 1)));
        s.route("DELETE /file/delete", r -> deleteFile(r, r.need("id")));
        s.route("DELETE /file/*", r -> deleteFile(r, r.path.substring(r.path.lastIndexOf('/') + 1)));
    }

    // ---- IM socket -----------------------------------------------------------------------------

    void open(Conn c) {
        c.token = c.query.get("token");
        c.deviceId = c.query.getOrDefault("deviceId", "");
        Token t = c.token == null ? null : s.accounts.tokens.get(c.token);
        c.user = s.accounts.byToken(c.token);
        if (c.user == null) {
            if (t != null && t.kicked) c.send(frame(-10000, null, Accounts.obj("message", "Your account has been logged in on another device")));
            else if (t != null && s.accounts.users.get(t.userId).banned) c.send(frame(-10005, null, Accounts.obj("message", "This account has been banned")));
            c.ws.close(4001, "not signed in");
            return;
        }
        online.computeIfAbsent(c.user.id, k -> new ArrayList<>()).add(c);
    }

    void closed(Conn c) {
        if (c.user != null) online.getOrDefault(c.user.id, new ArrayList<>()).remove(c);
    }

    void kick(String token) {
        for (Conn c : connsWithToken(token)) {
            c.send(frame(-10000, null, Accounts.obj("message", "Your account has been logged in on another device")));
            c.ws.close(4000, "kicked");
        }
    }

    /** A banned user's sockets are told (-10005) and closed, as a kicked device's are. */
    void ban(String userId) {
        for (Conn c : new ArrayList<>(online.getOrDefault(userId, new ArrayList<>()))) {
            c.send(frame(-10005, null, Accounts.obj("message", "This account has been banned")));
            c.ws.close(4000, "banned");
        }
    }

    void disconnect(String token) {
        for (Conn c : connsWithToken(token)) c.ws.close(1000, "signed out");
    }

    private List<Conn> connsWithToken(String token) {
        List<Conn> out = new ArrayList<>();
        for (List<Conn> list : online.values()) for (Conn c : list) if (c.token != null && c.token.equals(token)) out.add(c);
        return out;
    }

    boolean isOnline(String userId) {
        return !online.getOrDefault(userId, List.of()).isEmpty();
    }

    /** Sends a frame to every IM socket of a user; false when none is open. */
    boolean push(String userId, long path, Object data) {
        boolean sent = false;
        for (Conn c : online.getOrDefault(userId, List.of())) {
            if (!c.ws.isOpen()) continue;
            c.send(frame(path, "s" + nextReq++, data));
            sent = true;
        }
        return sent;
    }

    static JSONObject frame(long path, String reqId, Object data) {
        JSONObject f = new JSONObject(true);
        f.put("path", path);
        f.put("reqId", reqId);
        f.put("data", data);
        return f;
    }

    void frame(Conn c, JSONObject f) {
        if (c.user == null) return;
        long path = f.getLongValue("path");
        String reqId = f.getString("reqId");
        Object raw = f.get("data");
        JSONObject d = raw instanceof JSONObject ? (JSONObject) raw
                : raw instanceof String && ((String) raw).trim().startsWith("{") ? JSON.parseObject((String) raw) : new JSONObject();
        try {
            if (path == 1) single(c, reqId, d);
            else if (path == 2 || path == 3) group(c, reqId, d);
            else if (path == 5) fileAssistant(c, reqId, d);
            else if (path == 4) offlinePull(c, reqId, d);
            else if (path == 8) typing(c, d);
            else if (path == 10001) roomId(c, reqId, d);
            else if (path == 50001) contacts(c, reqId, d);
            else if (path == 50002) c.send(frame(50002, reqId, recommend(c.user)));
        } catch (ApiError e) {
            JSONObject a = Accounts.obj("backId", d.getString("backId"));
            a.put("roomId", d.getString("roomId"));
            a.put("status", e.status);
            a.put("message", e.getMessage());
            c.send(frame(7, reqId, a));
        }
    }

    /** Gives a message from the sender its server fields. */
    private JSONObject stamp(JSONObject d, User sender, String roomId, String chatType) {
        JSONObject m = new JSONObject(true);
        m.putAll(d);
        String type = d.getString("type");
        if (!"withdraw".equals(type) && !"delete".equals(type) || m.getString("messageId") == null) {
            m.put("messageId", String.valueOf(nextMessage++));
        }
        if (m.get("timestamp") == null || !(FILE_ASSISTANT_ROOM.equals(roomId) || "delete".equals(type))) {
            m.put("timestamp", System.currentTimeMillis());
        }
        m.put("sender", sender.id);
        if (m.get("senderName") == null) m.put("senderName", sender.name);
        if (m.get("senderAvatar") == null) m.put("senderAvatar", sender.avatar);
        m.put("roomId", roomId);
        m.put("roomid", roomId);
        m.put("chatType", chatType);
        return m;
    }

    private void ackSent(Conn c, String reqId, JSONObject m) {
        JSONObject a = new JSONObject(true);
        for (String f : new String[]{"backId", "messageId", "roomId", "timestamp"}) a.put(f, m.get(f));
        a.put("status", 200);
        a.put("message", "success");
        c.send(frame(7, reqId, a));
        sentLog.computeIfAbsent(c.user.id, k -> new ArrayList<>()).add(new Object[]{m, new HashSet<>(List.of(c.deviceId))});
        for (Conn other : online.getOrDefault(c.user.id, List.of())) {
            if (other != c && other.ws.isOpen()) {
                other.send(frame(101, "s" + nextReq++, m));
                List<Object[]> log = sentLog.get(c.user.id);
                @SuppressWarnings("unchecked") Set<String> has = (Set<String>) log.get(log.size() - 1)[1];
                has.add(other.deviceId);
            }
        }
    }

    private void single(Conn c, String reqId, JSONObject d) {
        User me = c.user;
        String to = d.getString("receiver");
        User u = s.accounts.user(to);
        String roomId = d.getString("roomId") != null ? d.getString("roomId") : s.social.room(me.id, to);
        if (s.social.blocked(to, me.id)) throw new ApiError(4003, "The message was rejected by the receiver");
        if (!"stranger".equals(d.getString("route")) && !s.social.isFriend(to, me.id)) {
            throw new ApiError(4004, "You are not the receiver's friend");
        }
        JSONObject m = stamp(d, me, roomId, "single");
        deliver(u.id, m);
        ackSent(c, reqId, m);
    }

    private void group(Conn c, String reqId, JSONObject d) {
        User me = c.user;
        Social.Group g = s.social.group(d.getString("roomId"));
        Social.Member member = g.members.get(me.id);
        if (g.status != 0) throw new ApiError(4016, "The group has been dissolved");
        if (member == null) throw new ApiError(4012, "You are not a member of this group");
        if (!"system".equals(d.getString("type")) && (member.forbid || (g.forbidSpeak && member.adminType == 0))) {
            throw new ApiError(4019, "You are muted in this group");
        }
        JSONObject m = stamp(d, me, g.roomId, "group");
        m.put("receiver", "");
        List<String> to = new ArrayList<>(g.members.keySet());
        to.remove(me.id);
        deliverAll(m, to);
        ackSent(c, reqId, m);
    }

    private void fileAssistant(Conn c, String reqId, JSONObject d) {
        JSONObject m = stamp(d, c.user, FILE_ASSISTANT_ROOM, "single");
        m.put("receiver", c.user.id);
        ackSent(c, reqId, m);
    }

    private void offlinePull(Conn c, String reqId, JSONObject d) {
        JSONArray rooms = d.getJSONArray("priority");
        JSONArray out = new JSONArray();
        for (Iterator<JSONObject> it = pendingOf(c.user.id).iterator(); it.hasNext(); ) {
            JSONObject m = it.next();
            if (rooms == null || rooms.isEmpty() || rooms.contains(m.getString("roomId"))) {
                out.add(m);
                it.remove();
            }
        }
        c.send(frame(100, reqId, out));
    }

    private void typing(Conn c, JSONObject d) {
        JSONObject t = new JSONObject(true);
        t.put("roomId", d.getString("roomId"));
        t.put("receiver", d.getString("receiver"));
        t.put("sender", c.user.id);
        t.put("inTheInput", d.getIntValue("inTheInput"));
        if (d.getString("receiver") != null) push(d.getString("receiver"), 10, t);
    }

    private void roomId(Conn c, String reqId, JSONObject d) {
        String to = s.accounts.user(d.getString("receiver")).id;
        JSONObject o = Accounts.obj("roomId", Long.parseLong(s.social.room(c.user.id, to)));
        o.put("receiver", to);
        o.put("type", 1);
        c.send(frame(10001, reqId, o));
    }

    private void contacts(Conn c, String reqId, JSONObject d) {
        JSONArray list = d.getJSONArray("mobileList");
        if (list != null) for (int i = 0; i < list.size(); i++) {
            JSONObject e = list.getJSONObject(i);
            if (e.getString("mobile") != null) c.user.contacts.put(e.getString("mobile").replaceAll("[^0-9]", ""), e.getString("name"));
        }
        c.send(frame(50001, reqId, Accounts.obj("count", c.user.contacts.size())));
    }

    private JSONArray recommend(User me) {
        JSONArray out = new JSONArray();
        for (User u : s.accounts.users.values()) {
            if (u.deleted || u == me || s.social.isFriend(me.id, u.id) || !u.flag("mobileFlag")) continue;
            String name = null;
            for (Map.Entry<String, String> e : me.contacts.entrySet()) if (e.getKey().endsWith(u.mobile)) name = e.getValue();
            if (name == null) continue;
            JSONObject o = new JSONObject(true);
            o.put("id", Long.parseLong(u.id));
            o.put("avatar", u.avatar);
            o.put("mobile", u.mobile);
            o.put("name", u.name);
            o.put("mobileName", name);
            o.put("region", u.region);
            o.put("sex", String.valueOf(u.sex));
            o.put("uid", u.uid);
            o.put("country", u.dialCode);
            o.put("type", 0);
            out.add(o);
        }
        return out;
    }

    // ---- delivery and offline store ------------------------------------------------------------

    /** Hands a message to a user: at once over the IM socket, else kept for an offline pull. */
    void deliver(String userId, JSONObject m) {
        if (!push(userId, 101, m)) pendingOf(userId).add(m);
    }

    /** Delivers one message to several users, each copy naming its receiver. */
    void deliverAll(JSONObject m, Collection<String> userIds) {
        if (m.get("messageId") == null) m.put("messageId", String.valueOf(nextMessage++));
        if (m.get("timestamp") == null) m.put("timestamp", System.currentTimeMillis());
        m.putIfAbsent("roomid", m.get("roomId"));
        for (String id : userIds) {
            JSONObject copy = new JSONObject(true);
            copy.putAll(m);
            if (!"group".equals(m.getString("chatType"))) copy.put("receiver", id);
            deliver(id, copy);
        }
    }

    /** Tells the other user that a friendship with u now stands (accepted or added directly). */
    void friendAdded(User by, User other, String roomId) {
        JSONObject m = new JSONObject(true);
        m.put("roomId", roomId);
        m.put("type", "system");
        m.put("operType", "autoPassFriend");
        m.put("sender", by.id);
        m.put("senderName", by.name);
        m.put("senderAvatar", by.avatar);
        m.put("content", JSON.toJSONString(s.social.friendInfo(other, by)));
        m.put("chatType", "single");
        deliverAll(m, List.of(other.id));
    }

    private List<JSONObject> pendingOf(String userId) {
        return pending.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    private JSONArray inRoom(String userId, String roomId) {
        JSONArray out = new JSONArray();
        for (JSONObject m : pendingOf(userId)) if (roomId.equals(m.getString("roomId"))) out.add(m);
        return out;
    }

    /** Drops the acknowledged messages and returns those of the room still pending. */
    private JSONArray ack(String userId, String roomId, JSONArray ids) {
        Set<String> done = new HashSet<>();
        if (ids != null) for (Object id : ids) done.add(String.valueOf(id));
        pendingOf(userId).removeIf(m -> done.contains(m.getString("messageId")));
        return roomId == null ? new JSONArray() : inRoom(userId, roomId);
    }

    private Object encryptGroupPush(Req r) {
        User me = r.me();
        JSONArray list = r.array();
        JSONArray stale = new JSONArray();
        List<JSONObject> ready = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            JSONObject d = list.getJSONObject(i);
            String roomId = d.getString("roomId") != null ? d.getString("roomId") : d.getString("roomid");
            Social.Group g = s.social.group(roomId);
            Social.Member member = g.members.get(me.id);
            if (member == null) throw new ApiError(4012, "You are not a member of this group");
            if (member.forbid || (g.forbidSpeak && member.adminType == 0)) throw new ApiError(4019, "You are muted in this group");
            String to = d.getString("receiver");
            User u = s.accounts.users.get(to);
            if (u == null || !g.members.containsKey(to)) continue;
            String key = u.keys == null ? null : u.keys.getString("identityKey");
            String sentTo = d.getString("remoteIdentityKey");
            if (key != null && sentTo != null && !strip(key).equals(strip(sentTo))) {
                stale.add(s.accounts.keysOf(me, u));
                continue;
            }
            ready.add(stamp(d, me, g.roomId, "group"));
        }
        if (!stale.isEmpty()) throw new ApiError(9998, "Some members' keys have changed", stale);
        JSONArray ids = new JSONArray();
        for (JSONObject m : ready) {
            deliver(m.getString("receiver"), m);
            ids.add(m.getString("messageId"));
        }
        JSONObject receipt = Accounts.obj("batchId", "b" + nextMessage++);
        receipt.put("messageIds", ids);
        return Aes.encrypt(receipt.toJSONString());
    }

    private static String strip(String base64) {
        return base64.replaceAll("\\s", "");
    }

    // ---- favorites -----------------------------------------------------------------------------

    private List<JSONObject> favoritesOf(String userId) {
        return favorites.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    private Object addFavorites(Req r) {
        User me = r.me();
        JSONArray reqs = r.obj().getJSONArray("favoriteReqs");
        JSONArray ids = new JSONArray();
        if (reqs != null) for (int i = 0; i < reqs.size(); i++) {
            JSONObject q = reqs.getJSONObject(i);
            JSONObject f = new JSONObject(true);
            for (String k : new String[]{"content", "duration", "fileName", "fileSize", "fileKey", "locationInfo", "measureInfo", "sourceId", "type", "sender", "isCryptoMessage"}) {
                f.put(k, q.get(k));
            }
            String id = String.valueOf(nextFavorite++);
            f.put("favoriteId", id);
            f.put("favoriteTimestamp", System.currentTimeMillis());
            f.put("messageId", q.getString("msgId") != null ? q.getString("msgId") : q.getString("messageId"));
            f.put("backId", f.get("messageId"));
            Object roomType = q.get("roomType") != null ? q.get("roomType") : q.get("sessionType");
            f.put("isGroupChat", roomType != null && "2".equals(roomType.toString()));
            Object crypto = q.get("isCryptoMessage") != null ? q.get("isCryptoMessage") : q.get("cryptoType");
            f.put("isCrypto", crypto != null && "1".equals(crypto.toString()));
            User sender = s.accounts.users.get(q.getString("sender"));
            f.put("userName", sender == null ? "" : sender.name);
            f.put("avatar", sender == null ? "" : sender.avatar);
            favoritesOf(me.id).add(0, f);
            ids.add(Long.parseLong(id));
        }
        return Accounts.obj("ids", ids);
    }

    // ---- files ---------------------------------------------------------------------------------

    private Object upload(Req r) {
        User me = r.me();
        if (r.files.isEmpty()) throw new ApiError(400, "no file");
        JSONArray out = new JSONArray();
        for (Part p : r.files) {
            long id = nextFile++;
            String type = p.type != null && !p.type.equals("application/octet-stream") ? p.type
                    : URLConnection.guessContentTypeFromName(p.fileName);
            files.put(id, new Object[]{p.fileName, type == null ? "application/octet-stream" : type, p.bytes, me.id});
            JSONObject o = Accounts.obj("id", id);
            o.put("fileName", p.fileName);
            o.put("size", p.bytes.length);
            o.put("url", "https://file.example/file/download?id=" + id);
            out.add(o);
        }
        return out;
    }

    private Object download(String id) {
        Object[] f = file(id);
        return new Raw((byte[]) f[2], (String) f[1]);
    }

    private Object deleteFile(Req r, String id) {
        Object[] f = file(id);
        if (!r.me().id.equals(f[3])) throw new ApiError(4021, "You cannot delete this file");
        files.remove(Long.parseLong(id));
        return null;
    }

    private Object[] file(String id) {
        Object[] f = null;
        try {
            f = files.get(Long.parseLong(id.trim()));
        } catch (NumberFormatException ignored) {
        }
        if (f == null) throw new ApiError(404, "The file does not exist");
        return f;
    }
}
