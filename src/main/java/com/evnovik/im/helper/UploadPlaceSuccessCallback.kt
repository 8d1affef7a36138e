/*
 * Completes a place message after its file upload, and a failure saves the message with state 2.
 * On success it stores the returned id as sourceId. When chatPlace is set, it puts the URL built
 * from that id into locationImg and serialises the place into locationInfo.
 */
package com.evnovik.im.helper

import com.alibaba.fastjson.JSON
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.core.response.FileResponse
import com.lzy.okgo.model.Progress

/**
 * 资源上传的回调
 */
internal class UploadPlaceSuccessCallback(private val owner: UploadPlaceCopyOverListener) : UpDownloadInterface.OnUploadCallback {
    override fun onFailure(message: String) {
        owner.sendUtils.saveChatMessage(owner.chatMessage, 2)
    }

    override fun onProgress(progress: Progress?) {

    }

    override fun onSuccess(data: ArrayList<FileResponse>) {
        owner.chatMessage.sourceId = data[0]?.id?.toString()
        if (owner.chatPlace != null) {
            owner.chatPlace.locationImg = UpDownloadInterface.getImageUrl(data[0]?.id)
            owner.chatMessage.locationInfo = JSON.toJSONString(owner.chatPlace)
        }
        // The message is saved before send, so the stored row already has sourceId and
        // locationInfo.
        owner.chatMessage.replaceSave()

        owner.sendUtils.send(owner.chatMessage, owner.sendUtils.groupMembers, owner.isReSend)
    }


}
