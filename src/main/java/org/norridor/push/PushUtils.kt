/*
 * Wires the app's callbacks into the shared MessageManager, then starts the push channel chosen
 * from OSUtils.mobileType. initPush must run before any receiver or Umeng callback touches
 * msgManager. Until then the lateinit property throws UninitializedPropertyAccessException.
 */
package org.norridor.push

import android.app.Application
import android.content.Context
import android.util.Log
import org.norridor.push.umeng.UmengConfig
import org.norridor.push.utils.OSUtils

object PushUtils {

    /**
     * This is set only by initPush; the private setter keeps other code from swapping the manager.
     */
    lateinit var msgManager: MessageManager
        private set


    private fun initUmengPush(context: Context) {
        UmengConfig.initUmPush(context)
    }


    fun initPush(
        application: Application,
        tokenCallback: (String) -> Unit,
        penetrateMsgCallBack: (String) -> Unit
    ) {
        // The callbacks are attached before any channel is registered, so a token returned during
        // registration finds them in place.
        msgManager = MessageManager.getInstance(application as Context)
        msgManager.setupTokenCallback(tokenCallback)
        msgManager.setupPenetrateMsgCallBack(penetrateMsgCallBack)
        Log.d("pushGroup", "phoneType:" + OSUtils.mobileType)

        val mobileType = OSUtils.mobileType

        // HUAWEI and Xiaomi register their own vendor channel, while every other value starts
        // Umeng push. For example, "OPPO" and an unknown brand both end in initUmengPush.
        when (mobileType) {
            "HUAWEI" -> {
                UmengConfig.initHuaWei(application)
            }
            "Xiaomi" -> {
                UmengConfig.initXiaoMi(application)
            }
            "vivo" -> {
                initUmengPush(application)
            }
            "OPPO" -> {
                initUmengPush(application)
            }
            "Meizu" -> {
                initUmengPush(application)
            }
            "ulong" -> {
                initUmengPush(application)
            }
            "samsung" -> {
                initUmengPush(application)
            }
            "Letv" -> {
                initUmengPush(application)
            }
            else -> {
                initUmengPush(application)
            }

        }
    }


}
