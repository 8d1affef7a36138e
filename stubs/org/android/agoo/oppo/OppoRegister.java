/*
 * Stand-in for Umeng's OPPO channel registrar (org.android.agoo.oppo; a vendor push service that cannot be
 * reached here). Registering makes a registration id on the device and keeps it for the install; the app has no
 * OPPO receiver to hand it to.
 */
package org.android.agoo.oppo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OppoRegister {

    public static void register(Context context, String appKey, String appSecret) {
        SharedPreferences prefs = context.getSharedPreferences("oppo_push", Context.MODE_PRIVATE);
        if (prefs.getString("register_id", null) == null) {
            prefs.edit().putString("register_id", UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }
}
