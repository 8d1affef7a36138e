/*
 * Part of the stand-in for the app's backend (see StubServer): calls. One-to-one calls: the call
 * record (rtc_netty push, hang, leave, initiating; bodies and answers AES-encrypted where the app
 * encrypts them), the callee told over the IM socket (a 101 message of type rtc_audio/rtc_video,
 * operType "initiating"), and the signalling socket that relays join, call, offer/answer,
 * ice_candidate, leave, close_room and the rest between the two peers. Multi-party calls: the room
 * socket (createRoom, joinRoom, call, receiveVideoFrom, onIceCandidate, switch, refused, leaveRoom);
 * the media server behind it is a device and is not rebuilt: receiveVideoFrom is answered with an
 * SDP answer made from the offer and one loopback ICE candidate.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Calls {
    static final String SIGNAL_URL = "wss://rtc.example/rtc_ws/ws";

    static final class Room {
        final Map<String, Conn> peers = new LinkedHashMap<>();
        boolean swapped, cancelled;
    }

    static final class GroupRoom {
        final long roomId;
        final String creator;
        final Map<String, Conn> members = new LinkedHashMap<>();
        final Map<String, String> media = new HashMap<>();
        final Set<String> invited = new LinkedHashSet<>();

        GroupRoom(long roomId, String creator) {
            this.roomId = roomId;
            this.creator = creator;
        }
    }

    private final StubServer s;
    /** call id to {id, roomId, sender, receivers, type, status ringing/talking/ended/cancelled/busy} */
    final Map<Long, JSONObject> calls = new LinkedHashMap<>();
    final Map<String, Room> rooms = new HashMap<>();
    final Map<Long, GroupRoom> groupRooms = new HashMap<>();
    private long nextCall = 1, nextSocket = 1, nextGroupRoom = 300001;

    Calls(StubServer s) {
        this.s = s;
    }

    void routes(StubServer s) {
        s.route("GET /rtc_netty/initiating", r -> {
            User me = r.me();
            List<JSONObject> ringing = new ArrayList<>();
            for (JSONObject c : calls.values()) {
                if ("ringing".equals(c.getString("status")) && c.getJSONArray("receivers").contains(me.id)) ringing.add(0, c);
            }
            if (ringing.isEmpty()) return null;
            JSONObject first = ringing.get(0);
            JSONObject o = new JSONObject(true);
            o.put("id", first.getLongValue("id"));
            o.put("roomId", first.getString("roomId"));
            o.put("rtcServer", SIGNAL_URL);
            o.put("sender", first.getString("sender"));
            o.put("type", first.getString("type"));
            JSONArray others = new JSONArray();
            for (JSONObject c : ringing.subList(1, ringing.size())) {
                JSONObject x = Accounts.obj("id", c.getLongValue("id"));
                x.put("roomId", c.getLongValue("roomId"));
                x.put("sender", c.getLongValue("sender"));
                others.add(x);
            }
            o.put("otherInitiateModels", others);
            return Aes.encrypt(o.toJSONString());
        });
        s.route("POST /rtc_netty/push", r -> {
            JSONObject m = r.obj();
            User me = caller(r, m);
            JSONObject call = startCall(me, m.getString("roomId"), m.getJSONArray("receivers"), m.getString("type"));
            return Aes.encrypt(Accounts.obj("id", call.getLongValue("id")).toJSONString());
        });
        s.route("POST /rtc_netty/hang", r -> {
            JSONObject m = r.obj();
            User me = caller(r, m);
            JSONObject call = m.get("messageId") != null ? calls.get(m.getLong("messageId")) : latest(m.getString("roomId"));
            if (call != null) end(call, "cancel", me);
            return null;
        });
        s.route("POST /rtc_netty/leave", r -> {
            JSONObject call = latest(r.need("roomId"));
            if (call != null) end(call, "leave", r.me());
            return null;
        });
    }

    private User caller(Req r, JSONObject model) {
        User u = s.accounts.byToken(r.header("Authorization"));
        return u != null ? u : s.accounts.auth(model.getString("sender"));
    }

    private JSONObject latest(String roomId) {
        JSONObject found = null;
        for (JSONObject c : calls.values()) if (c.getString("roomId").equals(roomId)) found = c;
        return found;
    }

    /** The ringing call in a room, or a new one; the callees hear of it over the IM socket. */
    private JSONObject startCall(User me, String roomId, JSONArray receivers, String type) {
        if (roomId == null || receivers == null || receivers.isEmpty()) throw new ApiError(400, "missing roomId or receivers");
        for (Object id : receivers) {
            User u = s.accounts.user(String.valueOf(id));
            if (s.social.blocked(u.id, me.id)) throw new ApiError(4003, "The other party does not accept your calls");
        }
        JSONObject call = latest(roomId);
        if (call != null && "ringing".equals(call.getString("status"))) return call;
        call = new JSONObject(true);
        call.put("id", nextCall++);
        call.put("roomId", roomId);
        call.put("sender", me.id);
        call.put("receivers", new JSONArray(new ArrayList<>(receivers.toJavaList(String.class))));
        call.put("type", type == null ? "audio" : type);
        call.put("status", "ringing");
        call.put("createDate", System.currentTimeMillis());
        calls.put(call.getLongValue("id"), call);
        Room room = rooms.get(roomId);
        if (room != null) room.cancelled = false;
        for (Object id : receivers) {
            JSONObject m = new JSONObject(true);
            m.put("roomId", roomId);
            m.put("type", call.getString("type").contains("video") ? "rtc_video" : "rtc_audio");
            m.put("operType", "initiating");
            m.put("sender", me.id);
            m.put("senderName", me.name);
            m.put("senderAvatar", me.avatar);
            m.put("content", String.valueOf(call.get("id")));
            m.put("chatType", "single");
            s.chat.push(String.valueOf(id), 101, withStamp(m, String.valueOf(id)));
        }
        return call;
    }

    private static JSONObject withStamp(JSONObject m, String receiver) {
        m.put("receiver", receiver);
        m.put("messageId", "rtc" + m.getString("content"));
        m.put("timestamp", System.currentTimeMillis());
        return m;
    }

    /** Ends a call by `by`: a call not yet answered is cancelled; the other party is told. */
    private void end(JSONObject call, String how, User by) {
        String status = call.getString("status");
        if (!"ringing".equals(status) && !"talking".equals(status)) return;
        call.put("status", "ringing".equals(status) ? "cancelled" : "ended");
        Room room = rooms.get(call.getString("roomId"));
        if (room == null) return;
        if ("ringing".equals(status)) room.cancelled = true;
        for (Conn peer : room.peers.values()) {
            if (peer.user != by) peer.send(how.equals("cancel") && "ringing".equals(status) ? cmd("cancel") : leaveFrame("leave", true));
        }
    }

    private static JSONObject cmd(String cmd) {
        return Accounts.obj("cmd", cmd);
    }

    private static JSONObject leaveFrame(String cmd, boolean leave) {
        JSONObject o = cmd(cmd);
        o.put("leave", leave);
        return o;
    }

    // ---- one-to-one signalling socket ----------------------------------------------------------

    void signal(Conn c, JSONObject f) {
        String cmd = String.valueOf(f.getString("cmd"));
        if (cmd.equals("join") || cmd.equals("reconnect") || c.user == null) {
            Token t = f.getString("sender") == null ? null : s.accounts.tokens.get(f.getString("sender"));
            User u = s.accounts.byToken(f.getString("sender"));
            if (u == null) {
                JSONObject e = cmd("error");
                e.put("errorCmd", t != null && t.kicked ? "login_other_error" : "call_error");
                c.send(e);
                return;
            }
            c.user = u;
            c.token = f.getString("sender");
            if (f.getString("deviceId") != null) c.deviceId = f.getString("deviceId");
        }
        Room room = c.roomId == null ? null : rooms.get(c.roomId);
        switch (cmd) {
            case "join":
                join(c, f);
                break;
            case "call": {
                JSONObject call = startCall(c.user, f.getString("roomId"), f.getJSONArray("receivers"), f.getString("type"));
                JSONObject o = cmd("call");
                o.put("id", call.getString("id"));
                o.put("roomId", call.getString("roomId"));
                c.send(o);
                break;
            }
            case "offer":
            case "answer":
            case "ice_candidate": {
                Conn to = room == null ? null : room.peers.get(f.getString("socketId"));
                if (to != null) {
                    JSONObject o = new JSONObject(true);
                    o.putAll(f);
                    o.put("socketId", c.socketId);
                    o.remove("sender");
                    to.send(o);
                }
                break;
            }
            case "ping":
                c.send(cmd("pong"));
                break;
            case "is_leave":
                c.send(leaveFrame("is_leave", room == null || room.peers.size() < 2));
                break;
            case "swapped":
                if (room != null) {
                    room.swapped = true;
                    others(room, c, cmd("swapped"));
                }
                break;
            case "systemBusy":
                if (room != null) {
                    others(room, c, cmd("systemBusy"));
                    JSONObject call = latest(c.roomId);
                    if (call != null && "ringing".equals(call.getString("status"))) call.put("status", "busy");
                    leaveRoom(c, null);
                }
                break;
            case "leave":
                if (room != null) {
                    others(room, c, leaveFrame("leave", true));
                    JSONObject call = latest(c.roomId);
                    if (call != null) call.put("status", "ringing".equals(call.getString("status")) ? "cancelled" : "ended");
                    leaveRoom(c, null);
                }
                break;
            case "close_room":
                if (room != null) {
                    JSONObject call = latest(c.roomId);
                    boolean cancel = "cancel".equals(f.getString("status")) || (call != null && "ringing".equals(call.getString("status")));
                    if (cancel) {
                        room.cancelled = true;
                        others(room, c, cmd("cancel"));
                    }
                    if (call != null) call.put("status", "ringing".equals(call.getString("status")) ? "cancelled" : "ended");
                    leaveRoom(c, cancel ? null : "remove_peer");
                }
                break;
            case "reconnect":
                reconnect(c, f);
                break;
            default:
        }
    }

    private void join(Conn c, JSONObject f) {
        String roomId = f.getString("roomId");
        if (roomId == null) return;
        JSONArray busy = new JSONArray();
        JSONArray receivers = f.getJSONArray("receivers");
        if (receivers != null) {
            for (Object id : receivers) {
                User u = s.accounts.users.get(String.valueOf(id));
                if (u == null) continue;
                String error = s.social.blocked(u.id, c.user.id) ? "user_banned_error"
                        : !s.social.isFriend(u.id, c.user.id) ? "friend_delete_me" : null;
                String key = u.keys == null ? null : u.keys.getString("identityKey");
                String sentTo = f.getString("remoteIdentityKey");
                if (error == null && key != null && sentTo != null && !key.replaceAll("\\s", "").equals(sentTo.replaceAll("\\s", ""))) {
                    error = "join_error";
                }
                if (error != null) {
                    JSONObject e = cmd("error");
                    e.put("errorCmd", error);
                    if (error.equals("join_error")) e.put("identityKeyMap", JSON.toJSONString(s.accounts.keysOf(c.user, u)));
                    c.send(e);
                    return;
                }
                for (Room other : rooms.values()) {
                    for (Conn peer : other.peers.values()) {
                        if (peer.user == u && !roomId.equals(peer.roomId)) {
                            if (!busy.contains(u.id)) busy.add(u.id);
                            JSONObject once = cmd("onceSend");
                            once.put("roomId", roomId);
                            once.put("type", f.getString("type"));
                            once.put("id", f.get("messageId") == null ? 0 : f.get("messageId"));
                            once.put("sender", c.user.id);
                            peer.send(once);
                        }
                    }
                }
            }
        }
        Room room = rooms.computeIfAbsent(roomId, k -> new Room());
        if (c.roomId != null && !roomId.equals(c.roomId)) leaveRoom(c, "remove_peer");
        if (c.socketId == null) c.socketId = "p" + nextSocket++;
        JSONObject o = cmd("join");
        o.put("socketId", c.socketId);
        o.put("otherIds", new JSONArray(new ArrayList<>(room.peers.keySet())));
        o.put("busyReceivers", busy);
        o.put("swapped", room.swapped);
        o.put("cancel", room.cancelled);
        c.send(o);
        JSONObject peer = cmd("new_peer");
        peer.put("socketId", c.socketId);
        others(room, c, peer);
        room.peers.put(c.socketId, c);
        c.roomId = roomId;
        if (room.peers.size() > 1) {
            JSONObject call = latest(roomId);
            if (call != null && "ringing".equals(call.getString("status"))) call.put("status", "talking");
            for (Conn p : room.peers.values()) p.send(cmd("ping"));
        }
    }

    private void reconnect(Conn c, JSONObject f) {
        String roomId = f.getString("roomId"), old = f.getString("mySocketId");
        Room room = roomId == null ? null : rooms.get(roomId);
        if (room == null) return;
        Conn previous = old == null ? null : room.peers.remove(old);
        if (previous != null && previous != c) previous.roomId = null;
        c.socketId = "p" + nextSocket++;
        c.roomId = roomId;
        room.peers.put(c.socketId, c);
        JSONObject o = cmd("reconnect");
        o.put("mySocketId", c.socketId);
        c.send(o);
        JSONObject other = cmd("other_reconnect");
        other.put("socketId", c.socketId);
        other.put("oldSocketId", old);
        others(room, c, other);
    }

    private static void others(Room room, Conn c, JSONObject frame) {
        for (Conn p : room.peers.values()) if (p != c) p.send(frame);
    }

    /** Takes c out of its room, telling the others with `notice` (e.g. remove_peer) when given. */
    private void leaveRoom(Conn c, String notice) {
        Room room = c.roomId == null ? null : rooms.get(c.roomId);
        if (room != null) {
            room.peers.remove(c.socketId);
            if (notice != null) {
                JSONObject o = cmd(notice);
                o.put("socketId", c.socketId);
                others(room, c, o);
            }
            if (room.peers.isEmpty()) rooms.remove(c.roomId);
        }
        c.roomId = null;
    }

    void signalClosed(Conn c) {
        leaveRoom(c, "remove_peer");
    }

    // ---- multi-party room socket ---------------------------------------------------------------

    void openRoomSocket(Conn c, String token) {
        c.user = s.accounts.byToken(token);
        c.token = token;
        if (c.user == null) {
            c.send(roomError(2, "not signed in"));
            c.ws.close(4001, "not signed in");
        }
    }

    private static JSONObject roomFrameOf(String cmd, Object data) {
        JSONObject o = Accounts.obj("cmd", cmd);
        o.put("data", data);
        return o;
    }

    private static JSONObject roomError(int code, String message) {
        JSONObject d = Accounts.obj("code", code);
        d.put("message", message);
        return roomFrameOf("error", d);
    }

    private JSONObject member(GroupRoom room, String userId) {
        User u = s.accounts.users.get(userId);
        JSONObject o = Accounts.obj("userId", Long.parseLong(userId));
        o.put("name", u.name);
        o.put("avatar", u.avatar);
        o.put("mediaType", room.media.getOrDefault(userId, "audio"));
        return o;
    }

    void roomFrame(Conn c, JSONObject f) {
        if (c.user == null) return;
        String cmd = String.valueOf(f.getString("cmd"));
        JSONObject d = f.getJSONObject("data") == null ? new JSONObject() : f.getJSONObject("data");
        GroupRoom room = c.roomId == null ? null : groupRooms.get(Long.parseLong(c.roomId));
        switch (cmd) {
            case "createRoom":
                if (room != null) c.send(roomError(100, "You are already in a room"));
                else enter(c, new GroupRoom(nextGroupRoom++, c.user.id), d.getString("mediaType"));
                break;
            case "joinRoom": {
                Long id = d.getLong("roomId");
                if (room != null) {
                    c.send(roomError(101, "You are already in a room"));
                } else if (id == null) {
                    enter(c, new GroupRoom(nextGroupRoom++, c.user.id), d.getString("mediaType"));
                } else if (!groupRooms.containsKey(id)) {
                    c.send(roomError(102, "The room does not exist"));
                } else {
                    GroupRoom target = groupRooms.get(id);
                    if (!target.invited.contains(c.user.id) && !target.creator.equals(c.user.id)) c.send(roomError(103, "You were not invited"));
                    else if (target.members.size() >= 9) c.send(roomError(104, "The room is full"));
                    else enter(c, target, d.getString("mediaType"));
                }
                break;
            }
            case "call":
                if (room == null) {
                    c.send(roomError(102, "The room does not exist"));
                    break;
                }
                invite(c, room, d);
                break;
            case "receiveVideoFrom": {
                JSONObject answer = Accounts.obj("sdpAnswer", answer(d.getString("sdpOffer")));
                answer.put("endpointId", d.get("endpointId"));
                c.send(roomFrameOf("receiveVideoAnswer", answer));
                JSONObject candidate = Accounts.obj("endpointId", d.get("endpointId"));
                candidate.put("candidate", "candidate:1 1 UDP 2122260223 127.0.0.1 40000 typ host");
                candidate.put("sdpMid", "0");
                candidate.put("sdpMLineIndex", 0);
                c.send(roomFrameOf("iceCandidate", candidate));
                break;
            }
            case "switch":
                if (room != null) {
                    room.media.put(c.user.id, d.getString("mediaType"));
                    JSONObject sw = Accounts.obj("roomId", room.roomId);
                    sw.put("userId", Long.parseLong(c.user.id));
                    sw.put("mediaType", d.getString("mediaType"));
                    for (Conn m : room.members.values()) if (m != c) m.send(roomFrameOf("switch", sw));
                }
                break;
            case "refused": {
                GroupRoom target = d.getLong("roomId") == null ? null : groupRooms.get(d.getLong("roomId"));
                if (target == null) break;
                target.invited.remove(c.user.id);
                JSONObject no = Accounts.obj("roomId", target.roomId);
                no.put("userId", Long.parseLong(c.user.id));
                no.put("fastReply", d.getString("fastReply"));
                for (Conn m : target.members.values()) if (m != c) m.send(roomFrameOf("refused", no));
                closeIfDone(target);
                break;
            }
            case "leaveRoom":
                leaveGroupRoom(c);
                break;
            default:
        }
    }

    private void enter(Conn c, GroupRoom room, String mediaType) {
        groupRooms.putIfAbsent(room.roomId, room);
        JSONArray present = new JSONArray();
        for (String id : room.members.keySet()) present.add(member(room, id));
        room.media.put(c.user.id, mediaType == null ? "audio" : mediaType);
        room.invited.remove(c.user.id);
        JSONObject info = Accounts.obj("roomId", room.roomId);
        info.put("participants", present);
        c.send(roomFrameOf("existingParticipants", info));
        JSONObject me = member(room, c.user.id);
        for (Conn m : room.members.values()) m.send(roomFrameOf("newParticipantArrived", me));
        room.members.put(c.user.id, c);
        c.roomId = String.valueOf(room.roomId);
    }

    private void invite(Conn c, GroupRoom room, JSONObject d) {
        JSONArray list = d.getJSONArray("callList");
        List<JSONObject> callees = new ArrayList<>();
        if (list != null) for (Object o : list) {
            String id = String.valueOf(o);
            User u = s.accounts.users.get(id);
            if (u == null) {
                c.send(roomError(200, "The user does not exist"));
                continue;
            }
            if (room.members.containsKey(id)) continue;
            boolean busy = false;
            for (GroupRoom other : groupRooms.values()) busy |= other != room && other.members.containsKey(id);
            for (Room other : rooms.values()) for (Conn p : other.peers.values()) busy |= p.user == u;
            if (busy) {
                c.send(roomFrameOf("busy", Accounts.obj("userId", Long.parseLong(id))));
                continue;
            }
            room.invited.add(id);
            room.media.put(id, d.getString("mediaType") == null ? "audio" : d.getString("mediaType")); // the call's type until he joins with his own
            callees.add(member(room, id));
        }
        for (JSONObject callee : callees) {
            JSONObject m = new JSONObject(true);
            m.put("roomId", String.valueOf(room.roomId));
            m.put("type", "multi_rtc");
            m.put("operType", "initiating");
            m.put("sender", member(room, c.user.id));
            m.put("mediaType", d.getString("mediaType"));
            m.put("callTime", System.currentTimeMillis());
            m.put("callList", callees);
            m.put("content", String.valueOf(room.roomId));
            m.put("chatType", "group");
            s.chat.push(callee.getString("userId"), 101, withStamp(m, callee.getString("userId")));
        }
    }

    private void leaveGroupRoom(Conn c) {
        GroupRoom room = c.roomId == null ? null : groupRooms.get(Long.parseLong(c.roomId));
        c.roomId = null;
        if (room == null || room.members.remove(c.user.id) == null) return;
        JSONObject me = member(room, c.user.id);
        for (Conn m : room.members.values()) m.send(roomFrameOf("participantLeft", me));
        closeIfDone(room);
    }

    /** A room with at most one member left and nobody still invited closes. */
    private void closeIfDone(GroupRoom room) {
        if (room.members.size() > 1 || !room.invited.isEmpty() && !room.members.isEmpty()) return;
        for (Conn m : room.members.values()) {
            m.send(roomFrameOf("roomClosed", room.roomId));
            m.roomId = null;
        }
        groupRooms.remove(room.roomId);
    }

    void roomClosed(Conn c) {
        if (c.user != null) leaveGroupRoom(c);
    }

    /** An SDP answer for an offer: same media sections, answering roles and directions. */
    static String answer(String offer) {
        if (offer == null) return "";
        StringBuilder out = new StringBuilder();
        for (String line : offer.split("\r?\n")) {
            // Only these four kinds of line are rewritten. Every other line of the offer,
            // fingerprint and codecs included, goes into the answer unchanged.
            if (line.startsWith("a=setup:")) line = "a=setup:active";
            else if (line.equals("a=sendonly")) line = "a=recvonly";
            else if (line.equals("a=recvonly")) line = "a=sendonly";
            else if (line.startsWith("a=ice-ufrag:")) line = "a=ice-ufrag:stub";
            else if (line.startsWith("a=ice-pwd:")) line = "a=ice-pwd:stubserverpassword000000";
            out.append(line).append("\r\n");
        }
        return out.toString();
    }
}
