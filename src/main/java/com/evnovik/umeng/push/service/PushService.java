/*
 * Handles incoming push messages by reading the body extra of the delivered Intent as JSON text
 * and wrapping it in a UMessage; a body that is not valid JSON throws JSONException out of
 * onMessage.
 */
package com.evnovik.umeng.push.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushService extends UmengMessageService {


    @Override
    public void onMessage(Context context, Intent intent) throws JSONException {

        Log.e("PushService","PushService run");
        String message = intent.getStringExtra("body");
        UMessage msg = new UMessage(new JSONObject(message));
    }

    }
