package com.evnovik.im.common.matisse

import android.net.Uri

/**
 * A picked picture or video, already copied into the app's folders (msgPath); a video also has
 * a frame picture (framePath). Sizes in pixels, duration in milliseconds, size in bytes.
 */
class Item(
    val contentUri: Uri,
    val mimeType: String,
    val msgPath: String,
    val framePath: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val duration: Long = 0,
    val size: Long = 0
) {
    val isImage: Boolean get() = mimeType.startsWith("image/")

    val isVideo: Boolean get() = mimeType.startsWith("video/")

    val isGif: Boolean get() = mimeType == MimeType.GIF.mimeType
}
