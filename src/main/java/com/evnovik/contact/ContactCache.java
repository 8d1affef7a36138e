/*
 * Persists the contact list as one JSON string in the app's private preferences. The key comes
 * from the signed-in user's mobile number, and that user is read from the same preferences under
 * "app_user_info". Saving and loading both look up that user first, so with no stored user nothing
 * is written and nothing is returned.
 */
package com.evnovik.contact;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.evnovik.im.common.context.AppContextWrapper;
import com.evnovik.im.core.model.UserInfo;

/**
 * Stores contact JSON in the "ixdania" preferences. The key is the stored user's mobile, lowercased
 * and trimmed, so each account keeps its own list.
 */
public class ContactCache {




    /**
     * commit writes synchronously, so the caller blocks until the value is stored. When no user is
     * stored, the method returns without writing anything.
     */
    public static void saveContactsJson(String json){
        SharedPreferences.Editor localEditor = getPreferences().edit();
        UserInfo user = getUserInfo();
        if(user==null){
            return;
        }
        localEditor.putString(user.getMobile().toLowerCase().trim(),json);
        localEditor.commit();
    }

    /**
     * An empty stored string is reported as null, so callers get the same value for missing and
     * empty data.
     */
    public static String loadContactsJson(){
        SharedPreferences localSharedPreferences = getPreferences();
        if(getUserInfo()!=null){
            String result =  localSharedPreferences.getString(getUserInfo().getMobile().toLowerCase().trim(), "");
            if(TextUtils.isEmpty(result)){
                return null;
            }
            return result;
        }
        return null;
    }

    private static SharedPreferences getPreferences() {
        return AppContextWrapper.Companion.getApplicationContext().getSharedPreferences("ixdania", Context.MODE_PRIVATE);
    }

    public static UserInfo getUserInfo(){
        String userInfo = getPreferences().getString("app_user_info","");
        UserInfo user;
        if(TextUtils.isEmpty(userInfo)){
            user = null;
        }else{
            user= JSON.parseObject(userInfo,UserInfo.class);
        }
        return user;
    }
}
