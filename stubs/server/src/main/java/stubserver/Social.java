/*
 * Part of the stand-in for the app's backend (see StubServer): friends, friend requests, search,
 * blacklist, complaints, per-room settings (top, mute), and groups with their members, admins,
 * mutes, invite switch, QR codes and owner operations. Group changes reach the other members as
 * "system" messages over the IM socket (Chat).
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps friendships, friend requests, complaints, room settings, groups and QR codes only in the
 * maps and lists of this object, so all of it is lost when the process ends. Routes resolve the
 * caller with r.me() and check rank through member, manager or owner: adminType 9 is the owner, 1
 * an admin and 0 a plain member. Group changes then go through notifyGroup, which sends one system
 * message to the current members and the affected users, leaving out the user who made the change.
 */
final class Social {
    /** The marker that the app's QR scanner looks for in a group QR code (QRCodeStrategyEnum.Group). */
    static final String GROUP_QR_MARKER = "AilloGroup&";
    private static final long QR_LIFETIME = 7L * 24 * 3600_000L;

    static final class Link {
        final String roomId;
        String remark = "";
        boolean blacklist;

        Link(String roomId) {
            this.roomId = roomId;
        }
    }

    static final class Member {
        final String userId;
        String nick = "";
        int adminType;
        boolean forbid;

        Member(String userId, int adminType) {
            this.userId = userId;
            this.adminType = adminType;
        }
    }

    static final class Group {
        final String roomId;
        String name, avatar = "", owner;
        boolean encrypt, thousands, inviteSwitch, forbidSpeak;
        String forbidAdd = "0";
        int status;
        final Map<String, Member> members = new LinkedHashMap<>();

        Group(String roomId) {
            this.roomId = roomId;
        }
    }

    private final StubServer s;
    /** user id to friend id to the friendship as that user sees it */
    final Map<String, Map<String, Link>> links = new HashMap<>();
    /** one-to-one room id (plain and secret) to the two user ids */
    final Map<String, String[]> pairs = new HashMap<>();
    private final Map<String, String> pairRoom = new HashMap<>(), cryptoRoom = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> roomSettings = new HashMap<>();
    final List<JSONObject> requests = new ArrayList<>();
    final List<JSONObject> complaints = new ArrayList<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, String[]> groupCodes = new HashMap<>();
    private long nextRoom = 200001, nextRequest = 1;

    Social(StubServer s) {
        this.s = s;
    }

