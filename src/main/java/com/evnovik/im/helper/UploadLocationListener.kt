/*
 * Carries the image file, message, ChatPlace and resend flag for a location upload; success starts
 * the upload, and UploadLocationCallback fills in the ChatPlace from the result.
 */
package com.evnovik.im.helper

import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.ChatPlace
import com.evnovik.im.utils.FileCopyOverListener

import java.io.File

open class UploadLocationListener constructor(
    val sendUtils: SendUtils,
    val file: File,
    val chatMessage: ChatMessage,
    val chatPlace: ChatPlace,
    val isReSend: Boolean
) : FileCopyOverListener {
    override fun success() {
        UpDownloadHelper.uploadFile(file, chatMessage, UploadLocationCallback(this))
    }

}
