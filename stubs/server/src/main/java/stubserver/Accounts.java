/*
 * Part of the stand-in for the app's backend (see StubServer): accounts and sign-in (SMS codes,
 * passwords, tokens, kick-out on a login elsewhere), the profile and its settings (privacy, notices,
 * backups), the web-login QR flow, feedback, version check, the official account's notices and the
 * Signal key directory (identity, signed and one-time prekeys).
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Accounts {
    /** PrivacyRecord flags; PUT privacy-setting names one by its type, 1 to 7 in this order. */
    static final String[] PRIVACY = {"requireMeFlag", "requestFlag", "mobileFlag", "idFlag", "groupFlag", "qrCodeFlag", "cardFlag"};
    /** Notice settings; PUT notice names one by its type, 1 to 3 in this order. */
    static final String[] NOTICE = {"receive", "rtcReceive", "noticeDetailFlag"};
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long SMS_LIFETIME = 10 * 60_000L;

    private final StubServer s;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();
    private final Map<String, JSONObject> webLogins = new HashMap<>();
    final List<JSONObject> feedback = new ArrayList<>();
    final List<JSONObject> serviceNumbers = new ArrayList<>();
    final JSONObject version = new JSONObject(true), contactUs = new JSONObject(true);
    private long nextUser = 10001;

    Accounts(StubServer s) {
        this.s = s;
        version.put("code", 29);
        version.put("versionNo", "1.5.1");
        version.put("online", 0);
        version.put("updateMsg", "");
        version.put("versionUrl", null);
        version.put("fileName", null);
        contactUs.put("phone", "+1 555 0100");
        contactUs.put("email", "support@example.com");
        contactUs.put("qqNumber", "");
        contactUs.put("address", "");
    }

    static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    void routes(StubServer s) {
        s.route("POST /user_netty/getSmsCode", this::smsCode);
        s.route("POST /user_netty/register-v1217", this::register);
        s.route("POST /user_netty/register", this::register);
        s.route("POST /user_netty/login", this::login);
        s.route("POST /login/user/login", this::smsLogin);
        s.route("PUT /user_netty/forget", this::resetPassword);
        s.route("POST /user_netty/refreshToken", this::refresh);
        s.route("GET /user_netty/getUserInfo", r -> r.me().info(tokens.get(r.header("Authorization"))));
        s.route("PUT /user_netty/rebind", this::rebind);
        s.route("DELETE /user_netty/logout", this::logout);
        s.route("DELETE /user_netty/unsubscribe", this::unsubscribe);
        s.route("POST /user_netty/saveDeviceToken", r -> {
            r.me().deviceToken = r.p("deviceToken");
            return null;
        });
        s.route("GET /user_netty/invite-code/hf", r -> obj("hiddenFlag", true));
        s.route("GET /user_netty/invite-code", r -> obj("inviteCode", r.me().inviteCode));
        s.route("POST /login/authentication/real-name", this::realName);
        s.route("* /user_netty/qrScanSucceed", r -> webLogin(r, "scanned"));
        s.route("* /user_netty/appScanQrLoginAgree", r -> webLogin(r, "agreed"));
        s.route("* /user_netty/appScanQrLoginReject", r -> webLogin(r, "rejected"));
        s.route("* /single_netty/checkWebLoginStatus", r -> obj("status", r.me().webLogin ? 1 : 0));
        s.route("* /single_netty/webLoginExit", r -> {
            r.me().webLogin = false;
            return null;
        });
        s.route("PUT /user_netty/updateInfo", this::updateInfo);
        s.route("PUT /user_netty/uid", this::updateUid);
        s.route("GET /user_netty/privacy-setting", r -> privacy(r.me()));
        s.route("PUT /user_netty/privacy-setting", r -> {
            User me = r.me();
            me.privacy.put(PRIVACY[typeIndex(r, PRIVACY.length)], Boolean.parseBoolean(r.need("switchFlag")));
            return privacy(me);
        });
        s.route("GET /user_netty/notice", r -> r.me().notice);
        s.route("PUT /user_netty/notice", r -> {
            r.me().notice.put(NOTICE[typeIndex(r, NOTICE.length)], Boolean.parseBoolean(r.need("toggle")));
            return r.me().notice;
        });
        s.route("POST /user_netty/notice", r -> {
            for (String f : NOTICE) if (r.p(f) != null) r.me().notice.put(f, Boolean.parseBoolean(r.p(f)));
            return r.me().notice;
        });
        s.route("GET /user_netty/chat-backup", r -> r.me().backup != null ? r.me().backup : new JSONObject());
        s.route("POST /user_netty/chat-backup", r -> {
            JSONObject b = obj("fileId", r.need("fileId"));
            b.put("size", r.p("size"));
            b.put("recordDate", System.currentTimeMillis());
            r.me().backup = b;
            return b;
        });
        s.route("POST /user_netty/feedback", r -> {
            JSONObject f = obj("userId", r.me().id);
            f.put("content", r.need("content"));
            feedback.add(f);
            return null;
        });
        s.route("GET /user_netty/contactUs", r -> contactUs);
        s.route("GET /user_netty/newVersion", r -> version);
        s.route("GET /single/service-number", this::serviceNumbers);
        s.route("GET /single/service-number/*", r -> {
            r.me();
            String id = r.path.substring(r.path.lastIndexOf('/') + 1);
            for (JSONObject n : serviceNumbers) if (n.getString("id").equals(id)) return n;
            throw new ApiError(404, "notice not found");
        });
        s.route("POST /user_netty/saveUserPublicKey", this::saveKeys);
        s.route("GET /user_netty/getOneTimeKeyCount", r -> obj("oneTimeKeyCount", r.me().oneTimeKeys.size()));
        s.route("POST /user_netty/incrementOneTimeKey", r -> {
            JSONArray list = r.json instanceof JSONArray ? (JSONArray) r.json : r.obj().getJSONArray("oneTimeKey");
            User me = r.me();
            if (list != null) for (int i = 0; i < list.size(); i++) me.oneTimeKeys.add(list.getJSONObject(i));
            return obj("oneTimeKeyCount", me.oneTimeKeys.size());
        });
        s.route("GET /single_netty/beforeEndToEndChat", r -> keysOf(r.me(), user(r.need("oppositeId"))));
        s.route("POST /group_netty/getGroupUserKeys", r -> {
            User me = r.me();
            JSONArray out = new JSONArray();
            JSONArray ids = r.obj().getJSONArray("oppositeId");
            if (ids != null) for (Object id : ids) {
                User u = users.get(String.valueOf(id));
                if (u != null) out.add(keysOf(me, u));
            }
            return out;
        });
        s.route("GET /single_netty/encryptedEnabled", r -> {
            r.me();
            return true;
        });
    }

    // ---- sign-in -------------------------------------------------------------------------------

    User auth(String token) {
        Token t = token == null ? null : tokens.get(token);
        if (t == null) throw new ApiError(401, "Your login has expired, please log in again");
        if (t.kicked) throw new ApiError(-10000, "Your account has been logged in on another device");
        User u = users.get(t.userId);
        if (u == null || u.deleted) throw new ApiError(401, "Your login has expired, please log in again");
        if (u.banned) throw new ApiError(-10005, "This account has been banned");
        return u;
    }

    User byToken(String token) {
        try {
            return auth(token);
        } catch (ApiError e) {
            return null;
        }
    }

    User user(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null || u.deleted) throw new ApiError(4001, "The user does not exist");
        return u;
    }

    User byMobile(String mobile) {
        for (User u : users.values()) if (!u.deleted && mobile != null && mobile.equals(u.mobile)) return u;
        return null;
    }

    private Object smsCode(Req r) {
        String mobile = r.need("mobile");
        int type = r.intParam("type", 1);
        User u = byMobile(mobile);
        if (type == 2 && u == null) throw new ApiError(4001, "The account does not exist");
        if (type == 3 && u != null) throw new ApiError(4006, "This mobile number is already registered");
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        smsCodes.put(mobile, new String[]{code, String.valueOf(System.currentTimeMillis())});
        // The code reaches the user only through this log line, with the dial code and type;
        // nothing is sent to the phone.
        s.log("SMS code for " + r.p("dialCode") + " " + mobile + " (type " + type + "): " + code);
        return null;
    }

    String lastSmsCode(String mobile) {
        String[] c = smsCodes.get(mobile);
        return c == null ? null : c[0];
    }

    private void checkCode(String mobile, String code) {
        String[] c = smsCodes.get(mobile);
        if (c == null || !c[0].equals(code) || System.currentTimeMillis() - Long.parseLong(c[1]) > SMS_LIFETIME) {
            throw new ApiError(4005, "The verification code is wrong or has expired");
        }
        smsCodes.remove(mobile);
    }

    private User newUser(String mobile, String dialCode, String password) {
        User u = new User(String.valueOf(nextUser++));
        u.uid = String.valueOf(10_000_000L + Long.parseLong(u.id));
        u.mobile = mobile;
        u.dialCode = dialCode;
        u.password = password;
        u.name = mobile.length() > 4 ? "User" + mobile.substring(mobile.length() - 4) : "User" + mobile;
        u.inviteCode = Integer.toString(Integer.parseInt(u.id) * 7919, 36).toUpperCase();
        users.put(u.id, u);
        return u;
    }

    private Object register(Req r) {
        String mobile = r.need("mobile");
        if (byMobile(mobile) != null) throw new ApiError(4006, "This mobile number is already registered");
        String invite = r.p("inviteCode");
        User inviter = null;
        if (invite != null && !invite.isEmpty()) {
            for (User u : users.values()) if (invite.equalsIgnoreCase(u.inviteCode)) inviter = u;
            if (inviter == null) throw new ApiError(4007, "The invite code is invalid");
        }
        String password = Aes.decrypt(r.need("password"));
        checkCode(mobile, r.need("smsCode"));
        User u = newUser(mobile, r.p("dialCode"), password);
        if (inviter != null) s.social.befriend(inviter, u);
        return u.info(null);
    }

    private Object login(Req r) {
        User u = byMobile(r.need("mobile"));
        if (u == null) throw new ApiError(4001, "The account does not exist");
        if (!u.password.equals(Aes.decrypt(r.need("password")))) throw new ApiError(4002, "Wrong password");
        return signIn(u, r.deviceId());
    }

    private Object smsLogin(Req r) {
        String mobile = r.need("mobile");
        checkCode(mobile, r.need("smsCode"));
        User u = byMobile(mobile);
        if (u == null) u = newUser(mobile, r.p("dialCode"), r.p("password") == null ? random() : Aes.decrypt(r.p("password")));
        return signIn(u, r.deviceId());
    }

    /** A new token; the user's tokens on other devices are kicked out, one on this device ends. */
    JSONObject signIn(User u, String deviceId) {
        if (u.banned) throw new ApiError(-10005, "This account has been banned");
        for (Iterator<Token> it = tokens.values().iterator(); it.hasNext(); ) {
            Token t = it.next();
            if (!t.userId.equals(u.id) || t.kicked) continue;
            if (t.deviceId.equals(deviceId)) {
                it.remove();
            } else {
                t.kicked = true;
                s.chat.kick(t.token);
            }
        }
        Token t = new Token(u.id, deviceId);
        tokens.put(t.token, t);
        return u.info(t);
    }

    private Object resetPassword(Req r) {
        String mobile = r.need("mobile");
        User u = byMobile(mobile);
        if (u == null) throw new ApiError(4001, "The account does not exist");
        String password = Aes.decrypt(r.need("password"));
        checkCode(mobile, r.need("smsCode"));
        u.password = password;
        return null;
    }

    private Object refresh(Req r) {
        String refresh = r.need("refreshToken");
        for (Token t : new ArrayList<>(tokens.values())) {
            if (!t.kicked && !t.refreshed && t.refresh.equals(refresh)) {
                // The refresh token is spent; the old token still answers the requests sent before the refresh.
                t.refreshed = true;
                Token n = new Token(t.userId, t.deviceId);
                tokens.put(n.token, n);
                return users.get(t.userId).info(n);
            }
        }
        throw new ApiError(401, "Your login has expired, please log in again");
    }

    private Object rebind(Req r) {
        User me = r.me();
        String mobile = r.need("mobile");
        if (byMobile(mobile) != null) throw new ApiError(4006, "This mobile number is already registered");
        checkCode(mobile, r.need("smsCode"));
        me.mobile = mobile;
        if (r.p("dialCode") != null) me.dialCode = r.p("dialCode");
        return null;
    }

    private Object logout(Req r) {
        r.me();
        String token = r.header("Authorization");
        tokens.remove(token);
        s.chat.disconnect(token);
        return null;
    }

    private Object unsubscribe(Req r) {
        User me = r.me();
        me.deleted = true;
        tokens.values().removeIf(t -> t.userId.equals(me.id));
        s.chat.disconnect(r.header("Authorization"));
        return null;
    }

    private Object realName(Req r) {
        User me = r.me();
        checkCode(r.need("mobile"), r.need("smsCode"));
        me.realName = r.need("realName");
        me.idCard = r.need("idCard");
        me.authenticated = true;
        return null;
    }

    // ---- profile and settings ------------------------------------------------------------------

    private Object updateInfo(Req r) {
        User me = r.me();
        JSONObject b = r.obj();
        if (b.containsKey("name")) me.name = b.getString("name");
        if (b.containsKey("introduce")) me.introduce = b.getString("introduce");
        if (b.containsKey("region")) me.region = b.getString("region");
        if (b.containsKey("sex")) me.sex = b.getIntValue("sex");
        if (b.containsKey("avatar")) me.avatar = b.getString("avatar");
        return me.info(tokens.get(r.header("Authorization")));
    }

    private Object updateUid(Req r) {
        User me = r.me();
        String uid = r.need("uid");
        if (me.uidModified) throw new ApiError(4008, "The ID can be changed only once");
        if (!uid.matches("[A-Za-z0-9_]{6,20}")) throw new ApiError(4008, "The ID must have 6 to 20 letters or digits");
        for (User u : users.values()) if (u != me && uid.equalsIgnoreCase(u.uid)) throw new ApiError(4008, "This ID is already taken");
        me.uid = uid;
        me.uidModified = true;
        return null;
    }

    private static JSONObject privacy(User u) {
        JSONObject o = new JSONObject(true);
        o.put("userId", u.id);
        o.putAll(u.privacy);
        return o;
    }

    private static int typeIndex(Req r, int count) {
        int type = r.intParam("type", 0);
        if (type < 1 || type > count) throw new ApiError(400, "unknown type " + r.p("type"));
        return type - 1;
    }

    private Object webLogin(Req r, String state) {
        User me = r.me();
        JSONObject w = webLogins.get(r.need("content"));
        if (w == null) throw new ApiError(-10008, "The QR code is invalid");
        if (w.getString("userId") != null && !me.id.equals(w.getString("userId"))) throw new ApiError(-10008, "The QR code is invalid");
        w.put("userId", me.id);
        w.put("state", state);
        if (state.equals("agreed")) me.webLogin = true;
        return null;
    }

    String newWebLoginKey() {
        String key = random();
        webLogins.put(key, obj("state", "waiting"));
        return key;
    }

    String webLoginState(String key) {
        JSONObject w = webLogins.get(key);
        return w == null ? null : w.getString("state");
    }

    private Object serviceNumbers(Req r) {
        r.me();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject n : serviceNumbers) {
            JSONObject o = new JSONObject(true);
            for (String f : new String[]{"id", "title", "cover", "publishDate"}) o.put(f, n.get(f));
            list.add(0, o);
        }
        return StubServer.page(list, r.intParam("pageNo", 1), r.intParam("pageSize", 10));
    }

    // ---- Signal keys ---------------------------------------------------------------------------

    private Object saveKeys(Req r) {
        User me = r.me();
        JSONObject b = r.obj();
        JSONObject k = new JSONObject(true);
        for (String f : new String[]{"identityKey", "signedKey", "signedKeyId", "signedKeySignature"}) k.put(f, b.get(f));
        me.keys = k;
        me.oneTimeKeys.clear();
        JSONArray list = b.getJSONArray("oneTimeKey");
        if (list != null) for (int i = 0; i < list.size(); i++) me.oneTimeKeys.add(list.getJSONObject(i));
        return null;
    }

    /** The keys for a session with u; each call hands out (and uses up) one of u's one-time keys. */
    JSONObject keysOf(User me, User u) {
        JSONObject o = new JSONObject(true);
        o.put("userId", u.id);
        o.put("enctryptRoomId", s.social.cryptoRoom(me.id, u.id));
        if (u.keys != null) {
            o.put("identityKey", u.keys.get("identityKey"));
            o.put("signedKey", u.keys.get("signedKey"));
            o.put("signedKeyId", u.keys.get("signedKeyId"));
            o.put("signedKeySign", u.keys.get("signedKeySignature"));
            o.put("oneTimeKey", u.oneTimeKeys.poll());
        }
        return o;
    }

    static JSONObject obj(String key, Object value) {
        JSONObject o = new JSONObject(true);
        o.put(key, value);
        return o;
    }
}
