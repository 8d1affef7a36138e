/*
 * Stand-in for Umeng's Huawei channel registrar (org.android.agoo.huawei; a vendor push service that cannot be
 * reached here). Registering makes a push token on the device, kept for the install, and sends it to the app's
 * Huawei PushReceiver.
 */
package org.android.agoo.huawei;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.hms.support.api.push.PushReceiver;

import java.security.SecureRandom;

public class HuaWeiRegister {

    public static void register(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("huawei_push", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            StringBuilder digits = new StringBuilder();
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < 32; i++) {
                digits.append(random.nextInt(10));
            }
            token = digits.toString();
            prefs.edit().putString("token", token).apply();
        }
        context.sendBroadcast(new Intent(PushReceiver.ACTION_TOKEN).setPackage(context.getPackageName())
                .putExtra(PushReceiver.EXTRA_TOKEN, token));
    }
}
