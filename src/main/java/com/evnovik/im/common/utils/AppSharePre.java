package com.evnovik.im.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.evnovik.im.common.context.AppContextWrapper;
import com.evnovik.im.core.model.UserInfo;

/**
 * The signed-in user (as JSON under "app_user_info"), the push token and the web-login flag. No
 * stored user means signed out.
 */
public final class AppSharePre {
    private static final String NAME = "ixdania";
    private static final String USER_INFO = "app_user_info";
    private static final String PUSH_TOKEN = "push_token";
    private static final String WEB_LOGIN = "web_login";
    private static final String PHONE_DATA = "phone_data";

    private AppSharePre() {
    }

    private static SharedPreferences prefs() {
        return AppContextWrapper.Companion.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The signed-in user, or null. */
    public static UserInfo getPersonalInfo() {
        String json = prefs().getString(USER_INFO, "");
        return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, UserInfo.class);
    }

    /** Stores the user as signed in; null signs out. */
    public static void setPersonalInfo(UserInfo userInfo) {
        prefs().edit().putString(USER_INFO, userInfo == null ? "" : JSON.toJSONString(userInfo)).commit();
    }

    /**
     * Stores profile data fetched from the server for the signed-in user. The server's profile
     * carries no credentials, so the stored token and refresh token are kept when it has none.
     */
    public static void setUserInfo(UserInfo userInfo) {
        if (userInfo == null) return;
        UserInfo current = getPersonalInfo();
        if (current != null) {
            if (TextUtils.isEmpty(userInfo.getToken())) userInfo.setToken(current.getToken());
            if (TextUtils.isEmpty(userInfo.getRefreshToken())) userInfo.setRefreshToken(current.getRefreshToken());
        }
        setPersonalInfo(userInfo);
    }

    /** The signed-in user's id, or null. */
    public static String getId() {
        UserInfo info = getPersonalInfo();
        return info == null ? null : info.getId();
    }

    /** The signed-in user's token, or null. */
    public static String getToken() {
        UserInfo info = getPersonalInfo();
        return info == null ? null : info.getToken();
    }

    public static String getPushToken() {
        return prefs().getString(PUSH_TOKEN, null);
    }

    public static void setPushToken(String token) {
        prefs().edit().putString(PUSH_TOKEN, token).apply();
    }

    public static boolean isWebLogin() {
        return prefs().getBoolean(WEB_LOGIN, false);
    }

    public static void setWebLogin(boolean webLogin) {
        prefs().edit().putBoolean(WEB_LOGIN, webLogin).apply();
    }

    /** True only the first time it is asked: the double-tap hint of a multi-party call's member list shows once. */
    public static boolean isFirstUseRTCList() {
        return firstUse("first_use_rtc_list");
    }

    /** True only the first time it is asked: the double-tap hint of a full-screen call member shows once. */
    public static boolean isFirstUseRTCFullScreen() {
        return firstUse("first_use_rtc_full_screen");
    }

    private static boolean firstUse(String key) {
        boolean first = prefs().getBoolean(key, true);
        if (first) prefs().edit().putBoolean(key, false).apply();
        return first;
    }

    /** Stores the snapshot of the phone's contacts that was last uploaded; null clears it. */
    public static void setPhoneData(String data) {
        prefs().edit().putString(PHONE_DATA, data).apply();
    }
}
