/*
 * Turns push events into android.os.Message objects, tagged with a what code, and passes them to a
 * WeakReferenceHandler built around this instance. The events are notifications, device tokens,
 * pass-through messages and toast text. handleMessage, the Callback method, unpacks msg.obj by the
 * same code, so each sender and its branch must agree on the list layout: index 0 and 1 hold title
 * and text for notifications, and type and payload for tokens and pass-through messages. Results
 * reach the app only through tokenCallback and penetrateMsgCallBack, which PushUtils.initPush sets
 * on the shared instance.
 */
package org.norridor.push

import android.content.Context
import android.os.Message
import android.util.Log
import org.norridor.push.utils.NotificationUtils
import org.norridor.push.utils.WeakReferenceHandler

class MessageManager(private val context: Context) : WeakReferenceHandler.Callback{

    private val weakReferenceHandler: WeakReferenceHandler<MessageManager>

    /**
     * The handler is built around this manager during construction, so it exists before any send
     * method can run.
     */
    init {
        this.weakReferenceHandler = WeakReferenceHandler(this)
    }


    companion object {


        /**
         * 通知回调
         */
        private const val MESSAGE_SHOW_NOTIFICATION = 1001
        /**
         * token回调
         */
        private const val MESSAGE_SAVE_TOKEN = 1002

        /**
         * 穿透消息回调
         */
        private const val MESSAGE_PENETRATE = 1003

        /**
         * Toast回调
         */
        private const val MESSAGE_SHOW_TOAST = 1000

        /**
         * There is a single shared instance, and it keeps the Context from the first getInstance
         * call; later calls ignore their context argument.
         */
        private var messageManager: MessageManager? = null

        /**
         * The outer null check skips the lock once the instance exists. The inner check stops two
         * threads that both saw null from each creating a manager.
         */
        fun getInstance(context: Context): MessageManager {
            if (messageManager == null) {
                synchronized(MessageManager::class.java) {
                    if (messageManager == null) {
                        messageManager = MessageManager(context)
                    }
                }
            }
            return messageManager!!
        }


        /**推送类型*/
        const val EXTRA_PUSHTYPE = "pushType"
        /**订单id*/
        const val EXTRA_ORDERID = "orderId"
        /**车辆类型*/
        const val EXTRA_CARTYPE = "carType"
    }


    /**
     * 消息回调
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            MESSAGE_SHOW_NOTIFICATION -> {
                // The cast relies on obj being the list built by showNotification: index 0 is the
                // title and index 1 is the text.
                val paramsList = msg.obj as java.util.ArrayList<String>
                val title = paramsList[0]
                val text = paramsList[1]
                val pushType = paramsList[2]
                NotificationUtils(this.context).sendNotification(title, text)
            }
            MESSAGE_SAVE_TOKEN -> {
                val paramsList = msg.obj as java.util.ArrayList<String>
                // Index 0 is the provider name passed by the caller, such as "HUAWEI" or "umeng",
                // and index 1 is the token itself.
                val type = paramsList[0]
                val token = paramsList[1]
                when (type) {
                    "Xiaomi" -> {
                    }
                    "HUAWEI" -> {
                    }
                }
                // every push type hands its token to the same callback
                tokenCallback?.invoke(token)
            }
            MESSAGE_PENETRATE -> {
                val paramsList = msg.obj as java.util.ArrayList<String>
                // This local msg shadows the Message parameter. Empty payloads are dropped, and
                // nothing happens while no callback is set.
                val msg = paramsList[1]
                if(msg.length > 0){
                    penetrateMsgCallBack?.invoke(msg)
                }
            }
            MESSAGE_SHOW_TOAST -> {
                val msg = msg.obj as String
            }
        }

    }



    /**
     * The content travels as a plain String in obj rather than a list, matching the cast in the
     * toast branch.
     */
    fun showToast(content: String) {
        val msgObjMsg = Message()
        msgObjMsg.what = MESSAGE_SHOW_TOAST
        msgObjMsg.obj = content
        weakReferenceHandler.sendMessage(msgObjMsg)
    }

    fun showNotification(title: String, text: String, pushType: String?,orderId: String?, carType: String?) {
        // The list holds five entries in the order title, text, pushType, orderId, carType; null
        // arguments become null entries.
        val args = arrayListOf(title, text,pushType, orderId, carType)
        val msgObjMsg = Message()
        msgObjMsg.what = MESSAGE_SHOW_NOTIFICATION
        msgObjMsg.obj = args
        android.util.Log.d("MessageManager", "showNotification : title:" + title + "  text:" + text + "   pushType:" + pushType+ "  orderId:" + orderId+ "  carType:" + carType)
        weakReferenceHandler.sendMessage(msgObjMsg)
    }

    /***
     * 穿透消息
     */
    fun penetrateMessage(type: String,msg: String) {
        // handleMessage forwards only index 1, and only when it is non-empty. For example,
        // ("umeng", "") produces no callback.
        val args = arrayListOf(type,msg)
        val msgObjMsg = Message()
        msgObjMsg.what = MESSAGE_PENETRATE
        msgObjMsg.obj = args
        android.util.Log.d("MessageManager", "penetrateMessage : type:" + type + "  msg:" + msg)
        weakReferenceHandler.sendMessage(msgObjMsg)
    }


    /***
     * 保存推送token
     */
    fun savePushToken(type: String,token: String) {
        // Because tokens arrive through the handler, tokenCallback runs from handleMessage, not on
        // the caller's stack.
        val args = arrayListOf(type,token)
        val msgObjMsg = Message()
        msgObjMsg.what = MESSAGE_SAVE_TOKEN
        msgObjMsg.obj = args
        android.util.Log.d("MessageManager", "savePushToken : type:" + type + "  token:" + token)
        weakReferenceHandler.sendMessage(msgObjMsg)
    }


    /***
     * token 回调
     */
    var tokenCallback: ((token: String) -> Unit)? = null

    /**
     * This replaces any earlier callback. Tokens handled before it is set are lost, because the
     * call uses ?.invoke.
     */
    fun setupTokenCallback(method: (token: String) -> Unit) {
        this.tokenCallback = method
    }

    /***
     * 穿透消息 回调
     */
    var penetrateMsgCallBack: ((token: String) -> Unit)? = null

    /**
     * This replaces any earlier callback. Payloads handled while it is null are discarded.
     */
    fun setupPenetrateMsgCallBack(method: (token: String) -> Unit) {
        this.penetrateMsgCallBack = method
    }

}
