package com.evnovik.im.push

import android.app.Application
import android.content.Context
import android.util.Log
import com.umeng.commonsdk.UMConfigure
import org.norridor.push.PushUtils

/**
 * Umeng push with the vendor channels: preInit sets Umeng up in every process, init hands on to
 * PushUtils, which registers the phone maker's channel (or Umeng) and whose receivers hand the
 * device token to the listener and show the pushes as notifications.
 */
object PushHelper {
    private const val UM_APPKEY = "YOUR_UMENG_APP_KEY"
    private const val UM_SECRET = "YOUR_UMENG_MESSAGE_SECRET"

    @JvmStatic
    var listener: PushListener? = null

    @JvmStatic
    fun preInit(context: Context) {
        UMConfigure.init(context, UM_APPKEY, "Umeng", UMConfigure.DEVICE_TYPE_PHONE, UM_SECRET)
    }

    @JvmStatic
    fun init(context: Context) {
        PushUtils.initPush(context.applicationContext as Application, { token -> listener?.successRegister(token) },
                { message -> Log.d("PushHelper", "pass-through message: $message") })
    }
}
