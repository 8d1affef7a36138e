// Stand-in for OkGo 3's HttpUtils (com.lzy.net:okgo is served by no registry here): only
// runOnUiThread, which the app calls.
package com.lzy.okgo.utils;

import com.lzy.okgo.OkGo;

public class HttpUtils {
    /** Posts the runnable to the Android main thread. */
    public static void runOnUiThread(Runnable runnable) {
        OkGo.getInstance().getDelivery().post(runnable);
    }
}
