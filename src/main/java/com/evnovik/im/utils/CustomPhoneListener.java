/*
 * Tracks whether a phone call is active and posts a finishVoiceRTC event on the default EventBus
 * when a call goes off-hook.
 */
package com.evnovik.im.utils;

import android.telephony.PhoneStateListener;

import com.evnovik.im.core.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public final class CustomPhoneListener extends PhoneStateListener {
    private boolean isCall;

    public final boolean isCall() {
        return this.isCall;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        switch (state) {
            // TelephonyManager.CALL_STATE_IDLE
            case 0:
                this.isCall = false;
                break;
            // TelephonyManager.CALL_STATE_OFFHOOK
            case 2:
                // The flag limits the event to one post per call until the idle state clears it;
                // other states change nothing.
                if (!isCall) {
                    this.isCall = true;
                    EventBus.getDefault().post(new MessageEvent("videoActivity", "finishVoiceRTC", null));
                }
                break;
        }

    }

    public final void setCall(boolean isCall) {
        this.isCall = isCall;
    }
}
