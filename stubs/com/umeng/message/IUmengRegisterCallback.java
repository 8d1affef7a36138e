/*
 * Stand-in for Umeng's IUmengRegisterCallback (com.umeng.message; a vendor push service).
 */
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String errorCode, String errorDescription);
}
