/*
 * Describes one shared item's path, Uri, size, MIME type, media dimensions, duration, name and
 * text; every field is nullable and defaults to null.
 */
package com.evnovik.im.core.model

import android.net.Uri

/**
 * Width, height, duration, fileName, text and title are var, so they can be filled in after the
 * item is built.
 */
data class ShareItem(
    val realPath: String? = null,
    var width: Int? = null,
    var height: Int? = null,
    val size: Long? = null,
    val mimeType: String? = null,
    var duration: Long? = null,
    var fileName: String? = null,
    val uri: Uri? = null,
    var text:String? = null,
    var title:String? = null,
)
