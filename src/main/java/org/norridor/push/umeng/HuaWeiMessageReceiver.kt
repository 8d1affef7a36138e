/*
 * Receives HMS push callbacks and relays them into PushUtils.msgManager. Tokens are saved under
 * the "HUAWEI" type, pass-through bytes are decoded as UTF-8 and forwarded, and opened
 * notifications are cancelled and reported as toast text. Every path reads the lateinit
 * msgManager, so PushUtils.initPush must have run first.
 */
package org.norridor.push.umeng

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.huawei.hms.support.api.push.PushReceiver
import java.nio.charset.Charset
import org.norridor.push.PushUtils

class HuaWeiMessageReceiver : PushReceiver() {

    val TAG = "huawei_my"

    private fun showLog(msg : String) {
        Log.d(TAG, msg)
    }

    override fun onToken(context: Context?, token: String?) {
        // Null and empty tokens are skipped, which is what lets the !! below hold.
        if(token.isNullOrEmpty().not()) {
            showLog("onToken:::" + token)
            PushUtils.msgManager.savePushToken("HUAWEI", token!!)
        }

    }
    override fun onPushMsg(context: Context?, msg: ByteArray?, bundle: Bundle?): Boolean {
        // A null msg throws at !! and is caught here along with any decoding error, so nothing is
        // forwarded; false is returned in both cases.
        try {
            val content = String(msg!!, Charset.forName("UTF-8"))
            PushUtils.msgManager.penetrateMessage("HUAWEI", content)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }



    override fun onEvent(context: Context?, event: PushReceiver.Event?, bundle: Bundle?) {
        showLog("onEvent:::")
        if (null != bundle){
            showLog("onEvent:::" + bundle.getString("pushMsg"))
        }
        if (PushReceiver.Event.NOTIFICATION_OPENED == event || PushReceiver.Event.NOTIFICATION_CLICK_BTN == event) {
            // A missing pushNotifyId reads as 0, and that leaves the notification in place.
            val notifyId = bundle!!.getInt("pushNotifyId", 0)
            if (notifyId != 0) {
                val manager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.cancel(notifyId)
            }
            val msg = "--------receive extented notification message: " + bundle.getString("pushMsg")
            PushUtils.msgManager.showToast(msg)
            showLog(msg)
        }
        // The base class still receives every event after the local handling.
        super.onEvent(context, event, bundle)
    }



}
