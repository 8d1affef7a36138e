/*
 * Handles Firebase data pushes by parsing the "body" entry as JSON, fetching offline messages for
 * single or group chat routes, passing the body to the application notifier, and then queueing a
 * keep-alive job start on the global queue.
 */
package com.evnovik.im.receiver

import android.os.Looper
import com.alibaba.fastjson.JSON
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.utils.LogUtils
import com.evnovik.im.common.utils.Utilities
import com.evnovik.im.core.model.ChatPushStatus
import com.evnovik.im.helper.MessageHelper
import com.evnovik.im.jobs.KeepAliveJob

class MyFirebaseMessagingService : FirebaseMessagingService(){

    override fun onMessageReceived(msg: RemoteMessage) {
        val msgData: Map<String, String> = msg.data
        msgData.isEmpty()

        // fastjson's parseObject gives null for a null or empty string, so a push without a body
        // stops here.
        val body = JSON.parseObject(msg.data["body"]) ?: return
        if(body.containsKey("routeType")){
            val type = body.getString("routeType")
            if(type == ChatPushStatus.singleChat.type || type == ChatPushStatus.groupChat.type){
                MessageHelper.getOfflineMessage(body.getString("roomId"), if (type == ChatPushStatus.singleChat.type) 0 else 1) //离线消息，单聊消息体是0
            }
        }

        (application as MyApplication).notifier.notify(body)
        // The same singleton runnable is posted on every push, so no new object is made per
        // message.
        Utilities.globalQueue.postRunnable(KeepAliveRunnable)
    }

    object KeepAliveRunnable : Runnable{
        override fun run() {
            KeepAliveJob.startJob()
        }
    }

    fun isMainThread() : Boolean{
        // A thread with no Looper gives a null myLooper, so the result is false there.
        return Looper.getMainLooper() == Looper.myLooper()
    }

    /**
     * 被动接受token
     */
    override fun onNewToken(p0: String) {
        super.onNewToken(p0)
        // The new token is only logged here and is not sent anywhere.
        LogUtils.d("firebase", "onNewToken:$p0")
    }
}
