/*
 * Returns Glide's RequestManager for a context by handing it to Glide.with; the private
 * constructor blocks instances.
 */
package com.evnovik.im.common.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * The app's entry to Glide.
 */
public final class GlideApp {
    private GlideApp() {
    }

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}
