/*
 * Handles callbacks from the Meizu push SDK through the agoo MeizuPushReceiver base class. Both
 * registration callbacks save the received push ID as the "Meizu" token through
 * PushUtils.msgManager. Incoming messages and raw broadcasts are only logged after the base class
 * has handled them.
 */
package org.norridor.push.umeng

import android.content.Context
import android.content.Intent
import android.util.Log
import com.meizu.cloud.pushsdk.handler.MessageV3
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import org.android.agoo.mezu.MeizuPushReceiver
import org.norridor.push.PushUtils

class MeizuReceiver : MeizuPushReceiver() {

    companion object {
        private const val TAG = "meizhu_push"
    }

    private fun showLog(msg: String) {
        Log.d(TAG, msg)
    }

    override fun onRegisterStatus(context: Context?, registerStatus: RegisterStatus?) {
        // A null registerStatus throws here, before any token is saved.
        showLog("onRegisterStatus" + registerStatus!!.pushId)
        PushUtils.msgManager.savePushToken("Meizu", registerStatus.pushId)
    }

    override fun onRegister(context: Context?, pushId: String?) {
        showLog("onRegister" + pushId)
        // A null pushId throws instead of being saved.
        PushUtils.msgManager.savePushToken("Meizu", pushId!!)
    }

    override fun onMessage(context: Context?, message: String?) {
        super.onMessage(context, message)
        showLog("onMessage:::" + message!!)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        intent!!
        // The first key in the extras' key set is logged as a plain string. Every later key is
        // read as a MessageV3 parcelable, and only its content is logged when present.
        for ((index, dataString) in intent.extras.keySet().withIndex()) {
            if (index == 0) {
                showLog("onReceive  dataString:" + dataString + "::" + intent.extras.getString(dataString))
            } else {
                val msg = intent.extras.getParcelable<MessageV3>(dataString)
                msg?.let {
                    showLog("onReceive  dataString:" + dataString + "::" + it.content)
                }

            }
        }
    }
}