    void routes(StubServer s) {
        s.route("GET /friend_netty/searchFriend", this::searchOne);
        s.route("GET /friend_netty/searchFriendV1214", this::search);
        s.route("POST /friend_netty/addFriend", this::addFriend);
        s.route("GET /friend_netty/searchRequest", this::listRequests);
        s.route("POST /friend_netty/passFriend", this::pass);
        s.route("POST /friend_netty/friendRequest", r -> {
            User me = r.me();
            String id = r.need("requestId");
            requests.removeIf(q -> q.getString("requestId").equals(id) && me.id.equals(q.getString("receiver")));
            return null;
        });
        s.route("GET /friend_netty/request/flag", r -> {
            int count = 0;
            for (JSONObject q : requests) if (q.getString("receiver").equals(r.me().id) && !q.getBooleanValue("read")) count++;
            JSONObject o = Accounts.obj("isNewFlag", count > 0);
            o.put("count", count);
            return o;
        });
        s.route("GET /friend_netty/friends", r -> {
            User me = r.me();
            JSONArray out = new JSONArray();
            for (String id : linksOf(me.id).keySet()) out.add(friendInfo(me, s.accounts.users.get(id)));
            return out;
        });
        s.route("GET /friend_netty/friendInfo", r -> friendInfo(r.me(), s.accounts.user(r.need("friendId"))));
        s.route("PUT /friend_netty/updateFriend", r -> {
            User me = r.me();
            link(me.id, r.need("friendId")).remark = r.p("friendRemark") == null ? "" : r.p("friendRemark");
            return friendInfo(me, s.accounts.user(r.p("friendId")));
        });
        s.route("DELETE /friend_netty/deleteFriend", r -> {
            User me = r.me();
            link(me.id, r.need("friendId"));
            linksOf(me.id).remove(r.p("friendId"));
            return null;
        });
        s.route("PUT /friend_netty/blacklist/status", r -> {
            User me = r.me();
            Link l = link(me.id, r.need("friendId"));
            l.blacklist = !l.blacklist;
            return friendInfo(me, s.accounts.user(r.p("friendId")));
        });
        s.route("GET /friend_netty/blacklist", r -> {
            User me = r.me();
            JSONArray out = new JSONArray();
            linksOf(me.id).forEach((id, l) -> {
                if (l.blacklist) out.add(friendInfo(me, s.accounts.users.get(id)));
            });
            return out;
        });
        s.route("POST /friend_netty/complaintFriend", r -> {
            JSONObject c = new JSONObject(true);
            c.put("userId", r.me().id);
            c.put("friendId", r.need("friendId"));
            c.put("type", r.p("type"));
            c.put("complaint", r.p("complaint"));
            complaints.add(c);
            return null;
        });
        s.route("GET /friend_netty/room/setting", r -> setting(r.me().id, r.need("roomId")));
        s.route("PUT /friend_netty/room/setting", r -> {
            JSONObject set = setting(r.me().id, r.need("roomId"));
            String flag = "top".equals(r.p("type")) ? "topFlag" : "shieldFlag";
            set.put(flag, !set.getBooleanValue(flag));
            set.put("isTop", set.get("topFlag"));
            set.put("isShield", set.get("shieldFlag"));
            return set;
        });
        s.route("GET /friend_netty/room/setting-list", r -> new JSONArray(new ArrayList<>(
                roomSettings.getOrDefault(r.me().id, new HashMap<>()).values())));

        s.route("POST /group_netty/createGroup", this::createGroup);
        s.route("GET /group_netty/getGroupList", r -> {
            User me = r.me();
            JSONArray out = new JSONArray();
            for (Group g : groups.values()) if (g.status == 0 && g.members.containsKey(me.id)) out.add(groupInfo(g));
            return out;
        });
        s.route("GET /group_netty/groupInfo", r -> {
            r.me();
            return groupInfo(group(r.need("roomId")));
        });
        s.route("* /group_netty/getGroupMember", r -> {
            r.me();
            JSONArray out = new JSONArray();
            for (Member m : group(r.need("roomId")).members.values()) out.add(memberInfo(r.p("roomId"), m));
            return out;
        });
        s.route("POST /group_netty/addGroupMember", this::addMembers);
        s.route("PUT /group_netty/delGroupMember", r -> {
            User me = r.me();
            Group g = active(r.need("roomId"));
            Member op = manager(g, me);
            List<String> gone = new ArrayList<>();
            for (String id : strings(r.obj().getJSONArray("userIds"))) {
                Member m = g.members.get(id);
                if (m == null || m.adminType == 9 || (m.adminType == 1 && op.adminType != 9)) continue;
                gone.add(id);
            }
            notifyGroup(g, me, "deleteMember", gone, null);
            gone.forEach(g.members::remove);
            return null;
        });
        s.route("PUT /group_netty/exitGroup", r -> {
            User me = r.me();
            Group g = active(r.need("roomId"));
            Member m = g.members.get(me.id);
            if (m == null) throw new ApiError(4012, "You are not a member of this group");
            notifyGroup(g, me, "leaveGroup", List.of(me.id), null);
            g.members.remove(me.id);
            if (g.members.isEmpty()) g.status = 1;
            else if (me.id.equals(g.owner)) {
                Member next = g.members.values().iterator().next();
                next.adminType = 9;
                g.owner = next.userId;
            }
            return null;
        });
        s.route("PUT /group_netty/dissolved", r -> {
            User me = r.me();
            Group g = active(r.need("roomId"));
            owner(g, me);
            g.status = 1;
            notifyGroup(g, me, "dissolved", List.of(), null);
            return groupInfo(g);
        });
        s.route("PUT /group_netty/updateGroupName", r -> {
            User me = r.me();
            Group g = active(r.need("roomId"));
            member(g, me);
            g.name = r.need("groupName");
            notifyGroup(g, me, "update", List.of(), Accounts.obj("name", g.name));
            return groupInfo(g);
        });
        s.route("PUT /group_netty/updateName", r -> {
            Group g = active(r.need("roomId"));
            member(g, r.me()).nick = r.p("nickName") == null ? "" : r.p("nickName");
            return Accounts.obj("roomId", g.roomId).fluentPut("nickName", r.p("nickName"));
        });
        s.route("PUT /group_netty/updateGroupAvatar", r -> {
            User me = r.me();
            Group g = active(r.need("roomId"));
            member(g, me);
            g.avatar = r.need("avatar");
            notifyGroup(g, me, "updateGroupAvatar", List.of(), Accounts.obj("avatar", g.avatar));
            return null;
        });
        s.route("PUT /group_netty/transferGroup", r -> {
            User me = r.me();
            Group g = active(r.need("roomId"));
            Member old = owner(g, me);
            Member next = g.members.get(r.need("ownerId"));
            if (next == null) throw new ApiError(4012, "The new owner is not a member of this group");
            old.adminType = 0;
            next.adminType = 9;
            g.owner = next.userId;
            notifyGroup(g, me, "transferGroup", List.of(next.userId), null);
            return groupInfo(g);
        });
        s.route("PUT /group_netty/group/invite/switch", r -> {
            User me = r.me();
            Group g = active(r.need("roomId"));
            manager(g, me);
            g.inviteSwitch = !g.inviteSwitch;
            notifyGroup(g, me, g.inviteSwitch ? "openInviteSwitch" : "closeInviteSwitch", List.of(), null);
            return groupInfo(g);
        });
        s.route("GET /group_netty/group/qrcode", r -> {
            Group g = active(r.need("roomId"));
            member(g, r.me());
            String code = Accounts.random();
            groupCodes.put(code, new String[]{g.roomId, String.valueOf(System.currentTimeMillis())});
            JSONObject o = Accounts.obj("urlHead", GROUP_QR_MARKER);
            o.put("uri", "/group/join/" + code + "?roomId=" + g.roomId);
            return o;
        });
        s.route("GET /group_netty/group/join/*", this::joinByCode);
        s.route("PUT /group/roomInfo/settingForbidAdd", r -> {
            User me = r.me();
            Group g = active(r.need("roomId"));
            manager(g, me);
            g.forbidAdd = "1".equals(r.p("isForbidAdd")) || "true".equals(r.p("isForbidAdd")) ? "1" : "0";
            return groupInfo(g);
        });
        s.route("PUT /group/group-operate/forbid-setting", r -> {
            User me = r.me();
            Group g = active(r.need("roomId"));
            manager(g, me);
            boolean on = Boolean.parseBoolean(r.p("forbidSpeakFlag"));
            if (r.intParam("forbidType", 0) == 1) {
                g.forbidSpeak = on;
                notifyGroup(g, me, on ? "openGroupForbidSpeak" : "closeGroupForbidSpeak", List.of(), null);
            } else {
                JSONObject who = r.obj().getJSONObject("members");
                String id = who != null && who.getString("userId") != null ? who.getString("userId") : r.need("userId");
                Member m = g.members.get(id);
                if (m == null) throw new ApiError(4012, "The user is not a member of this group");
                m.forbid = on;
                notifyGroup(g, me, on ? "openUserForbidSpeak" : "closeUserForbidSpeak", List.of(id), null);
            }
            return null;
        });
        s.route("POST /group/group-member/admin-add", r -> admins(r, true));
        s.route("PUT /group/group-member/admin-remove", r -> admins(r, false));
        s.route("GET /group_netty/group/thousand", r -> {
            User me = r.me();
            boolean owns = false;
            for (Group g : groups.values()) owns |= g.status == 0 && g.thousands && me.id.equals(g.owner);
            return Accounts.obj("status", owns);
        });
    }

