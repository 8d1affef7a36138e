package org.norridor.push.utils

import android.content.Context
import com.alibaba.fastjson.JSONObject
import com.evnovik.im.utils.EaseNotifier

/**
 * Shows a push notification through the app's notifier (its message channel and notification
 * settings); tapping it opens the app.
 */
class NotificationUtils(private val context: Context) {

    fun sendNotification(title: String, text: String) {
        EaseNotifier(context).notify(JSONObject().apply {
            put("title", title)
            put("content", text)
        })
    }
}
