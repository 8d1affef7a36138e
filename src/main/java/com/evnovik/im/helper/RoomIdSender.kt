/*
 * Sends a room-id request for one receiver over the socket when it is connected; otherwise it
 * queues the request and asks for a reconnect. Being a function of AsyncContext lets it be passed
 * to doAsync as a task.
 */
package com.evnovik.im.helper

import com.evnovik.im.common.ext.AsyncContext
import com.evnovik.im.common.utils.GsonHelper
import com.evnovik.im.core.database.dao.RequestHelper
import com.evnovik.im.core.database.dao.WaitingMessageDao
import com.evnovik.im.core.model.Common
import com.evnovik.im.core.model.RoomIdRequest

internal class RoomIdSender(val receiverId: String) : (AsyncContext<TmpBoxHelper>) -> Unit {
    override fun invoke(maybeContext: AsyncContext<TmpBoxHelper>) {
        // The request carries a fresh request id and the receiver id parsed as a Long, so a
        // receiverId that is not a number throws here.
        val messageContent = GsonHelper.toJson(RoomIdRequest(Common.GET_ROOM_ID.value,
                reqId = RequestHelper.generateRequest().requestId,
                data = RoomIdRequest.Priority(receiverId.toLong())))

        if (SocketHelper.getDefault()?.isConnect == true) {
            SocketHelper.getDefault()?.send(messageContent)
        } else {
            // The message is stored only when offlineMsgAllExist reports false, and a reconnect is
            // requested either way.
            if (!WaitingMessageDao.offlineMsgAllExist()) {
                WaitingMessageDao.saveMessageFromJsonFlag(messageContent, "1002")
            }
            SocketHelper.reconnect()
        }
    }
}
