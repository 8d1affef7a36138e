/*
 * A clickable text span that opens its URL in whatever activity handles ACTION_VIEW, and paints
 * the text white or black. The static isLongClick flag, set through Companion, blocks the clicks
 * of every instance while it is true, so whoever sets it must clear it again.
 */
package com.evnovik.im.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evnovik.im.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * 拦截url跳转
 */
public final class CustomUrlSpan extends ClickableSpan {

    /**
     * Read by updateDrawState: true paints the text white, false paints it black.
     */
    private final boolean isWhite;
    private final Context context;
    private final String url;

    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    private static boolean isLongClick = false;

    public final boolean isWhite() {
        return this.isWhite;
    }

    @Override
    public void onClick(View widget) {
        Intrinsics.checkParameterIsNotNull(widget, "widget");
        if (isLongClick) {
            return;
        }
        String url = this.url;
        Uri uri = Uri.parse(url != null && !StringsKt.startsWith(url, "http", false) ? "http://" + url : url);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        // Starting only when an activity resolves avoids ActivityNotFoundException when nothing
        // can handle the URI.
        if (intent.resolveActivity(this.context.getPackageManager()) != null) {
            this.context.startActivity(intent);
        }

    }

    @Override
    public void updateDrawState(TextPaint ds) {
        Intrinsics.checkParameterIsNotNull(ds, "ds");
        // super applies the link colour and the underline; only the colour is overridden
        // afterwards.
        super.updateDrawState(ds);
        if (this.isWhite) {
            ds.setColor(ContextCompat.getColor(this.context, R.color.white));
        } else {
            ds.setColor(ContextCompat.getColor(this.context, R.color.black));
        }

    }

    public CustomUrlSpan(Context context, String url, boolean isWhite) {
        super();
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(url, "url");
        this.context = context;
        this.url = url;
        this.isWhite = isWhite;
    }

    public CustomUrlSpan(Context context, String url, boolean isWhite, int mask, DefaultConstructorMarker marker) {
        // Bit 4 of mask sets isWhite to true whatever value was passed.
        this(context, url, (mask & 4) != 0 ? true : isWhite);
    }

    public static final class Companion {
        public final boolean isLongClick() {
            return CustomUrlSpan.isLongClick;
        }

        public final void setLongClick(boolean longClick) {
            CustomUrlSpan.isLongClick = longClick;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
