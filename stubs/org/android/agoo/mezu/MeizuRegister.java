/*
 * Stand-in for Umeng's Meizu channel registrar (org.android.agoo.mezu; a vendor push service that cannot be
 * reached here). Registering makes a push id on the device, kept for the install, and sends it to the app's
 * MeizuPushReceiver.
 */
package org.android.agoo.mezu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class MeizuRegister {

    public static void register(Context context, String appId, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences("meizu_push", Context.MODE_PRIVATE);
        String pushId = prefs.getString("push_id", null);
        if (pushId == null) {
            String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            SecureRandom random = new SecureRandom();
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 32; i++) {
                id.append(alphabet.charAt(random.nextInt(alphabet.length())));
            }
            pushId = id.toString();
            prefs.edit().putString("push_id", pushId).apply();
        }
        context.sendBroadcast(new Intent(MeizuPushReceiver.ACTION_REGISTER).setPackage(context.getPackageName())
                .putExtra(MeizuPushReceiver.EXTRA_PUSH_ID, pushId));
    }
}