    // ---- friends -------------------------------------------------------------------------------

    Map<String, Link> linksOf(String userId) {
        return links.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    private Link link(String userId, String friendId) {
        Link l = linksOf(userId).get(friendId);
        if (l == null) throw new ApiError(4004, "This user is not your friend");
        return l;
    }

    boolean isFriend(String a, String b) {
        return linksOf(a).containsKey(b);
    }

    boolean blocked(String owner, String other) {
        Link l = linksOf(owner).get(other);
        return l != null && l.blacklist;
    }

    private static String pairKey(String a, String b) {
        return a.compareTo(b) < 0 ? a + ":" + b : b + ":" + a;
    }

    /** The plain one-to-one room of two users; the same room stays theirs for good. */
    String room(String a, String b) {
        return pairRoom.computeIfAbsent(pairKey(a, b), k -> newPairRoom(a, b));
    }

    /** The secret (end-to-end encrypted) room of two users. */
    String cryptoRoom(String a, String b) {
        return cryptoRoom.computeIfAbsent(pairKey(a, b), k -> newPairRoom(a, b));
    }

    private String newPairRoom(String a, String b) {
        String id = String.valueOf(nextRoom++);
        pairs.put(id, new String[]{a, b});
        return id;
    }

    void befriend(User a, User b) {
        String room = room(a.id, b.id);
        linksOf(a.id).putIfAbsent(b.id, new Link(room));
        linksOf(b.id).putIfAbsent(a.id, new Link(room));
    }

    JSONObject friendInfo(User me, User u) {
        Link l = linksOf(me.id).get(u.id);
        JSONObject o = u.profile();
        o.remove("id");
        o.put("friend_id", u.id);
        o.put("roomId", l != null ? l.roomId : room(me.id, u.id));
        o.put("cryptoRoomId", cryptoRoom(me.id, u.id));
        String remark = l == null ? "" : l.remark;
        o.put("nickname", remark);
        o.put("showname", remark.isEmpty() ? u.name : remark);
        o.put("blacklistFlag", l != null && l.blacklist);
        o.put("delFlag", String.valueOf(l == null));
        JSONObject set = setting(me.id, o.getString("roomId"));
        o.put("topFlag", set.get("topFlag"));
        o.put("shieldFlag", set.get("shieldFlag"));
        o.put("isEncrypted", false);
        o.put("openEndToEndEncrypt", u.keys != null);
        o.put("identityKey", u.keys == null ? null : u.keys.get("identityKey"));
        return o;
    }

    /** A user as the add-friend screens show them (search results, requests). */
    private JSONObject addFriendBean(User me, User u) {
        JSONObject o = u.profile();
        o.put("idFlag", u.id);
        o.put("roomId", isFriend(me.id, u.id) ? room(me.id, u.id) : null);
        return o;
    }

    private Object searchOne(Req r) {
        User me = r.me();
        String flag = r.p("friendId"), mobile = r.p("mobile");
        for (User u : s.accounts.users.values()) {
            if (u.deleted) continue;
            boolean byFlag = flag != null && !flag.isEmpty() && (flag.equals(u.id) || flag.equalsIgnoreCase(u.uid));
            boolean byMobile = mobile != null && !mobile.isEmpty() && mobile.equals(u.mobile);
            if (u == me && (byFlag || byMobile)) return addFriendBean(me, u);
            if (byFlag && (u.flag("qrCodeFlag") || isFriend(me.id, u.id))) return addFriendBean(me, u);
            if (byMobile && (u.flag("mobileFlag") || isFriend(me.id, u.id))) return addFriendBean(me, u);
        }
        throw new ApiError(4001, "The user does not exist");
    }

    private Object search(Req r) {
        User me = r.me();
        String k = r.need("keyword").trim();
        JSONArray out = new JSONArray();
        for (User u : s.accounts.users.values()) {
            if (u.deleted) continue;
            boolean friend = u == me || isFriend(me.id, u.id);
            boolean byId = k.equalsIgnoreCase(u.uid) && (friend || u.flag("idFlag"));
            if (byId || (k.equals(u.mobile) && (friend || u.flag("mobileFlag")))) {
                out.add(addFriendBean(me, u).fluentPut("source", byId ? 1 : 0)); // how the user was found: 1 by ID, 0 by phone
            }
        }
        if (out.isEmpty()) throw new ApiError(4001, "The user does not exist", out);
        return out;
    }

    private Object addFriend(Req r) {
        User me = r.me();
        User u = s.accounts.user(r.need("receiver"));
        if (u == me) throw new ApiError(4013, "You cannot add yourself");
        int source = r.intParam("source", 0);
        String[] sourceFlag = {"mobileFlag", "idFlag", "groupFlag", "qrCodeFlag", "cardFlag"};
        if (source >= 0 && source < sourceFlag.length && !u.flag(sourceFlag[source]) && !isFriend(u.id, me.id)) {
            throw new ApiError(20001, "This user does not accept friend requests made this way");
        }
        if (blocked(u.id, me.id)) throw new ApiError(20002, "This user does not accept your friend request");
        JSONObject out = new JSONObject(true);
        out.put("friendId", null);
        out.put("roomId", null);
        out.put("enctryptRoomId", null);
        out.put("openEndToEndEncrypt", u.keys != null);
        if (isFriend(u.id, me.id) || !u.flag("requireMeFlag")) {
            boolean auto = !isFriend(u.id, me.id);
            befriend(me, u);
            if (auto) s.chat.friendAdded(me, u, room(me.id, u.id));
            out.put("friendId", u.id);
            out.put("roomId", room(me.id, u.id));
            out.put("enctryptRoomId", cryptoRoom(me.id, u.id));
            return out;
        }
        requests.removeIf(q -> q.getString("sender").equals(me.id) && q.getString("receiver").equals(u.id) && q.getIntValue("status") == 0);
        JSONObject q = new JSONObject(true);
        q.put("requestId", String.valueOf(nextRequest++));
        q.put("sender", me.id);
        q.put("receiver", u.id);
        q.put("remark", r.p("remark"));
        q.put("source", source);
        q.put("status", 0);
        q.put("read", false);
        q.put("createDate", System.currentTimeMillis());
        requests.add(q);
        return out;
    }

    private Object listRequests(Req r) {
        User me = r.me();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject q : requests) {
            if (!q.getString("receiver").equals(me.id)) continue;
            q.put("read", true);
            User from = s.accounts.users.get(q.getString("sender"));
            if (from == null || from.deleted) continue;
            JSONObject o = addFriendBean(me, from);
            for (String f : new String[]{"requestId", "remark", "source", "status", "createDate"}) o.put(f, q.get(f));
            rows.add(0, o);
        }
        return StubServer.page(rows, r.intParam("pageNo", 1), r.intParam("pageSize", 15));
    }

