/*
 * Part of the stand-in for the app's backend (see StubServer): an account and what the server keeps
 * of it.
 */
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

final class User {
    final String id;
    String uid, mobile, dialCode, password, name, avatar = "", introduce = "", region = "", inviteCode;
    int sex;
    boolean banned, deleted, authenticated, uidModified, webLogin;
    String deviceToken, realName, idCard;
    final JSONObject privacy = new JSONObject(true), notice = new JSONObject(true);
    JSONObject keys, backup;
    final Deque<JSONObject> oneTimeKeys = new ArrayDeque<>();
    /** Address book uploaded over the IM socket: mobile to the name it has there. */
    final Map<String, String> contacts = new LinkedHashMap<>();

    User(String id) {
        this.id = id;
        for (String f : Accounts.PRIVACY) privacy.put(f, true);
        notice.put("receive", true);
        notice.put("rtcReceive", true);
        notice.put("noticeDetailFlag", true);
    }

    /** The UserInfo the app keeps for the signed-in user. */
    JSONObject info(Token t) {
        JSONObject o = profile();
        o.put("token", t == null ? null : t.token);
        o.put("refreshToken", t == null ? null : t.refresh);
        o.put("isAuthentication", authenticated);
        o.put("isUidModifyFlag", uidModified);
        o.put("inviteCode", inviteCode);
        return o;
    }

    /** Public profile fields, as search results and member lists show them. */
    JSONObject profile() {
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("uid", uid);
        o.put("name", name);
        o.put("avatar", avatar);
        o.put("mobile", mobile);
        o.put("dialCode", dialCode);
        o.put("sex", sex);
        o.put("introduce", introduce);
        o.put("region", region);
        return o;
    }

    boolean flag(String privacyFlag) {
        return privacy.getBooleanValue(privacyFlag);
    }
}
