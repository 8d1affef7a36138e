/*
 * Once the file copies finish, uploads all the listed files for chatMessage in one call. It passes
 * itself to UploadMultiSuccessCallback, which later fills measureModel and sends the message.
 */
package com.evnovik.im.helper

import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.utils.FileCopyOverListener
import java.io.File

/**
 * 复制文件成功后的回调
 */
internal class UploadMultiCopyOverListener(val sendUtils: SendUtils,
                                           val files: ArrayList<File>,
                                           val chatMessage: ChatMessage,
                                           val measureModel: MeasureModel?,
                                           val isReSend: Boolean) : FileCopyOverListener {
    override fun success() {
        UpDownloadHelper.upload(files, chatMessage, UploadMultiSuccessCallback(this))
    }
}
