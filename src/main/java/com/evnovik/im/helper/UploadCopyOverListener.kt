/*
 * Once a file copy finishes, starts uploading the copied file for chatMessage. It hands itself to
 * UploadSuccessCallback, which reads sendUtils, chatPlace and isReSend back from it.
 */
package com.evnovik.im.helper

import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.ChatPlace
import com.evnovik.im.utils.FileCopyOverListener
import java.io.File

/**
 * 复制文件成功后的回调
 */
internal class UploadCopyOverListener(val sendUtils: SendUtils,
                                      val file: File,
                                      val chatMessage: ChatMessage,
                                      val chatPlace: ChatPlace?,
                                      val isReSend: Boolean) : FileCopyOverListener {
    override fun success() {
        UpDownloadHelper.upload(file, chatMessage, UploadSuccessCallback(this))
    }
}