    private Object pass(Req r) {
        User me = r.me();
        String id = r.need("id");
        for (JSONObject q : requests) {
            if (!q.getString("requestId").equals(id) || !q.getString("receiver").equals(me.id)) continue;
            if (q.getIntValue("status") != 0) throw new ApiError(4014, "This request has already been handled");
            User from = s.accounts.user(q.getString("sender"));
            q.put("status", 1);
            befriend(me, from);
            s.chat.friendAdded(me, from, room(me.id, from.id));
            JSONObject o = addFriendBean(me, from);
            o.put("requestId", id);
            o.put("status", 1);
            return o;
        }
        throw new ApiError(4014, "The friend request does not exist");
    }

    JSONObject setting(String userId, String roomId) {
        return roomSettings.computeIfAbsent(userId, k -> new LinkedHashMap<>()).computeIfAbsent(roomId, k -> {
            JSONObject o = Accounts.obj("roomId", roomId);
            o.put("topFlag", false);
            o.put("shieldFlag", false);
            o.put("isTop", false);
            o.put("isShield", false);
            o.put("disappearingMessage", 0);
            return o;
        });
    }

    // ---- groups --------------------------------------------------------------------------------

    Group group(String roomId) {
        Group g = groups.get(roomId);
        if (g == null) throw new ApiError(4015, "The group does not exist");
        return g;
    }

