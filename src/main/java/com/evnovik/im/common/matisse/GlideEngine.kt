/*
 * Glide loads uri, scales it to a resize-by-resize square with center cropping and puts it into
 * imageView.
 */
package com.evnovik.im.common.matisse

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * Loads the picker's thumbnails with Glide.
 */
class GlideEngine {
    fun loadThumbnail(context: Context, resize: Int, imageView: ImageView, uri: Uri) {
        Glide.with(context).load(uri).override(resize, resize).centerCrop().into(imageView)
    }
}
