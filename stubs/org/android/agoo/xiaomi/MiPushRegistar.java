/*
 * Stand-in for Umeng's Xiaomi channel registrar (org.android.agoo.xiaomi; a vendor push service that cannot be
 * reached here). Registering makes a registration id on the device, kept for the install, and sends the
 * successful register command to the app's Xiaomi PushMessageReceiver.
 */
package org.android.agoo.xiaomi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.security.SecureRandom;
import java.util.Collections;

public class MiPushRegistar {

    public static void register(Context context, String appId, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences("xiaomi_push", Context.MODE_PRIVATE);
        String regId = prefs.getString("reg_id", null);
        if (regId == null) {
            byte[] bytes = new byte[45];
            new SecureRandom().nextBytes(bytes);
            regId = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING);
            prefs.edit().putString("reg_id", regId).apply();
        }
        MiPushCommandMessage result = new MiPushCommandMessage(MiPushClient.COMMAND_REGISTER,
                Collections.singletonList(regId), ErrorCode.SUCCESS);
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_COMMAND).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, result));
    }
}
