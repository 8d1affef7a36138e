/*
 * Handles the upload of a message's files. Progress is posted on EventBus to the group or single
 * chat screen, and a failure saves the message with state 2. On success it records the returned
 * ids and URLs, saves the message and sends it.
 */
package com.evnovik.im.helper

import com.alibaba.fastjson.JSON
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.response.FileResponse
import com.lzy.okgo.model.Progress
import org.greenrobot.eventbus.EventBus

/**
 * 资源上传的回调
 */
internal class UploadMultiSuccessCallback(private val owner: UploadMultiCopyOverListener) : UpDownloadInterface.OnUploadCallback {
    override fun onFailure(message: String) {
        owner.sendUtils.saveChatMessage(owner.chatMessage, 2)
    }

    override fun onProgress(progress: Progress?) {
        // Example: a fraction of 0.456 gives 45, since toInt truncates, and a null progress posts
        // 0.
        val percentage = progress?.fraction?.times(100)?.toInt()
        val messageEvent: MessageEvent
        if (owner.chatMessage.isGroupChat()) {
            messageEvent = MessageEvent("GroupChatActivity", "download_progress", owner.chatMessage)
        } else {
            messageEvent = MessageEvent("chatActivity", "download_progress", owner.chatMessage)
        }
        messageEvent.setProgress(percentage ?: 0)
        EventBus.getDefault().post(messageEvent)
    }

    override fun onSuccess(data: ArrayList<FileResponse>) {
        val filesResponse = data.get(0)
        var filesResponse2: FileResponse?
        if (data.size > 1) {
            filesResponse2 = data.get(1)
        } else {
            filesResponse2 = null;
        }
        owner.chatMessage.upOrDownLoad = false;
        owner.chatMessage.cryptoType = filesResponse?.cryptoType ?: 3
        owner.chatMessage.sourceId = filesResponse?.id?.toString()
        if (null != filesResponse2) {
            owner.measureModel!!.frameUrl = UpDownloadInterface.getImageUrl(filesResponse2.id)
        }
        owner.chatMessage.measureInfo = JSON.toJSONString(owner.measureModel)
        // The message is saved by backId before send, so the stored row already carries sourceId
        // and measureInfo.
        owner.chatMessage.saveOrUpdate("backId=?", owner.chatMessage.backId)
        owner.sendUtils.send(owner.chatMessage, owner.sendUtils.groupMembers, owner.isReSend)
    }


}
