package com.evnovik.im.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.whispersystems.libsignal.util.KeyHelper;
import org.whispersystems.libsignal.util.Medium;

import java.security.SecureRandom;

/**
 * The Signal counters and ids of this device: the registration id of each account, the next
 * one-time and signed pre-key ids, and the active signed pre-key. A fresh device starts its key
 * ids at a random point.
 */
public final class TextSecurePreferences {
    private static final String NAME = "signal_preferences";
    private static final String LOCAL_REGISTRATION_ID = "pref_local_registration_id";
    private static final String NEXT_PRE_KEY_ID = "pref_next_pre_key_id";
    private static final String NEXT_SIGNED_PRE_KEY_ID = "pref_next_signed_pre_key_id";
    private static final String ACTIVE_SIGNED_PRE_KEY_ID = "pref_active_signed_pre_key_id";

    private TextSecurePreferences() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The registration id of account me, made and kept on first use. */
    public static int getLocalRegistrationId(Context context, long me) {
        int id = prefs(context).getInt(LOCAL_REGISTRATION_ID + "_" + me, 0);
        if (id == 0) {
            id = KeyHelper.generateRegistrationId(false);
            setLocalRegistrationId(context, id, me);
        }
        return id;
    }

    public static void setLocalRegistrationId(Context context, int registrationId, long me) {
        prefs(context).edit().putInt(LOCAL_REGISTRATION_ID + "_" + me, registrationId).apply();
    }

    /** Forgets the registration ids of every account. */
    public static void removeLocalRegistrationId(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : prefs(context).getAll().keySet()) {
            if (key.startsWith(LOCAL_REGISTRATION_ID)) editor.remove(key);
        }
        editor.apply();
    }

    public static int getNextPreKeyId(Context context) {
        return prefs(context).getInt(NEXT_PRE_KEY_ID, new SecureRandom().nextInt(Medium.MAX_VALUE));
    }

    public static void setNextPreKeyId(Context context, int id) {
        prefs(context).edit().putInt(NEXT_PRE_KEY_ID, id).apply();
    }

    public static int getNextSignedPreKeyId(Context context) {
        return prefs(context).getInt(NEXT_SIGNED_PRE_KEY_ID, new SecureRandom().nextInt(Medium.MAX_VALUE));
    }

    public static void setNextSignedPreKeyId(Context context, int id) {
        prefs(context).edit().putInt(NEXT_SIGNED_PRE_KEY_ID, id).apply();
    }

    /** -1 when there is none. */
    public static int getActiveSignedPreKeyId(Context context) {
        return prefs(context).getInt(ACTIVE_SIGNED_PRE_KEY_ID, -1);
    }

    public static void setActiveSignedPreKeyId(Context context, int id) {
        prefs(context).edit().putInt(ACTIVE_SIGNED_PRE_KEY_ID, id).apply();
    }
}
