/*
 * Handles the result of uploading a file for a chat message: progress goes to SendUtils, and
 * failure clears the upload flag and saves the message with code 2. Success records the file id
 * and crypto type and then sends.
 */
package com.evnovik.im.helper

import com.lzy.okgo.model.Progress

import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.core.response.FileResponse

import java.util.ArrayList

open class UploadFileCallback constructor(private val listener: UploadFileListener) : UpDownloadInterface.OnUploadCallback {
    override fun onProgress(progress: Progress?) {
        listener.sendUtils.onProgress(progress, listener.chatMessage)
    }

    override fun onFailure(s: String?) {
        listener.chatMessage.upOrDownLoad = false
        listener.sendUtils.saveChatMessage(listener.chatMessage, 2)
    }

    override fun onSuccess(data: ArrayList<FileResponse>) {
        // Only the first response is used, and the crypto type falls back to 3 when absent; the
        // message is saved by backId before sendMessageLast, so the stored copy has the source id.
        var fileResponse = data.get(0)
        listener.chatMessage.upOrDownLoad = false
        listener.chatMessage.sourceId = fileResponse?.getId()?.toString()
        listener.chatMessage.cryptoType = fileResponse?.getCryptoType() ?: 3

        listener.chatMessage.saveOrUpdate("backId=?", listener.chatMessage.backId)
        listener.sendUtils.sendMessageLast(listener.chatMessage, listener.isReSend)
    }
}
