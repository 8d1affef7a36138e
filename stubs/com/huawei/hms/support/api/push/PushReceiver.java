/*
 * Stand-in for Huawei HMS's PushReceiver (com.huawei.hms.support.api.push; a vendor push service that cannot be
 * reached here). The app's subclass is registered in the manifest for the three actions below; tokens, messages
 * and notification events reach it as broadcasts. HuaWeiRegister sends the token; a test or the start command
 * sends messages and events with deliverMessage / deliverEvent.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_EVENT = "com.huawei.intent.action.PUSH_EVENT";
    public static final String EXTRA_TOKEN = "device_token";
    public static final String EXTRA_MESSAGE = "msg_data";
    public static final String EXTRA_EVENT = "event_type";

    public enum Event { NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN }

    public void onToken(Context context, String token) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_TOKEN.equals(action)) {
            onToken(context, intent.getStringExtra(EXTRA_TOKEN));
        } else if (ACTION_MESSAGE.equals(action)) {
            onPushMsg(context, intent.getByteArrayExtra(EXTRA_MESSAGE), intent.getExtras());
        } else if (ACTION_EVENT.equals(action)) {
            String event = intent.getStringExtra(EXTRA_EVENT);
            onEvent(context, event == null ? null : Event.valueOf(event), intent.getExtras());
        }
    }

    /** Sends a pass-through message to the app's receiver. */
    public static void deliverMessage(Context context, byte[] message) {
        context.sendBroadcast(new Intent(ACTION_MESSAGE).setPackage(context.getPackageName())
                .putExtra(EXTRA_MESSAGE, message));
    }

    /** Sends a notification event to the app's receiver, with the extras ("pushMsg", "pushNotifyId") it carries. */
    public static void deliverEvent(Context context, Event event, Bundle extras) {
        Intent intent = new Intent(ACTION_EVENT).setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.sendBroadcast(intent.putExtra(EXTRA_EVENT, event.name()));
    }
}
