package com.evnovik.im.multirtc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.gyf.immersionbar.ImmersionBar
import com.gyf.immersionbar.components.SimpleImmersionFragment
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.utils.SoundPlayUtils
import com.evnovik.im.common.widget.RoundImageView
import com.evnovik.im.R
import com.rendara.lib_rtc.notice.RoomParam
import com.rendara.lib_rtc.rtcws.model.User

class CallInviteFragment(val event: OnCallInviteEvent? = null) : SimpleImmersionFragment(), View.OnClickListener {

    companion object {

        const val KEY_ROOM_PARAM = "RoomParam"

    }

    val busyTask = Runnable {
        event?.onBusy()
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .titleBar(requireView().findViewById(R.id.vStatusBarH))
            .keyboardEnable(true)
            .init()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_call_invite, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setOnTouchListener { _, _ ->
            // 触摸界面即停止响铃，并拦截触摸事件
            SoundPlayUtils.stopPlay()
            true
        }
        // Unless the call is answered within 30 s (30 * 1000 ms), busyTask reports busy. Only
        // answering removes it, so minimizing or refusing leaves it scheduled. It is posted before
        // initView, so it runs even when the arguments are missing.
        view.postDelayed(busyTask, 30 * 1000L)
        initView()
    }

    private fun initView() {

        // Without a RoomParam argument, nothing is filled in and no button gets a click listener.
        val roomParam = arguments?.getParcelable<RoomParam>(KEY_ROOM_PARAM) ?: return

        val sender = roomParam.sender
        // The sender is excluded from the member list and count, so a callList of 4 that includes
        // the sender shows 3.
        val callList = roomParam.callList.filter { it.userId != sender.userId }

        requireView().findViewById<RoundImageView>(R.id.ivAvatar).loadAvatar(sender.avatar)
        requireView().findViewById<TextView>(R.id.tvUserName).run {
            text = sender.name
        }
        requireView().findViewById<TextView>(R.id.tvInviteHint).run {
            // Any media type other than audio or video leaves the hint text empty.
            text = when (roomParam.mediaType) {
                "audio" -> {
                    context.getString(R.string.invite_you_to_a_voice_call)
                }
                "video" -> {
                    context.getString(R.string.invite_you_to_a_video_call)
                }
                else -> { "" }
            }
        }
        requireView().findViewById<TextView>(R.id.tvCallNumHint).run {
            text = context.getString(R.string._more_people_are_on_the_phone, callList.size)
        }

        setupMemberList(callList)

        if (roomParam.mediaType == "video") {
            requireView().findViewById<ImageView>(R.id.ivAnswerCaller).setImageResource(R.drawable.select_green_video_btn_rtc)
        } else {
            requireView().findViewById<ImageView>(R.id.ivAnswerCaller).setImageResource(R.drawable.select_green_phone_btn_rtc)
        }

        requireView().findViewById<ImageView>(R.id.ivMinimize).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivRefused).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivAnswerCaller).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Every button stops the ringtone before its callback runs.
        SoundPlayUtils.stopPlay()
        when(v.id){
            R.id.ivMinimize -> {
                // 收起
                event?.onMinimize()
            }
            R.id.ivRefused -> {
                // 拒接
                event?.onRefused()
            }
            R.id.ivAnswerCaller -> {
                view?.removeCallbacks(busyTask)
                // 接听
                event?.onAnswerCaller()
            }
        }
    }

    private fun setupMemberList(callList: List<User>) {
        callList.forEachIndexed { index, user ->
            if (index < 5) {
                requireView().findViewById<LinearLayout>(R.id.llMemberList1).addView(generateMemberItem(user))
            } else {
                requireView().findViewById<LinearLayout>(R.id.llMemberList2).addView(generateMemberItem(user))
            }
        }
    }

    private fun generateMemberItem(user: User): View {
        // Inflating with a null parent drops the item root's layout params, so addView gives it
        // the LinearLayout defaults.
        val item = LayoutInflater.from(requireContext()).inflate(R.layout.item_call_invite_member, null)
        item.findViewById<RoundImageView>(R.id.ivAvatar).loadAvatar(user.avatar)
        return item
    }

    /**
     * onBusy fires from busyTask when the invite goes unanswered. The other callbacks map
     * one-to-one to the three buttons.
     */
    interface OnCallInviteEvent {

        fun onAnswerCaller()

        fun onRefused()

        fun onMinimize()

        fun onBusy()

    }

}
