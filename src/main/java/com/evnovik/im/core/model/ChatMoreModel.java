/*
 * Pairs an int resource id with content text that may not be null; the constructor and the setter
 * both reject null through Kotlin's checkParameterIsNotNull, which throws.
 */
package com.evnovik.im.core.model;

import kotlin.jvm.internal.Intrinsics;

public final class ChatMoreModel {
    private String content;
    private int resId;

    public ChatMoreModel(int resId, String content) {
        // The check runs before any field is set, so a rejected call leaves no partly built
        // object.
        Intrinsics.checkParameterIsNotNull(content, "content");
        this.resId = resId;
        this.content = content;
    }

    public final String getContent() {
        return this.content;
    }

    public final int getResId() {
        return this.resId;
    }

    public final void setContent(String content) {
        Intrinsics.checkParameterIsNotNull(content, "<set-?>");
        this.content = content;
    }

    public final void setResId(int resId) {
        this.resId = resId;
    }
}
