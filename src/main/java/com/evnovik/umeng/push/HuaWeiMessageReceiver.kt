/*
 * Handles Huawei push callbacks. When a notification is opened or its button is clicked, it
 * cancels that notification by id and reports the pushMsg extra. Pass-through payloads are decoded
 * as UTF-8 and reported under "HUAWEI". Tokens are only logged.
 */
package com.evnovik.umeng.push

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.huawei.hms.support.api.push.PushReceiver
import com.evnovik.umeng.push.report.PushReporter
import java.nio.charset.Charset

class HuaWeiMessageReceiver : PushReceiver() {
    private val TAG = "pushGroup_huawei"

    private fun log(text: String) {
        Log.d(TAG, text)
    }

    /**
     * 扩展通知消息的点击事件，触发后续动作
     */
    override fun onEvent(context: Context?, eventType: PushReceiver.Event?, extras: Bundle?) {
        log("onEvent:::")
        // Extras may be null, so pushMsg is logged only when a Bundle arrived.
        extras?.let { log("onEvent:::" + it.getString("pushMsg")) }

        if (PushReceiver.Event.NOTIFICATION_OPENED == eventType
                || PushReceiver.Event.NOTIFICATION_CLICK_BTN == eventType) {
            val notifyId = extras!!.getInt("pushNotifyId", 0)
            // An id of 0 means no id was supplied, so no notification is cancelled.
            if (0 != notifyId) {
                val manager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.cancel(notifyId)
            }
            val content = "--------receive extented notification message: " + extras.getString("pushMsg")
            PushReporter.instance.report(content)
            log(content)
        }
        // The superclass is called after the local handling, for every event type.
        super.onEvent(context, eventType, extras)
    }


    override fun onPushMsg(context: Context?, msg: ByteArray?, bundle: Bundle?): Boolean {
        try {
            // A null payload throws NullPointerException, which the catch below handles, so the
            // only result is a printed stack trace.
            msg?.let {
                val content = String(it, Charset.forName("UTF-8"))
                Log.e("Huawei",content)
                PushReporter.instance.report("HUAWEI",content)
            }?: throw NullPointerException()

        } catch (e: Exception) {
            e.printStackTrace()

        }
        // Returns false in every case, whether or not the payload was reported.
        return false
    }

    override fun onToken(context: Context?, token: String?) {
        // A null or empty token is ignored without any log.
        if (!token.isNullOrEmpty()) {
            log("onToken:::" + token)
        }
    }

}
