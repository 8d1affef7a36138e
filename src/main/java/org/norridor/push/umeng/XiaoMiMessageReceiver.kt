/*
 * Handles Xiaomi push callbacks for this app. Pass-through message content and the token from a
 * successful "register" command are handed to PushUtils.msgManager, each tagged with
 * OSUtils.XIAO_MI. A notification click reads pushType, orderId and carType from the message
 * extras into query-string fragments that are only logged. Arrivals only record the description.
 * The m-prefixed fields keep the last value this receiver instance saw.
 */
package org.norridor.push.umeng

import android.content.Context
import android.util.Log
import com.xiaomi.mipush.sdk.ErrorCode
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import org.norridor.push.PushUtils
import org.norridor.push.utils.OSUtils

class XiaoMiMessageReceiver : PushMessageReceiver() {
    val TAG = "xiaomi_my"
    private var mRegId: String? = null
    private var mAlias: String? = null
    private var mReason: String? = null
    private var mCommand: String? = null
    private var mMessage: String? = null
    private var mTopic: String? = null
    private var mStartTime: String? = null
    private var mEndTime: String? = null
    private var mUserAccount: String? = null
    private var mResultCode: Long = -1

    private fun showLog(msg: String) {
        Log.d(TAG, msg)
    }

    override fun onCommandResult(context: Context?, commandMessage: MiPushCommandMessage?) {
        super.onCommandResult(context, commandMessage)
    }

    override fun onRequirePermissions(context: Context?, permissions: Array<String?>?) {
        super.onRequirePermissions(context, permissions)
    }

    override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {
        // The !! asserts throw NullPointerException if the SDK passes a null message, or if the
        // content is null at the next line.
        mMessage = message!!.content
        PushUtils.msgManager.penetrateMessage(OSUtils.XIAO_MI, mMessage!!)
    }

    override fun onNotificationMessageClicked(
        context: Context?,
        message: MiPushMessage?
    ) {
        mMessage = message!!.description
        showLog("onNotificationMessageArrived:mMessage:"+mMessage)
        // Empty defaults make a missing extra key end up as an empty fragment below.
        var paramePushType: String? = ""
        var paramOrderId: String? = ""
        var paramCarType: String? = ""
        if (message.extra != null && message.extra.keys != null) {
            // getValue is called only after the key is found among the keys, so the map lookup has
            // a matching entry.
            for (key in message.extra.keys) {
                if (key == "pushType") {
                    paramePushType = message.extra.getValue("pushType")
                }
                if (key == "orderId") {
                    paramOrderId = message.extra.getValue("orderId")
                }
                if (key == "carType") {
                    paramCarType = message.extra.getValue("carType")
                }
            }
        }
        // Only pushType gets "?". With pushType=2, orderId=55 and no carType, the results are
        // "?pushType=2", "&orderId=55" and "". Without pushType, the orderId fragment starts with
        // "&".
        paramePushType = if (paramePushType.isNullOrEmpty()) "" else "?pushType=$paramePushType"
        paramOrderId = if (paramOrderId.isNullOrEmpty()) "" else "&orderId=$paramOrderId"
        paramCarType = if (paramCarType.isNullOrEmpty()) "" else "&carType=$paramCarType"
        showLog("onNotificationMessageArrived:paramePushType:"+paramePushType)
        showLog("onNotificationMessageArrived:paramOrderId:"+paramOrderId)
        showLog("onNotificationMessageArrived:paramCarType:"+paramCarType)
        showLog("onNotificationMessageArrived:p0:"+context)
    }

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {
        mMessage = message!!.description
    }

    override fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?) {
        val command = message!!.command
        val arguments = message.commandArguments
        // The first command argument holds the registration id, or null when there are no
        // arguments.
        val cmdArg1 = if (arguments != null && arguments.size > 0) arguments[0] else null
        // Any other command result is ignored here.
        if ("register" == command) {
            // Only ErrorCode.SUCCESS counts, so a failed registration stores no token.
            if (message.resultCode == ErrorCode.SUCCESS) {
                mRegId = cmdArg1
                // mRegId!! throws if a successful result came with no arguments.
                PushUtils.msgManager.savePushToken(OSUtils.XIAO_MI, mRegId!!)
                showLog(mRegId!!)
            }
        }
    }
}
