/*
 * Maps a favorite record's message type to an adapter view-type number; any type not listed here
 * falls back to 0.
 */
package com.rendara.aillo.core.utils

import com.rendara.aillo.core.database.FavoriteRecord
import com.rendara.aillo.core.model.MessageType

object ViewTypeUtils {

    // View types: 0 text, 1 image, 2 video, 3 location, 4 file, 5 audio
    fun getFavoriteViewType(record: FavoriteRecord): Int {
        return when (record.type) {
            MessageType.TEXT.type -> {
                0
            }
            MessageType.IMAGE.type -> {
                1
            }
            MessageType.VIDEO.type -> {
                2
            }
            MessageType.LOCATION.type -> {
                3
            }
            MessageType.FILE.type -> {
                4
            }
            MessageType.AUDIO.type -> {
                5
            }
            // A withdrawn record carries no media type of its own, so the view type is worked out
            // from its file name. No name gives 0. Otherwise the image, video and audio checks run
            // in that order, and anything else counts as a file (4).
            MessageType.WITHDRAW.type -> {
                if ((record.fileName == null) || record.fileName.isEmpty()) {
                    0
                } else if (MediaFileUtil.isImageFileType(record.fileName)) {
                    // An image with empty or null locationInfo gets 1. An image with non-empty
                    // locationInfo gets 3, e.g. a picture name plus a stored location yields 3.
                    val showTip = if (record.locationInfo == null || record.locationInfo.isEmpty()) {
                        1
                    } else {
                        0
                    }
                    if (showTip == 1) {
                        1
                    } else {
                        3
                    }
                } else {
                    if (MediaFileUtil.isVideoFileType(record.fileName)) {
                        2
                    } else {
                        if (MediaFileUtil.isAudioFileType(record.fileName)) {
                            5
                        } else {
                            4
                        }
                    }
                }
            }
            else -> {
                0
            }
        }
    }
}