    private Group active(String roomId) {
        Group g = group(roomId);
        if (g.status != 0) throw new ApiError(4016, "The group has been dissolved");
        return g;
    }

    private static Member member(Group g, User u) {
        Member m = g.members.get(u.id);
        if (m == null) throw new ApiError(4012, "You are not a member of this group");
        return m;
    }

    private static Member manager(Group g, User u) {
        Member m = member(g, u);
        if (m.adminType == 0) throw new ApiError(4017, "Only the group owner or an admin can do this");
        return m;
    }

    private static Member owner(Group g, User u) {
        Member m = member(g, u);
        if (m.adminType != 9) throw new ApiError(4017, "Only the group owner can do this");
        return m;
    }

    JSONObject groupInfo(Group g) {
        JSONObject o = new JSONObject(true);
        o.put("roomId", g.roomId);
        o.put("name", g.name);
        o.put("avatar", g.avatar);
        o.put("owner", g.owner);
        o.put("memberCount", g.members.size());
        o.put("isEncryptGroup", g.encrypt ? 1 : 0);
        o.put("isEncrypt", g.encrypt ? 1 : 0);
        o.put("isInviteSwitch", String.valueOf(g.inviteSwitch));
        o.put("isForbidAdd", g.forbidAdd);
        o.put("isForbidSpeakFlag", g.forbidSpeak);
        o.put("isThousandsFlag", g.thousands);
        o.put("status", g.status);
        List<String> names = new ArrayList<>();
        for (String id : g.members.keySet()) names.add(s.accounts.users.get(id).name);
        o.put("userIds", new ArrayList<>(g.members.keySet()));
        o.put("userNames", names);
        return o;
    }

