package com.evnovik.im.common.ext

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evnovik.im.common.utils.PictureHelper
import java.io.File

/*
 * Image loading in the form Kotlin views call it; PictureHelper does the work.
 */

fun ImageView.loadAvatar(avatarUrl: String?) = PictureHelper.loadImageAvatar(avatarUrl, this)

/** A built-in account's avatar, given as a drawable resource. */
fun ImageView.loadAvatar(resId: Int) = setImageResource(resId)

fun ImageView.loadGroupAvatar(avatarUrl: String?) = PictureHelper.loadImageGroupAvatar(avatarUrl, this)

/**
 * placeholder 0 shows nothing while loading; blur loads the picture at a tiny size, so it shows
 * blurred (as the call screen's background).
 */
fun ImageView.loadUrl(url: String?, placeholder: Int = 0, blur: Boolean = false) {
    var options = RequestOptions()
    if (placeholder != 0) options = options.placeholder(placeholder).error(placeholder)
    if (blur) options = options.override(24, 24)
    Glide.with(this).load(url).apply(options).into(this)
}

fun ImageView.loadUrl(file: File) = Glide.with(this).load(file).into(this)

/** Loads at width x height; an fd (disappearing) picture shows blurred. */
fun ImageView.loadUrl(url: String?, width: Int, height: Int, fd: Boolean = false) =
    PictureHelper.loadImageFromPath(url, this, width, height, {}, { setImageBitmap(it) }, null, fd)

fun ImageView.setGone(gone: Boolean) {
    visibility = if (gone) View.GONE else View.VISIBLE
}
