package com.evnovik.im.core.model;

/**
 * The privacy switches (type is the number sent to the privacy-setting endpoint).
 */
public enum PrivacyStatus {
    requireMe(1), request(2), mobile(3), id(4), group(5), qrCode(6), card(7);

    public final int type;

    PrivacyStatus(int type) {
        this.type = type;
    }
}