    private JSONObject memberInfo(String roomId, Member m) {
        User u = s.accounts.users.get(m.userId);
        JSONObject o = new JSONObject(true);
        o.put("roomId", roomId);
        o.put("userId", m.userId);
        o.put("name", u.name);
        o.put("nickName", m.nick);
        o.put("showName", m.nick.isEmpty() ? u.name : m.nick);
        o.put("avatar", u.avatar);
        o.put("adminType", m.adminType);
        o.put("forbidSpeakFlag", m.forbid);
        o.put("isForbidSpeakFlag", m.forbid);
        o.put("delFlag", "false");
        return o;
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (Object o : a) out.add(String.valueOf(o));
        return out;
    }

    private static boolean flag(JSONObject b, String... keys) {
        for (String k : keys) if (b.containsKey(k)) return "1".equals(b.getString(k)) || b.getBooleanValue(k);
        return false;
    }

    private Object createGroup(Req r) {
        User me = r.me();
        JSONObject b = r.obj();
        Group g = new Group(String.valueOf(nextRoom++));
        g.name = b.getString("name") != null ? b.getString("name") : b.getString("groupName");
        if (g.name == null || g.name.isEmpty()) g.name = me.name;
        g.owner = me.id;
        g.encrypt = flag(b, "isEncrypt", "encrypt", "isEncryptGroup", "encryptFlag");
        g.thousands = flag(b, "isThousands", "thousands", "isThousandsFlag");
        g.members.put(me.id, new Member(me.id, 9));
        List<String> added = new ArrayList<>();
        for (String id : strings(b.getJSONArray("userIds"))) {
            if (!g.members.containsKey(id) && s.accounts.users.containsKey(id)) {
                g.members.put(id, new Member(id, 0));
                added.add(id);
            }
        }
        if (added.isEmpty()) throw new ApiError(4018, "Choose at least one member");
        groups.put(g.roomId, g);
        notifyGroup(g, me, "createGroup", added, null);
        return groupInfo(g);
    }

