/*
 * Stand-in for Umeng's UmengMessageService (com.umeng.message; a vendor push service). A push reaches the app's
 * service as an Intent whose "body" extra holds the message JSON; starting the service hands it to onMessage.
 */
package com.umeng.message;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;

public abstract class UmengMessageService extends Service {

    public abstract void onMessage(Context context, Intent intent) throws JSONException;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                onMessage(this, intent);
            } catch (JSONException e) {
                Log.e("UmengMessageService", "bad message", e);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
