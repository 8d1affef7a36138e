/*
 * Part of the stand-in for the app's backend (see StubServer): trends (moments) with their privacy
 * (0 everyone, 1 friends, 2 only me, 3 only the listed users, 4 friends except the listed users; a
 * post made private is seen by its author alone), likes, comments, replies to comments, the photo
 * album and the notices (type 0 comment, 1 reply, 2 like) that these make for the people concerned.
 * A like request toggles: it likes the trend, or takes the like back when the user already likes it.
 * Deletions answer true. Lists are pages {pageNo, pageSize, total, pages, rows}; pageIndex, when given, is the id of the
 * last row already shown and the page starts after it.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Feed {
    private final StubServer s;
    /** newest first */
    private final List<JSONObject> posts = new ArrayList<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final Map<String, List<JSONObject>> comments = new HashMap<>(), replies = new HashMap<>();
    private final Map<String, List<JSONObject>> notices = new HashMap<>();
    private long nextId = 1;

    Feed(StubServer s) {
        this.s = s;
    }

    void routes(StubServer s) {
        s.route("GET /feed/info/timeline", r -> {
            User me = r.me();
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject p : posts) {
                String by = p.getString("sender");
                if ((by.equals(me.id) || s.social.isFriend(me.id, by)) && canSee(me, p)) rows.add(trend(me, p));
            }
            return page(r, rows);
        });
        s.route("GET /feed/public/info", r -> {
            User me = r.me();
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject p : posts) if (p.getIntValue("privacyType") == 0 && canSee(me, p)) rows.add(trend(me, p));
            return page(r, rows);
        });
        s.route("GET /feed/info", r -> {
            User me = r.me();
            String of = r.p("userId") == null ? me.id : r.p("userId");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject p : posts) if (p.getString("sender").equals(of) && canSee(me, p)) rows.add(trend(me, p));
            return page(r, rows);
        });
        s.route("POST /feed/info", this::post);
        s.route("GET /feed/info/detail", r -> trend(r.me(), visible(r.me(), r.need("id"))));
        s.route("DELETE /feed/info", r -> {
            User me = r.me();
            JSONObject p = post(r.need("id"));
            if (!p.getString("sender").equals(me.id)) throw new ApiError(4030, "You can delete only your own trends");
            posts.remove(p);
            return true;
        });
        s.route("POST /feed/info/visible", r -> {
            User me = r.me();
            JSONObject p = post(r.need("id"));
            if (!p.getString("sender").equals(me.id)) throw new ApiError(4030, "You can change only your own trends");
            p.put("visible", !p.getBooleanValue("visible"));
            return trend(me, p);
        });
        s.route("GET /feed/info/photos", r -> {
            User me = r.me();
            String of = r.p("userId") == null ? me.id : r.p("userId");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject p : posts) {
                if (!p.getString("sender").equals(of) || !canSee(me, p)) continue;
                for (Object file : p.getJSONArray("fileUrl")) {
                    JSONObject o = Accounts.obj("fid", p.getString("id"));
                    o.put("id", p.getString("id"));
                    o.put("fileUrl", String.valueOf(file));
                    o.put("fileType", p.get("fileType"));
                    o.put("createDate", p.get("createDate"));
                    rows.add(o);
                }
            }
            return page(r, rows);
        });
        s.route("POST /feed/info/like", r -> {
            User me = r.me();
            JSONObject p = visible(me, r.need("fid"));
            Set<String> set = likes.computeIfAbsent(p.getString("id"), k -> new LinkedHashSet<>());
            if (!set.remove(me.id)) {
                set.add(me.id);
                notice(me, p.getString("sender"), 2, p, p.getString("id"), null, "", null);
            }
            return trend(me, p);
        });
        s.route("POST /feed/info/comment", r -> {
            User me = r.me();
            JSONObject p = visible(me, r.need("fid"));
            JSONObject c = new JSONObject(true);
            c.put("id", String.valueOf(nextId++));
            c.put("fid", p.getString("id"));
            c.put("sender", me.id);
            c.put("receiver", p.getString("sender"));
            c.put("content", r.need("content"));
            c.put("createDate", System.currentTimeMillis());
            comments.computeIfAbsent(p.getString("id"), k -> new ArrayList<>()).add(0, c);
            notice(me, p.getString("sender"), 0, p, c.getString("id"), null, c.getString("content"), null);
            return comment(c);
        });
        s.route("GET /feed/info/comment", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject c : comments.getOrDefault(visible(r.me(), r.need("fid")).getString("id"), List.of())) rows.add(comment(c));
            return page(r, rows);
        });
        s.route("DELETE /feed/info/comment", r -> {
            User me = r.me();
            JSONObject p = post(r.need("fid"));
            List<JSONObject> list = comments.getOrDefault(p.getString("id"), new ArrayList<>());
            JSONObject c = find(list, r.need("id"));
            if (!me.id.equals(c.getString("sender")) && !me.id.equals(p.getString("sender"))) throw new ApiError(4030, "You cannot delete this comment");
            list.remove(c);
            replies.remove(c.getString("id"));
            return true;
        });
        s.route("GET /feed/info/comment/overheadComment", r -> {
            JSONObject p = visible(r.me(), r.need("fid"));
            JSONObject c = comment(find(comments.getOrDefault(p.getString("id"), List.of()), r.need("cid")));
            if (r.p("rid") != null) {
                for (JSONObject x : replies.getOrDefault(c.getString("id"), List.of())) {
                    if (x.getString("id").equals(r.p("rid"))) c.put("feedReplyModel", reply(x));
                }
                // the pinned reply is shown apart from the others
                if (c.containsKey("feedReplyModel")) ((List<?>) c.getJSONObject("replyList").get("rows")).removeIf(x -> ((JSONObject) x).getString("id").equals(r.p("rid")));
            }
            return c;
        });
        s.route("GET /feed/info/comment/reply", r -> {
            JSONObject p = visible(r.me(), r.need("fid"));
            JSONObject c = find(comments.getOrDefault(p.getString("id"), List.of()), r.need("cid"));
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject x : replies.getOrDefault(c.getString("id"), List.of())) rows.add(reply(x));
            return page(r, rows);
        });
        s.route("POST /feed/info/comment/reply", r -> {
            User me = r.me();
            JSONObject p = visible(me, r.need("fid"));
            JSONObject c = find(comments.getOrDefault(p.getString("id"), List.of()), r.need("cid"));
            JSONObject x = new JSONObject(true);
            x.put("id", String.valueOf(nextId++));
            x.put("cid", c.getString("id"));
            x.put("fid", p.getString("id"));
            x.put("sender", me.id);
            String to = r.p("receiver") == null || r.p("receiver").isEmpty() ? c.getString("sender") : r.p("receiver");
            x.put("receiver", to);
            x.put("replied", r.p("replied"));
            x.put("content", r.need("content"));
            x.put("createDate", System.currentTimeMillis());
            replies.computeIfAbsent(c.getString("id"), k -> new ArrayList<>()).add(x);
            notice(me, to, 1, p, x.getString("id"), c.getString("id"), x.getString("content"), r.p("replied"));
            return reply(x);
        });
        s.route("DELETE /feed/info/comment/reply", r -> {
            User me = r.me();
            JSONObject p = post(r.need("fid"));
            for (JSONObject c : comments.getOrDefault(p.getString("id"), List.of())) {
                List<JSONObject> list = replies.getOrDefault(c.getString("id"), new ArrayList<>());
                for (JSONObject x : list) {
                    if (!x.getString("id").equals(r.p("id"))) continue;
                    if (!me.id.equals(x.getString("sender")) && !me.id.equals(p.getString("sender"))) throw new ApiError(4030, "You cannot delete this reply");
                    list.remove(x);
                    return true;
                }
            }
            throw new ApiError(4031, "The reply does not exist");
        });
        s.route("GET /feed/info/notification", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject n : noticesOf(r.me().id)) {
                JSONObject o = new JSONObject(true);
                o.putAll(n);
                rows.add(o);
                n.put("readFlag", true);
            }
            return page(r, rows);
        });
        s.route("DELETE /feed/info/notification", r -> {
            String id = r.need("id");
            if (!noticesOf(r.me().id).removeIf(n -> n.getString("id").equals(id))) throw new ApiError(4031, "The notice does not exist");
            return true;
        });
        s.route("DELETE /feed/info/notification/list", r -> {
            noticesOf(r.me().id).clear();
            return true;
        });
        s.route("GET /feed/info/notification/unread", r -> {
            int count = 0;
            String avatar = null;
            for (JSONObject n : noticesOf(r.me().id)) {
                if (n.getBooleanValue("readFlag")) continue;
                if (count++ == 0) avatar = n.getString("senderAvatar");
            }
            JSONObject o = Accounts.obj("count", count);
            o.put("unreadNum", count);
            o.put("avatar", avatar);
            o.put("senderAvatar", avatar);
            return o;
        });
    }

    private Object post(Req r) {
        User me = r.me();
        JSONObject b = r.obj();
        JSONObject p = new JSONObject(true);
        p.put("id", String.valueOf(nextId++));
        p.put("sender", me.id);
        p.put("content", b.getString("content") == null ? "" : b.getString("content"));
        JSONArray files = new JSONArray();
        if (b.getJSONArray("fileUrl") != null) for (Object f : b.getJSONArray("fileUrl")) if (f != null) files.add(f.toString().trim());
        p.put("fileUrl", files);
        p.put("fileType", b.getIntValue("fileType"));
        p.put("locationInfo", b.getString("locationInfo"));
        p.put("privacyType", b.getIntValue("privacyType"));
        p.put("userSet", b.getJSONArray("userSet") == null ? new JSONArray() : b.getJSONArray("userSet"));
        p.put("visible", true);
        p.put("createDate", System.currentTimeMillis());
        p.put("updateDate", p.get("createDate"));
        if (p.getString("content").isEmpty() && files.isEmpty()) throw new ApiError(4032, "The trend is empty");
        posts.add(0, p);
        return trend(me, p);
    }

    private boolean canSee(User viewer, JSONObject p) {
        String by = p.getString("sender");
        if (by.equals(viewer.id)) return true;
        if (!p.getBooleanValue("visible") || s.social.blocked(by, viewer.id)) return false;
        boolean friend = s.social.isFriend(by, viewer.id);
        List<String> listed = new ArrayList<>();
        for (Object o : p.getJSONArray("userSet")) listed.add(String.valueOf(o));
        switch (p.getIntValue("privacyType")) {
            case 0:
                return true;
            case 1:
                return friend;
            case 3:
                return listed.contains(viewer.id);
            case 4:
                return friend && !listed.contains(viewer.id);
            default:
                return false;
        }
    }

    private JSONObject post(String id) {
        for (JSONObject p : posts) if (p.getString("id").equals(id)) return p;
        throw new ApiError(4031, "The trend has been deleted");
    }

    private JSONObject visible(User me, String id) {
        JSONObject p = post(id);
        if (!canSee(me, p)) throw new ApiError(4031, "The trend has been deleted");
        return p;
    }

    private static JSONObject find(List<JSONObject> list, String id) {
        for (JSONObject o : list) if (o.getString("id").equals(id)) return o;
        throw new ApiError(4031, "The comment has been deleted");
    }

    private JSONObject trend(User viewer, JSONObject p) {
        User by = s.accounts.users.get(p.getString("sender"));
        JSONObject o = new JSONObject(true);
        o.put("id", p.getString("id"));
        o.put("fid", p.getString("id"));
        o.put("sender", by.id);
        o.put("receiver", "");
        o.put("userName", by.name);
        o.put("avatar", by.avatar);
        o.put("sex", by.sex);
        o.put("uid", by.uid.matches("\\d{1,9}") ? Integer.parseInt(by.uid) : 0);
        for (String f : new String[]{"content", "fileType", "locationInfo", "privacyType", "visible", "createDate", "updateDate"}) o.put(f, p.get(f));
        o.put("fileUrl", String.join(",", p.getJSONArray("fileUrl").toJavaList(String.class)));
        Set<String> liked = likes.getOrDefault(p.getString("id"), Set.of());
        o.put("likeNum", liked.size());
        o.put("likeTag", liked.contains(viewer.id));
        o.put("commentNum", comments.getOrDefault(p.getString("id"), List.of()).stream().mapToInt(c -> 1 + replies.getOrDefault(c.getString("id"), List.of()).size()).sum());
        o.put("readFlag", true);
        return o;
    }

    private JSONObject comment(JSONObject c) {
        User by = s.accounts.users.get(c.getString("sender"));
        JSONObject o = new JSONObject(true);
        o.putAll(c);
        o.put("userName", by.name);
        o.put("avatar", by.avatar);
        o.put("updateDate", c.get("createDate"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject x : replies.getOrDefault(c.getString("id"), List.of())) rows.add(reply(x));
        o.put("replyNum", rows.size());
        o.put("replyList", StubServer.page(rows, 1, 10));
        return o;
    }

    private JSONObject reply(JSONObject x) {
        JSONObject o = new JSONObject(true);
        o.putAll(x);
        User by = s.accounts.users.get(x.getString("sender")), to = s.accounts.users.get(x.getString("receiver"));
        o.put("senderName", by.name);
        o.put("senderAvatar", by.avatar);
        o.put("receiverName", to == null ? "" : to.name);
        o.put("updateDate", x.get("createDate"));
        return o;
    }

    private List<JSONObject> noticesOf(String userId) {
        return notices.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    /** A notice for `to` (not for one's own actions): type 0 comment, 1 reply, 2 like. */
    private void notice(User from, String to, int type, JSONObject p, String typeId, String parentId, String content, String replied) {
        if (from.id.equals(to) || s.accounts.users.get(to) == null) return;
        JSONObject n = new JSONObject(true);
        n.put("id", String.valueOf(nextId++));
        n.put("type", type);
        n.put("typeId", typeId);
        n.put("parentId", parentId);
        n.put("fid", p.getString("id"));
        n.put("content", content);
        n.put("feedContent", p.getString("content"));
        JSONArray files = p.getJSONArray("fileUrl");
        n.put("previewUrl", files.isEmpty() ? "" : files.getString(0));
        n.put("sender", from.id);
        n.put("senderName", from.name);
        n.put("senderAvatar", from.avatar);
        n.put("receiver", to);
        n.put("receiverName", s.accounts.users.get(to).name);
        n.put("replied", replied);
        n.put("readFlag", false);
        n.put("deleted", false);
        n.put("createDate", System.currentTimeMillis());
        n.put("updateDate", n.get("createDate"));
        noticesOf(to).add(0, n);
    }

    /** One page; with pageIndex (the last id shown) it starts after that row. */
    private static JSONObject page(Req r, List<JSONObject> rows) {
        int pageNo = r.intParam("pageNo", 1), size = r.intParam("pageSize", 10);
        String after = r.p("pageIndex");
        if (after != null && !after.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                if (after.equals(rows.get(i).getString("id"))) {
                    JSONObject out = StubServer.page(rows.subList(i + 1, rows.size()), 1, size);
                    out.put("pageNo", pageNo);
                    out.put("total", rows.size());
                    return out;
                }
            }
        }
        return StubServer.page(rows, pageNo, size);
    }
}
