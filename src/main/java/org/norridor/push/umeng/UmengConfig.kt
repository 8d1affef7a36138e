/*
 * Holds the vendor and Umeng credentials and the calls that register each push channel. initUmPush
 * is the fullest path: it initialises the Umeng SDK and registers for a device token saved under
 * the "umeng" type. It also installs a handler that splits incoming messages into shown
 * notifications and pass-through payloads, both sent through PushUtils.msgManager. These callbacks
 * assume PushUtils.initPush has already set msgManager.
 */
package org.norridor.push.umeng

import android.app.Application
import android.content.Context
import android.util.Log
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.umeng.message.UHandler
import org.android.agoo.huawei.HuaWeiRegister
import org.android.agoo.mezu.MeizuRegister
import org.android.agoo.oppo.OppoRegister
import org.android.agoo.xiaomi.MiPushRegistar
import org.norridor.push.MessageManager
import org.norridor.push.PushUtils

object UmengConfig {


    /**1.小米 key*/
    private const val XIAOMI_ID = "YOUR_XIAOMI_APP_ID"
    private const val XIAOMI_KEY = "YOUR_XIAOMI_APP_KEY"

    /**3.魅族 key*/
    private const val MEIZU_ID = "YOUR_MEIZU_APP_ID"
    private const val MEIZU_KEY = "YOUR_MEIZU_APP_KEY"
    /**2.oppo key*/
    private const val OPPO_KEY = "YOUR_OPPO_APP_KEY"
    private const val OPPO_SECRET = "YOUR_OPPO_APP_SECRET"


    /**友盟 appKey*/
    private const val UM_APPKEY = "YOUR_UMENG_APP_KEY"
    /**友盟 secret*/
    private const val UM_SECRET = "YOUR_UMENG_MESSAGE_SECRET"
    /**日志 标记*/
    const val TAG = "push_umeng"


    /**日志记录*/
    internal fun showLog(msg: String) {
        Log.d(TAG, msg)
    }

    //初始化小米 推送
    fun initXiaoMi(context: Context) {
        MiPushRegistar.register(context, XIAOMI_ID, XIAOMI_KEY)

    }

    //初始化华为 推送
    fun initHuaWei(context: Application) {
        HuaWeiRegister.register(context)
    }

    //初始化 oppo 推送
    fun initOppo(context: Application) {
        OppoRegister.register(context, OPPO_KEY, OPPO_SECRET)
    }

    //初始化 魅族 推送
    fun initMeiZu(context: Application) {
        MeizuRegister.register(context, MEIZU_ID, MEIZU_KEY)
    }


    //初始化 友盟 推送
    fun initUmPush(context: Context) {
        UMConfigure.setLogEnabled(true)
        // Logging is enabled before init so the SDK start-up is logged too; "Umeng" is passed as
        // the channel name.
        UMConfigure.init(
            context, UM_APPKEY, "Umeng",
            UMConfigure.DEVICE_TYPE_PHONE, UM_SECRET
        )
        //获取消息推送类的实例
        val mPushAgent = PushAgent.getInstance(context)
        //注册推送服务，每次调用register方法都会回调该接口
        mPushAgent.register(object : IUmengRegisterCallback {

            // Each successful registration passes the token to savePushToken under the "umeng"
            // type, and from there it reaches tokenCallback.
            override fun onSuccess(deviceToken: String?) {
                //注册成功会返回device token
                PushUtils.msgManager.savePushToken("umeng", deviceToken!!)

            }

            // Failure codes are only logged, and no token callback fires.
            override fun onFailure(s: String?, s1: String?) {
                showLog("onFailure::" + s + "  ---  " + s1)
            }
        })

        /**通知处理 */
        mPushAgent.setMessageHandler(UHandler { _, uMessage ->
            showLog("setMessageHandler:display_type:" + uMessage.display_type)
            // Only display_type "notification" is shown. Any other type, for example "custom", is
            // forwarded as pass-through with uMessage.custom.
            if (uMessage.display_type == "notification") {
                val map = uMessage.extra
                // These defaults stay as empty strings when extra is null or lacks a key, so
                // showNotification gets no nulls from this path.
                var pushType = ""
                var orderId = ""
                var carType = ""
                if (map != null && map.keys != null) {
                    // Only the three known keys are copied, and unknown keys are ignored. For
                    // example, extra {pushType=2, foo=x} yields pushType "2" with orderId and
                    // carType left empty.
                    for (key in map.keys) {
                        if (key == MessageManager.EXTRA_PUSHTYPE) {
                            pushType = map.getValue(MessageManager.EXTRA_PUSHTYPE)
                        }
                        if (key == MessageManager.EXTRA_ORDERID) {
                            orderId = map.getValue(MessageManager.EXTRA_ORDERID)
                        }
                        if (key == MessageManager.EXTRA_CARTYPE) {
                            carType = map.getValue(MessageManager.EXTRA_CARTYPE)
                        }

                    }
                }
                showLog("setMessageHandler:title:" + uMessage.title)
                showLog("setMessageHandler:text:" + uMessage.text)

                PushUtils.msgManager.showNotification(
                    uMessage.title,
                    uMessage.text,
                    pushType,
                    orderId,
                    carType
                )
            } else {
                PushUtils.msgManager.penetrateMessage("umeng", uMessage.custom)
            }
        })


    }

}
