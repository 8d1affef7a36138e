/*
 * Holds the file, message and resend flag for one upload; success starts the upload with a
 * callback that reads them back.
 */
package com.evnovik.im.helper

import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.utils.FileCopyOverListener

import java.io.File

open class UploadFileListener constructor(
    val sendUtils: SendUtils,
    val file: File,
    val chatMessage: ChatMessage,
    val isReSend: Boolean
) : FileCopyOverListener {

    override fun success() {
        UpDownloadHelper.uploadFile(file, chatMessage, UploadFileCallback(this))
    }
}
