/*
 * Each entry carries its MIME string, and isImage tests its prefix. The companion builds EnumSets
 * of all nine entries, the four image ones, or the five video ones, for the picker's choose.
 */
package com.evnovik.im.common.matisse

import java.util.EnumSet

/**
 * The media types the picker offers.
 */
enum class MimeType(val mimeType: String) {
    JPEG("image/jpeg"), PNG("image/png"), GIF("image/gif"), WEBP("image/webp"),
    MPEG("video/mpeg"), MP4("video/mp4"), QUICKTIME("video/quicktime"), THREEGPP("video/3gpp"), WEBM("video/webm");

    val isImage: Boolean get() = mimeType.startsWith("image/")

    companion object {
        fun ofAll(): Set<MimeType> = EnumSet.allOf(MimeType::class.java)

        fun ofImage(): Set<MimeType> = EnumSet.of(JPEG, PNG, GIF, WEBP)

        fun ofVideo(): Set<MimeType> = EnumSet.of(MPEG, MP4, QUICKTIME, THREEGPP, WEBM)
    }
}
