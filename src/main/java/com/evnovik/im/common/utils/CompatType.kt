package com.evnovik.im.common.utils

/**
 * The kind of a file copied into the app's folders; it picks the folder and the name prefix.
 */
enum class CompatType {
    Image, Video, Audio, Document, File
}
