/*
 * Handles the upload of a video or similar media file with an optional cover image. Progress goes
 * through SendUtils, and failure saves the message with code 2. Success records the ids, the cover
 * URL and the MeasureModel JSON, then saves by backId and sends.
 */
package com.evnovik.im.helper

import android.util.Log

import com.lzy.okgo.model.Progress

import com.alibaba.fastjson.JSON
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.response.FileResponse

import java.util.ArrayList

open class UploadVideoFileCallback constructor(private val listener: UploadVideoFileListener) : UpDownloadInterface.OnUploadCallback {
    override fun onProgress(progress: Progress?) {
        listener.sendUtils.onProgress(progress, listener.chatMessage)
    }

    override fun onFailure(s: String?) {
        listener.chatMessage.upOrDownLoad = false
        Log.d("SendUtils595", listener.chatMessage.backId.toString())
        listener.sendUtils.saveChatMessage(listener.chatMessage, 2)
    }

    override fun onSuccess(data: ArrayList<FileResponse>) {
        var fileResponse = data.get(0)
        var coverFileResponse: FileResponse? = null

        // The first response is the media file; a second one, when present, is used as the cover
        // frame.
        if (data.size > 1) {
            coverFileResponse = data.get(1)
        }

        listener.chatMessage.upOrDownLoad = false
        listener.chatMessage.cryptoType = fileResponse?.getCryptoType() ?: 3
        listener.chatMessage.sourceId = fileResponse?.getId()?.toString()


        coverFileResponse?.let {
            listener.measureModel.frameUrl = UpDownloadInterface.getImageUrl(it.getId())
            listener.chatMessage.measureInfo = JSON.toJSONString(listener.measureModel)
        }
        Log.d("SendUtils586", listener.chatMessage.backId.toString())

        listener.chatMessage.upOrDownLoad = false
        // For a VIDEO message with only one response, measureInfo is left as it was; any other
        // type always gets the MeasureModel re-serialised, with frameUrl set only when a cover
        // came back.
        if (listener.chatMessage.type != MessageType.VIDEO.type) {
            listener.chatMessage.measureInfo = JSON.toJSONString(listener.measureModel)
        }

        listener.chatMessage.saveOrUpdate("backId=?", listener.chatMessage.backId)
        listener.sendUtils.sendMessageLast(listener.chatMessage, listener.isReSend)
    }
}
