/*
 * Stand-in for Meizu push's RegisterStatus (com.meizu.cloud.pushsdk.platform.message; a vendor push service): the
 * result of a registration.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {
    private final String pushId;

    public RegisterStatus(String pushId) {
        this.pushId = pushId;
    }

    public String getPushId() {
        return pushId;
    }
}
