/*
 * Maps integer codes to UI resources: a microphone icon for an audio type, and a status string for
 * a ConnectState type code.
 */
package com.evnovik.im.common.ext;

import android.content.Context;

import com.evnovik.im.common.R;
import com.evnovik.im.core.model.ConnectState;

public final class IntExtensionKt {
    /**
     * 声音按钮ICON
     */
    public static final int formatAudioIcon(int type) {
        // Any nonzero type selects the blue icon, not only 1.
        return type != 0 ? R.mipmap.mic_icon_blue : R.mipmap.mic_icon;
    }

    public static final String formatConnectState(int state, Context context) {
        // The checks run in order. START_CONNECT and CONNECTING share one text, NO_NETWORK and
        // CONNECT_FAILED share another, and any unmatched code falls through to the chat title.
        if (state == ConnectState.START_CONNECT.getType()) {
            return context.getString(R.string.connection_unit);
        } else if (state == ConnectState.CONNECTING.getType()) {
            return context.getString(R.string.connection_unit);
        } else if (state == ConnectState.NO_NETWORK.getType() || state == ConnectState.CONNECT_FAILED.getType()) {
            return context.getString(R.string.abnormal_connection);
        } else if (state == ConnectState.START_LOADING.getType()) {
            return context.getString(R.string.loading_message);
        } else {
            return context.getString(R.string.chat);
        }
    }
}
