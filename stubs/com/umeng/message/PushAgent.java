/*
 * Stand-in for Umeng's PushAgent (com.umeng.message; a vendor push service that cannot be reached here).
 * Registering hands out a device token made on the device and kept for the install. A test or the start command
 * delivers a push with deliver(json), which hands the message to the handler the app set.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public class PushAgent {
    private static PushAgent instance;

    private final Context context;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private volatile UHandler messageHandler;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void register(IUmengRegisterCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
        String token = prefs.getString("device_token", null);
        if (token == null) {
            byte[] bytes = new byte[22];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            token = hex.toString();
            prefs.edit().putString("device_token", token).apply();
        }
        String deviceToken = token;
        mainThread.post(() -> callback.onSuccess(deviceToken));
    }

    public void setMessageHandler(UHandler handler) {
        messageHandler = handler;
    }

    /** Delivers a push message (UMessage's JSON form) to the app's handler on the main thread. */
    public void deliver(String messageJson) throws JSONException {
        UMessage message = new UMessage(new JSONObject(messageJson));
        UHandler handler = messageHandler;
        if (handler != null) {
            mainThread.post(() -> handler.handleMessage(context, message));
        }
    }
}
