/*
 * Stand-in for Tencent X5's QbSdk (com.tencent.smtt.sdk; a native browser engine that cannot run on the JVM).
 * The app's web pages use android.webkit.WebView, so the engine settings are only kept.
 */
package com.tencent.smtt.sdk;

import java.util.HashMap;
import java.util.Map;

public class QbSdk {
    private static final Map<String, Object> settings = new HashMap<>();

    public static synchronized void initTbsSettings(Map<String, Object> map) {
        settings.putAll(map);
    }
}
