/*
 * Carries the files, message, MeasureModel and resend flag for a media upload; success uploads all
 * files in one call, and the callback treats the second response as the cover.
 */
package com.evnovik.im.helper

import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.utils.FileCopyOverListener

import java.io.File
import java.util.ArrayList

open class UploadVideoFileListener constructor(
    val sendUtils: SendUtils,
    val files: ArrayList<File>,
    val chatMessage: ChatMessage,
    val measureModel: MeasureModel,
    val isReSend: Boolean
) : FileCopyOverListener {

    override fun success() {
        UpDownloadHelper.uploadFile(files, chatMessage, UploadVideoFileCallback(this))
    }
}
