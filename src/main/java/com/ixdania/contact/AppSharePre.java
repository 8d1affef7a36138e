/*
 * Stores and reads the device contact snapshot as one JSON string in the private "ixdania"
 * preferences file. The key is the lowercased, trimmed mobile number of the user record saved
 * under app_user_info, so each stored number gets its own snapshot.
 */
package com.ixdania.contact;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.evnovik.im.common.context.AppContextWrapper;
import com.evnovik.im.core.model.UserInfo;

/**
 * Contact snapshot storage, kept in the "ixdania" preferences file under a key taken from the stored
 * user's mobile number.
 */
public class AppSharePre {
    /**
     * Needs a user record stored already, since the key comes from its mobile number; commit
     * writes synchronously and replaces the whole snapshot.
     */
    public static void setPhoneData(String data){
        SharedPreferences.Editor editor = getSharePreferencesInstance().edit();
        editor.putString(getPersonalInfo().getMobile().toLowerCase().trim(),data);
        editor.commit();
    }

    public static String getPhoneData(){
        String s = getSharePreferencesInstance().getString(getPersonalInfo().getMobile().toLowerCase().trim(), "");
        // An empty stored value is reported as null.
        return TextUtils.isEmpty(s) ? null : s;
    }

    public static UserInfo getPersonalInfo() {
        String json = getSharePreferencesInstance().getString("app_user_info", "");
        return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, UserInfo.class);
    }
    private static SharedPreferences getSharePreferencesInstance(){
        return AppContextWrapper.Companion.getApplicationContext().getSharedPreferences("ixdania",Context.MODE_PRIVATE);
    }
}