    private Object addMembers(Req r) {
        User me = r.me();
        Group g = active(r.need("roomId"));
        Member op = member(g, me);
        if (g.inviteSwitch && op.adminType == 0) {
            throw new ApiError(4009, "Invitations in this group must be approved by the owner or an admin");
        }
        List<String> added = new ArrayList<>();
        for (String id : strings(r.obj().getJSONArray("userIds"))) {
            if (!g.members.containsKey(id) && s.accounts.users.containsKey(id)) added.add(id);
        }
        if (g.members.size() + added.size() > (g.thousands ? 1000 : 500)) throw new ApiError(4011, "The group is full");
        JSONArray out = new JSONArray();
        for (String id : added) {
            Member m = new Member(id, 0);
            g.members.put(id, m);
            out.add(memberInfo(g.roomId, m));
        }
        notifyGroup(g, me, "invite", added, null);
        return out;
    }

    private Object admins(Req r, boolean add) {
        User me = r.me();
        Group g = active(r.need("roomId"));
        owner(g, me);
        List<String> changed = new ArrayList<>();
        for (String id : strings(r.obj().getJSONArray("userIds"))) {
            Member m = g.members.get(id);
            if (m == null || m.adminType == 9) continue;
            m.adminType = add ? 1 : 0;
            changed.add(id);
        }
        notifyGroup(g, me, add ? "addAdmin" : "removeAdmin", changed, null);
        return null;
    }

    private Object joinByCode(Req r) {
        String[] code = groupCodes.get(r.path.substring(r.path.lastIndexOf('/') + 1));
        Group g = code == null ? null : groups.get(code[0]);
        if (g == null || g.status != 0) throw new ApiError(-10008, "The QR code is invalid");
        if (System.currentTimeMillis() - Long.parseLong(code[1]) > QR_LIFETIME) throw new ApiError(-10007, "The QR code has expired");
        User me = r.me();
        if (g.inviteSwitch && !g.members.containsKey(me.id)) {
            throw new ApiError(-10006, "Group invitation confirmation is on");
        }
        JSONObject info = groupInfo(g);
        if (Boolean.parseBoolean(r.p("isJoin")) && !g.members.containsKey(me.id)) {
            g.members.put(me.id, new Member(me.id, 0));
            notifyGroup(g, me, "scanQrcodejoin", List.of(me.id), null);
            info = groupInfo(g);
            info.put("userNames", List.of(me.name));
        } else if (Boolean.parseBoolean(r.p("isJoin"))) {
            info.put("userNames", List.of()); // a member already: nobody joined now
        }
        return info;
    }

    /** Tells every other member of g about an operation by op, as a "system" message. */
    private void notifyGroup(Group g, User op, String operType, Collection<String> subjects, JSONObject extra) {
        JSONArray members = new JSONArray();
        for (String id : subjects) {
            User u = s.accounts.users.get(id);
            JSONObject m = Accounts.obj("userId", id);
            m.put("name", u.name);
            m.put("avatar", u.avatar);
            members.add(m);
        }
        JSONObject msg = new JSONObject(true);
        msg.put("roomId", g.roomId);
        msg.put("type", "system");
        msg.put("operType", operType);
        msg.put("sender", op.id);
        msg.put("operInfo", op.name);
        msg.put("members", members);
        msg.put("content", extra == null ? "" : JSON.toJSONString(extra));
        msg.put("chatType", "group");
        List<String> to = new ArrayList<>(g.members.keySet());
        for (String id : subjects) if (!to.contains(id)) to.add(id);
        to.remove(op.id);
        s.chat.deliverAll(msg, to);
    }
}
