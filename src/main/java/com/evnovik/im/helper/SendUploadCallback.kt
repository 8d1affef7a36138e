/*
 * Finishes a group send once the encrypted bundle file is uploaded. On success it wraps the shared
 * message fields plus the file URL into a socket frame, stores the frame as waiting and sends it.
 * On failure it sets the message's send state to 2, saves it and notifies the chat.
 */
package com.evnovik.im.helper

import android.util.Log
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.DateFormatHelper
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.dao.RequestHelper
import com.evnovik.im.core.database.dao.WaitingMessageDao
import com.evnovik.im.core.model.Common
import com.evnovik.im.core.response.FileResponse
import com.lzy.okgo.model.Progress
import org.json.JSONObject

/**
 * 群聊加密数据文件上传的回调
 */
internal class SendUploadCallback(private val sendRunnable: SendRunnable,
                                  private val json: JSONObject,
                                  private val sendGroupMembers: ArrayList<GroupMember>) : UpDownloadInterface.OnUploadCallback {

    override fun onFailure(message: String) {
        sendRunnable.chatMessage.sendState = 2
        sendRunnable.chatMessage.replaceSave()
        sendRunnable.sendUtils.notifyChatMessage(sendRunnable.chatMessage)
    }

    override fun onProgress(progress: Progress?) {

    }

    override fun onSuccess(data: ArrayList<FileResponse>) {
        // Expects at least one upload response, and only the first one is used for the URL.
        val url = UpDownloadInterface.getImageUrl(data[0]?.id)
        Log.e("aabbcc", "encryptGroupChatDataStr:" + DateFormatHelper.formatDate(System.currentTimeMillis()))
        Log.e("aabbcc", "encryptGroupChatDataStr:" + url)
        json.put("encryptGroupChatDataStr", url)
        // The second argument is true when SendRunnable re-initialised keys for at least one
        // member.
        val request = RequestHelper.generateRequestFromGroupCrypto(sendRunnable.chatMessage.backId, sendGroupMembers.isNotEmpty(), resend = sendRunnable.isReSend)
        val commonJson = JSONObject().put("path", Common.PUSH_GROUP_ENCRYPT.value)
                .put("reqId", request.requestId)
                .put("data", json.toString())
        val send = commonJson.toString()
        // The frame is stored under backId before any send attempt, so it is kept whether or not
        // the socket is connected.
        WaitingMessageDao.saveMessageFromJson(send, sendRunnable.chatMessage.backId)
        val socketManager = SocketHelper.getDefault()
        if (socketManager == null || !socketManager.isConnect) {
            SocketHelper.getDefault()?.reconnect()
        } else {
            SocketHelper.send(send)
        }
    }
}
