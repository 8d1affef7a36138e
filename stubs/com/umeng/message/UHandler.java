/*
 * Stand-in for Umeng's UHandler (com.umeng.message; a vendor push service): handles a delivered message.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public interface UHandler {
    void handleMessage(Context context, UMessage message);
}
