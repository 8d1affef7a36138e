package com.evnovik.im.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.evnovik.im.activity.LoginActivity
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.common.utils.GsonHelper
import com.evnovik.im.common.utils.NetworkUtil
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.database.dao.RequestHelper
import com.evnovik.im.core.database.dao.WaitingMessageDao
import com.evnovik.im.core.model.Common
import com.evnovik.im.core.model.CommonRequest
import com.evnovik.im.core.model.ConnectState
import com.evnovik.im.core.model.InputModel
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.RecommendModel
import com.evnovik.im.core.model.SystemPushStatus
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.MessageHelper
import com.evnovik.im.helper.SendHelper
import com.evnovik.im.helper.SocketHelper
import com.evnovik.im.multirtc.MultiVideoActivity
import com.google.gson.Gson
import com.rendara.lib_rtc.rtcws.model.CallModel
import com.zhangke.websocket.SimpleListener
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.Executors

/**
 * Keeps the IM socket of the signed-in user open (SocketHelper, with the user's token) while the
 * main screen runs, and takes in its frames one after another: acks of sent messages, messages
 * (decrypted, stored, shown and notified by MessageHelper), a multi-party call's invite (handed to
 * MultiVideoActivity.answer), offline batches, typing, stranger room
 * ids, contact recommendations, and the kick-out or ban that returns to the login screen. Stopped on
 * logout.
 */
class WebSocketService : Service() {
    private val frames = Executors.newSingleThreadExecutor()

    private val listener = object : SimpleListener() {
        override fun onConnected() {
            connectState(ConnectState.CONNECTED.type)
            frames.execute {
                // All offline messages are asked for first, then the outbox is sent.
                val pull = GsonHelper.toJson(CommonRequest(Common.All_OFF_LINE_MSG.value, RequestHelper.generateRequest().requestId,
                        CommonRequest.Priority(arrayListOf(), MessageHelper.getIdentityKey())))
                WaitingMessageDao.saveMessageFromJsonFlag(pull, WaitingMessageDao.OFFLINE_MSG_ALL)
                ChatHelper.sendMessages(WaitingMessageDao.getMessages())
            }
        }

        override fun onConnectFailed(e: Throwable?) {
            connectState(if (NetworkUtil.checkNet(applicationContext)) ConnectState.CONNECT_FAILED.type else ConnectState.NO_NETWORK.type)
        }

        override fun onDisconnect() {
            connectState(if (NetworkUtil.checkNet(applicationContext)) ConnectState.CONNECT_FAILED.type else ConnectState.NO_NETWORK.type)
        }

        override fun <T> onMessage(message: String, data: T) {
            frames.execute {
                try {
                    onFrame(JSON.parseObject(message))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (AppSharePre.getPersonalInfo() == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        SocketHelper.init(applicationContext)
        SocketHelper.addListener(listener)
        return START_STICKY
    }

    override fun onDestroy() {
        SocketHelper.getDefault()?.removeListener(listener)
        frames.shutdown()
        super.onDestroy()
    }

    private fun connectState(type: Int) {
        EventBusUtils.updateConnectState(type)
        EventBusUtils.updateConnectStateFromChat(type)
    }

    private fun onFrame(frame: JSONObject) {
        val data = frame["data"]
        when (frame.getLongValue("path")) {
            Common.PUSH_SOCKET_ACK.value -> ack(data as JSONObject)
            Common.RECEIVE_MESSAGES_ONLINE.value -> if ((data as JSONObject).getString("type") == "multi_rtc" && data.getString("operType") == "initiating")
                MultiVideoActivity.answer(this, JSON.parseObject(data.toString(), CallModel::class.java))
            else MessageHelper.receiveMessage(JSON.parseObject(data.toString(), ChatMessage::class.java))
            Common.OFFLINE_MSG_SUC.value -> {
                WaitingMessageDao.deleteFlag()
                val messages = JSON.parseArray(data.toString(), ChatMessage::class.java)
                messages.forEach { MessageHelper.receiveMessage(it) }
                messages.groupBy { it.roomid }.forEach { (roomId, list) ->
                    if (roomId == null) return@forEach
                    if (list[0].receiver.isNullOrEmpty()) EventBusUtils.updateGroupOfflineMessage(list.size, roomId)
                    else EventBusUtils.updateSingleOfflineMessage(list.size, roomId)
                }
            }
            Common.INPUT_RECEIVE.value -> (data as JSONObject).let {
                EventBusUtils.updateInputMessage(InputModel(it.getString("roomId"), it.getString("receiver"), it.getIntValue("inTheInput")))
            }
            Common.GET_ROOM_ID.value -> (data as JSONObject).let {
                EventBus.getDefault().post(MessageEvent("tmp_chat_box", "getRoomId").apply {
                    bundle = Bundle().apply {
                        putString("receiver", it.getString("receiver"))
                        putLong("roomId", it.getLongValue("roomId"))
                    }
                })
            }
            Common.PUSH_CONTACT_DATA.value -> EventBus.getDefault().post(MessageEvent("ReCommendActivity", "recommendUpLoadSuccess"))
            Common.GET_RECOMMEND_CONTACT_DATA.value ->
                EventBus.getDefault().post(MessageEvent("ReCommendActivity", "recommendList").apply {
                    bundle = Bundle().apply {
                        putParcelableArrayList("data", arrayListOf(*Gson().fromJson(data.toString(), Array<RecommendModel>::class.java)))
                    }
                })
            Common.KICKED_Off_THE_LINE.value, -10005L -> kickedOut(frame.getIntValue("path"))
        }
    }

    /**
     * The server took (status 200) or refused a sent message: it gets its server id and time (a
     * delete for everyone removes my copy instead), or is marked failed, and leaves the outbox either way.
     */
    private fun ack(ack: JSONObject) {
        val backId = ack.getString("backId") ?: return
        val waiting = WaitingMessageDao.getWaitingMessage(backId)
        val message = MessageDao.getFirstMessage(backId)
        if (ack.getIntValue("status") == 200) {
            if (waiting?.type == SystemPushStatus.read.type) WaitingMessageDao.jsonToObject(backId)?.let { EventBusUtils.updateExpiringMessages(it) }
            val delete = waiting?.let { JSON.parseObject(it.content).getJSONObject("data") }?.takeIf { it.getString("type") == MessageType.DELETE.type }
            if (delete != null) { // my delete for everyone: my copy goes as it does for a friend's
                WaitingMessageDao.deleteFromBackId(backId)
                return MessageHelper.receiveMessage(delete.toJavaObject(ChatMessage::class.java))
            }
            message?.messageId = ack.getString("messageId")
            message?.timestamp = ack.getLongValue("timestamp")
            message?.sendState = 1
        } else {
            message?.sendState = 2
        }
        WaitingMessageDao.deleteFromBackId(backId)
        message ?: return
        message.replaceSave()
        SendHelper().notifyChatMessage(message)
    }

    /** Signed in on another device (-10000) or banned (-10005): the socket closes and the login screen says why. */
    private fun kickedOut(status: Int) {
        SocketHelper.stop()
        signOut(this, status)
        stopSelf()
    }

    companion object {
        /** The login screen, with the dialog that says why the user was signed out (-10000, -10005 or 401). */
        @JvmStatic
        fun signOut(context: Context, status: Int) = context.startActivity(Intent(context, LoginActivity::class.java)
                .putExtra(LoginActivity.SIGN_IN_KEY, true)
                .putExtra(LoginActivity.SIGN_IN_STATUS, status)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
