package com.evnovik.im.push

import android.content.Context
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.umeng.message.UHandler
import org.android.agoo.huawei.HuaWeiRegister
import org.android.agoo.mezu.MeizuRegister
import org.android.agoo.xiaomi.MiPushRegistar
import org.norridor.push.utils.OSUtils

/**
 * Umeng push with the vendor channels: preInit sets Umeng up in every process, init registers the
 * device and the phone maker's channel and hands tokens and pushes to the listener.
 */
object PushHelper {
    private const val UM_APPKEY = "YOUR_UMENG_APP_KEY"
    private const val UM_SECRET = "YOUR_UMENG_MESSAGE_SECRET"
    private const val XIAOMI_ID = "YOUR_XIAOMI_APP_ID"
    private const val XIAOMI_KEY = "YOUR_XIAOMI_APP_KEY"
    private const val MEIZU_ID = "YOUR_MEIZU_APP_ID"
    private const val MEIZU_KEY = "YOUR_MEIZU_APP_KEY"

    @JvmStatic
    var listener: PushListener? = null

    @JvmStatic
    fun preInit(context: Context) {
        UMConfigure.init(context, UM_APPKEY, "Umeng", UMConfigure.DEVICE_TYPE_PHONE, UM_SECRET)
    }

    @JvmStatic
    fun init(context: Context) {
        val agent = PushAgent.getInstance(context)
        agent.register(object : IUmengRegisterCallback {
            override fun onSuccess(deviceToken: String) {
                listener?.successRegister(deviceToken)
            }

            override fun onFailure(errorCode: String, errorDescription: String) {
                listener?.failRegister("$errorCode $errorDescription")
            }
        })
        // "notification" pushes are shown by the system; any other display type carries data only.
        agent.setMessageHandler(UHandler { _, message ->
            if (message.display_type == "notification") listener?.notification(message) else listener?.transmission(message)
        })
        when (OSUtils.mobileType) {
            OSUtils.XIAO_MI -> MiPushRegistar.register(context, XIAOMI_ID, XIAOMI_KEY)
            OSUtils.HUAWEI -> HuaWeiRegister.register(context)
            OSUtils.MEIZU -> MeizuRegister.register(context, MEIZU_ID, MEIZU_KEY)
        }
    }
}
