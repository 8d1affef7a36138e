/*
 * Stand-in for Xiaomi's MiPushMessage (com.xiaomi.mipush.sdk; a vendor push service): a pushed message.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {
    private final String content;
    private final String description;
    private final HashMap<String, String> extra;

    public MiPushMessage(String content, String description, Map<String, String> extra) {
        this.content = content;
        this.description = description;
        this.extra = extra == null ? new HashMap<>() : new HashMap<>(extra);
    }

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
