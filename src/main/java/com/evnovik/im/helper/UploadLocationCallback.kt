/*
 * Handles the upload of a location's map image: progress is ignored, and failure saves the message
 * with code 2. Success stores the image URL and crypto type in the ChatPlace before sending.
 */
package com.evnovik.im.helper

import com.lzy.okgo.model.Progress

import com.alibaba.fastjson.JSON
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.core.response.FileResponse

import java.util.ArrayList

open class UploadLocationCallback constructor(private val listener: UploadLocationListener) : UpDownloadInterface.OnUploadCallback {
    override fun onProgress(progress: Progress?) {

    }

    override fun onFailure(s: String?) {
        listener.chatMessage.upOrDownLoad = false
        listener.sendUtils.saveChatMessage(listener.chatMessage, 2)
    }

    override fun onSuccess(data: ArrayList<FileResponse>) {
        var fileResponse = data.get(0)
        listener.chatMessage.upOrDownLoad = false
        listener.chatPlace.locationImg = UpDownloadInterface.getImageUrl(fileResponse?.getId())
        listener.chatMessage.sourceId = fileResponse?.getId()?.toString()
        listener.chatPlace.cryptoType = fileResponse?.getCryptoType() ?: 3
        // The ChatPlace is serialised only after locationImg and cryptoType are set, so the JSON
        // in locationInfo carries them; replaceSave then persists the message before
        // sendMessageLast.
        listener.chatMessage.locationInfo = JSON.toJSONString(listener.chatPlace)
        listener.chatMessage.replaceSave()
        listener.sendUtils.sendMessageLast(listener.chatMessage, listener.isReSend)
    }
}
