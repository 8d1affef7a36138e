/*
 * Shows one user's profile from an AddFriendBean passed in the launch intent, and sets the bottom
 * button by whether a chat room id is known. initView reads the bean into friendModel, fills the
 * avatar, name and phone views, then calls initButton. While the page exists it listens on the
 * default EventBus. When this user accepts, an "agreeWithYou" event fills in the missing room id
 * and reruns initButton, which then hides the button.
 */
package com.rendara.bluebean

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import application.MyApplication

import base.BaseToolbarActivity

import com.rendara.aillo.common.ext.loadAvatar
import com.rendara.aillo.common.widget.RoundImageView
import com.rendara.aillo.core.model.AddFriendBean
import com.rendara.aillo.core.model.MessageEvent

import fragment.FriendVerifyFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserInfoActivity : BaseToolbarActivity() {
    companion object {
        private const val FRIEND_KEY = "friend_key"

        /**
         * The bean goes in as a Serializable extra, so initView reads it back with
         * getSerializableExtra under the same key.
         */
        fun start(context: Context, addFriendBean: AddFriendBean?) {
            context.startActivity(
                Intent(context, UserInfoActivity::class.java)
                    .putExtra(FRIEND_KEY, addFriendBean)
            )
        }

        /**
         * 关闭主页面除外的所有页面
         */
        fun closeActivityExceptMain() {
            MyApplication.closeActivityExceptMain()
        }
    }

    /**
     * Filled from the intent in initView and changed in place by onMessageEvent once a room id
     * arrives; null when the intent carried no bean.
     */
    private var friendModel: AddFriendBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)

        // Registered here and unregistered in onDestroy, so onMessageEvent receives events only
        // while the activity exists.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initView() {
        super.initView()

        val title = getString(R.string.view_user_info)
        setTitle(title)

        friendModel = intent.getSerializableExtra(FRIEND_KEY) as AddFriendBean?

        findViewById<RoundImageView>(R.id.ivAvatar2).loadAvatar(friendModel?.avatar)

        findViewById<TextView>(R.id.tvUserName).text = friendModel?.name
        // The dial code and the number are joined behind a plus sign; for example, dialCode 86 and
        // mobile 5551234 give "+86 5551234".
        findViewById<TextView>(R.id.tvPhone).text = "+${friendModel?.dialCode} ${friendModel?.mobile}"

        initButton(friendModel)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior

        when (target) {
            "VerifyInfoActivity" -> when (behavior) {
                "agreeWithYou" -> {
                    val chatMessage = messageEvent.chatMessage
                    // Acts only when the sender of the acceptance is the user shown here, matched
                    // by idFlag.
                    if (chatMessage != null && friendModel?.idFlag == chatMessage.sender) {
                        // An existing room id is kept; only the first acceptance fills it in and
                        // refreshes the button.
                        if (friendModel?.roomId.isNullOrEmpty()) {
                            friendModel?.roomId = chatMessage.roomid

                            initButton(friendModel)
                        }
                    }
                }
            }
        }
    }

    //设置底部按钮是添加好友还是聊天，添加并且需要验证则设置底部按钮为邀请
    private fun initButton(friendModel: AddFriendBean?) {
        if (!friendModel?.roomId.isNullOrEmpty()) {//直接聊天，隐藏底部按钮
            findViewById<TextView>(R.id.btnInvite).visibility = View.GONE
        } else {//不存在房间号表示没有添加好友，则可以添加
            findViewById<TextView>(R.id.btnInvite).text = getString(
                if (friendModel?.roomId.isNullOrEmpty()) R.string.add_invite_friend else R.string.send_a_message
            )
            //底部按钮的点击事件
            findViewById<TextView>(R.id.btnInvite).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // roomId is read at tap time, not when the listener was set, so a room id
                    // stored later into the same bean is seen here.
                    if (friendModel?.roomId.isNullOrEmpty()) {
                        FriendVerifyFragment.show(supportFragmentManager, friendModel)
                    } else {
                        findViewById<TextView>(R.id.btnInvite).visibility = View.INVISIBLE
                    }
                }
            })
        }
    }
}
