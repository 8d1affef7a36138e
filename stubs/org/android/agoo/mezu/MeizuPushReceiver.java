/*
 * Stand-in for Umeng's Meizu channel receiver (org.android.agoo.mezu; a vendor push service that cannot be
 * reached here). The app's subclass is registered in the manifest for the two actions below; the registration
 * MeizuRegister makes and messages reach it as broadcasts. A test or the start command sends a message with
 * deliver.
 */
package org.android.agoo.mezu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MessageV3;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;

public class MeizuPushReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTER = "com.meizu.flyme.push.intent.REGISTER.FEEDBACK";
    public static final String ACTION_MESSAGE = "com.meizu.flyme.push.intent.MESSAGE";
    public static final String EXTRA_PUSH_ID = "push_id";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_MESSAGE_V3 = "message_v3";

    public void onMessage(Context context, String message) {
    }

    public void onRegister(Context context, String pushId) {
    }

    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REGISTER.equals(intent.getAction())) {
            String pushId = intent.getStringExtra(EXTRA_PUSH_ID);
            onRegister(context, pushId);
            onRegisterStatus(context, new RegisterStatus(pushId));
        } else if (ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent.getStringExtra(EXTRA_MESSAGE));
        }
    }

    /** Sends a pass-through message to the app's receiver. */
    public static void deliver(Context context, String title, String content) {
        context.sendBroadcast(new Intent(ACTION_MESSAGE).setPackage(context.getPackageName())
                .putExtra(EXTRA_MESSAGE, content).putExtra(EXTRA_MESSAGE_V3, new MessageV3(title, content)));
    }
}
