/*
 * Drives the control screen for one audio or video call. It reads an RtcModel from the fragment
 * arguments, looks up the FriendInfo row for the first receiver, and lays out either caller or
 * callee controls. Button taps go to the host through OnEventCall and to VideoChatHelper, and both
 * do nothing until setCallEvents supplies them. The host moves the screen on by calling
 * callingStatus once connected, swappedVoice on a switch to audio, and updateStatus and
 * stopCallTime at the end. The status field records how the call ended and is passed with the
 * model to RtcDaoHelper.saveRtcMessage.
 */
package com.evnovik.im.fragment

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evnovik.im.R
import com.evnovik.im.common.ext.formatSecond
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.ext.loadUrl
import com.evnovik.im.common.utils.LogUtils
import com.evnovik.im.common.utils.SoundPlayUtils
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.model.RtcModel
import com.evnovik.im.rtcclient.AppRTCAudioManager
import com.evnovik.im.utils.RtcDaoHelper
import com.evnovik.im.utils.VideoChatHelper
import kotlinx.android.synthetic.main.fragment_video_control.*
import kotlinx.android.synthetic.main.fragment_video_control.view.*
import org.litepal.crud.DataSupport

/**
 * 视屏通话控制页
 */
class VideoControlFragment : Fragment() {

    companion object {
        private const val MESSAGE_KEY = "message"

        /**
         * Reads back the serialized RtcModel that the arguments hold under MESSAGE_KEY.
         */
        private fun getRtcModel(bundle: Bundle?): RtcModel? {
            return bundle?.getSerializable(MESSAGE_KEY) as RtcModel
        }
    }

    /**
     * Read once, on first access, so the arguments must already hold the model by then. Every
     * property below shares this one instance, and the hang-up paths write the elapsed time back
     * into it.
     */
    private val params by lazy { getRtcModel(arguments) }
    /**
     * Any callType other than exactly "caller", including a missing model, puts the screen in
     * callee mode.
     */
    private val isCaller by lazy { params?.callType == "caller" }
    /**
     * Queried from LitePal on first use and matched against the first receiver only. With no
     * matching row, the avatar, name and blur loads receive null.
     */
    private val friendInfo by lazy {
        DataSupport.where("friend_id = ?", params?.receivers?.get(0))
            .findFirst(FriendInfo::class.java)
    }
    private var callEvents: OnEventCall? = null
    private var videoChatHelper: VideoChatHelper? = null
    /**
     * Public so the host can read or set it. initView sets it to CALLING_START, and the hang-up,
     * refuse and updateStatus paths overwrite it before stopCallTime saves it.
     */
    var status = STATUS.OTHER
    private var audioManager: AppRTCAudioManager? = null
    //是否需要听筒和扬声器切换
    private var speakerPhone: Boolean = false
    private var isVideo: Boolean? = null

    /**
     * These are the call outcomes stored with the message. This fragment itself assigns
     * CALLING_START, CALLING, HANG_UP, REFUSED, B_REFUSED and B_HANG_UP; the other values can only
     * arrive through the public status field.
     */
    enum class STATUS {
        ICE_LOST, CALLING_START, B_NO_ANSWER, HANG_UP, B_HANG_UP, REFUSED, B_REFUSED, CALLING, CONNECT_FAILED, SERVICE_EXCEPTION, OTHER, BLACK, DELETE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_video_control, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Builds and starts the audio manager the first time it is needed, and returns the same
     * instance on later calls. The listener disables the hands-free button while a wired headset
     * or Bluetooth device is the selected output. It enables the button again for any other
     * device.
     */
    private fun getAudioManager(): AppRTCAudioManager? {
        if (audioManager == null) {
            audioManager = AppRTCAudioManager.create(activity?.applicationContext)
            audioManager?.start(object : AppRTCAudioManager.AudioManagerEvents {
                override fun onAudioDeviceChanged(
                    selectedAudioDevice: AppRTCAudioManager.AudioDevice?,
                    availableAudioDevices: Set<AppRTCAudioManager.AudioDevice>?
                ) {
                    when (selectedAudioDevice) {
                        AppRTCAudioManager.AudioDevice.WIRED_HEADSET -> {
                            if (requireView().ivHandsFree != null) {
                                ivHandsFree.isEnabled = false
                            }
                        }
                        AppRTCAudioManager.AudioDevice.BLUETOOTH -> {
                            if (requireView().ivHandsFree != null) {
                                ivHandsFree.isEnabled = false
                            }
                        }
                        else -> {
                            if (requireView().ivHandsFree != null) {
                                ivHandsFree.isEnabled = true
                            }
                        }
                    }
                }
            })

        }
        return audioManager
    }

    /**
     * Fills in the friend's avatar and name, and shows the encryption icon when the room is marked
     * encrypted. It then sets up caller or callee controls and wires every button to the helper or
     * the host.
     */
    private fun initView() {
        ivAvatar.loadAvatar(friendInfo?.avatar)

        if (FriendInfoDao.isEncrypt(params?.roomId ?: "")) {
            tvEncryptIcon.visibility = View.VISIBLE
        }
        tvUserName.text = friendInfo?.showname
        btnOffer.setOnClickListener { videoChatHelper?.handlerIceConnect() }
        // The check is against false, so a missing model (null) leaves the blurred background off,
        // and only a known audio call turns it on here.
        if (isVideo() == false)
            toggleBlur(true)
        // The caller sees hang-up and, for video only, the switch-to-audio button, and a sound is
        // played. The callee sees refuse and answer, plus the switch-to-audio button when the call
        // is video.
        if (isCaller) {
            tvCallStatus.text = getString(R.string.calling_unit)
            status = STATUS.CALLING_START
            tvVideoAudio.visibility = View.VISIBLE
            ivHangUp.visibility = View.VISIBLE
            tvHangUp.visibility = View.VISIBLE
            if (isVideo() == true) {
                tvVideoAudio.visibility = View.VISIBLE
            } else {
                tvVideoAudio.visibility = View.INVISIBLE
            }
            SoundPlayUtils.incomingTelegram()
        } else {
            val typeStr = if (isVideo() == true) getString(R.string.video_call) else getString(R.string.audio_call)
            status = STATUS.CALLING_START
            tvCallStatus.text = getString(R.string.invite_you_to) + typeStr
            tvVideoAudio.visibility = View.INVISIBLE
            ivHangUp.visibility = View.INVISIBLE
            tvHangUp.visibility = View.INVISIBLE
            ivRefused.visibility = View.VISIBLE
            tvRefused.visibility = View.VISIBLE
            ivAnswerCaller.visibility = View.VISIBLE
            tvAnswerCaller.visibility = View.VISIBLE
            if (isVideo() == true) {
                tvVideoAudio2.visibility = View.VISIBLE
            }
        }
        // Disabled after one tap, so the host receives the caller's switch request only once.
        tvVideoAudio.setOnClickListener {
            tvCallStatus.text = getString(R.string.connection_unit)
            tvVideoAudio.isEnabled = false
            callEvents?.onCallerVoiceToggle()
        }
        ivMinimize.setOnClickListener { callEvents?.onMinimize() }
        // Both of the callee's answer buttons disable each other, so only one answer reaches the
        // helper and the host.
        tvVideoAudio2.setOnClickListener {
            tvVideoAudio2.isEnabled = false
            tvVideoAudio2.alpha = 0.5f
            ivAnswerCaller.isEnabled = false
            videoChatHelper?.onSocketPollingConnecting()
            callEvents?.onCalleeVoiceToggle()
        }
        ivCallingChange.setOnClickListener { callEvents?.onCallingVoiceToggle() }
        ivAnswerCaller.setOnClickListener {
            tvCallStatus.text = getString(R.string.connection_unit)
            ivAnswerCaller.isEnabled = false
            tvVideoAudio2.isEnabled = false
            tvVideoAudio2.alpha = 0.5f
            videoChatHelper?.onSocketPollingConnecting()
            callEvents?.onAnswerCaller()
        }
        ivRefused.setOnClickListener {
            status = STATUS.REFUSED
            callEvents?.onRefused()
        }
        // If the peer has joined, the visible timer (tvTime for video, tvTime2 for audio) is
        // copied into the model as text and as seconds, and status becomes CALLING. Otherwise the
        // call never connected and status becomes HANG_UP. Status is always set before the host is
        // notified.
        ivHangUp.setOnClickListener {

            if (videoChatHelper?.isJoin == true) {
                status = STATUS.CALLING
                if (isVideo() == true) {
                    if (requireView().tvTime != null) {
                        params?.run {
                            time = tvTime.text.toString()
                        }
                        params?.run {
                            second = formatSecond(tvTime)
                        }
                    }
                } else {
                    if (requireView().tvTime2 != null) {
                        params?.run {
                            time = tvTime2.text.toString()
                        }
                        params?.run {
                            second = formatSecond(tvTime2)
                        }
                    }
                }
                LogUtils.d("videoControl", params?.time)
            } else {
                status = STATUS.HANG_UP
            }
            callEvents?.onCallHangUp()
        }
        ivCameraChange.setOnClickListener { videoChatHelper?.switchCameraInternal() }
        // A local captured by the listener, starting at true. After the peer joins, the first tap
        // makes it false, calls setAudioEnabled(false) and marks the button selected. A second tap
        // reverses all three.
        var loudSpeaker = true
        ivLoudSpeaker.setOnClickListener {
            if (videoChatHelper?.isJoin == true) {
                loudSpeaker = !loudSpeaker
                videoChatHelper?.setAudioEnabled(loudSpeaker)
                ivLoudSpeaker.isSelected = !loudSpeaker
            } else {
                ToastUtils.getInstance().shortToastOffset(getString(R.string.wait_other_join))
            }

        }

        // Toggles speaker output on the shared audio manager. Before the peer joins, this button
        // and the one above only show a toast and change nothing.
        ivHandsFree.setOnClickListener {
            if (videoChatHelper?.isJoin == true) {
                speakerPhone = !speakerPhone
                getAudioManager()?.setSpeakerphoneOn(speakerPhone)
                ivHandsFree.isSelected = speakerPhone
            } else {
                ToastUtils.getInstance().shortToastOffset(getString(R.string.wait_other_join))
            }

        }

    }

    /**
     * Switches to the in-call layout. It hides the status text and the answer, refuse and switch
     * controls, then shows minimize and hang-up with the given label before choosing video or
     * audio controls.
     */
    private fun initViewVisible(resIdString: String) {
        tvCallStatus.visibility = View.INVISIBLE
        ivRefused.visibility = View.INVISIBLE
        tvRefused.visibility = View.INVISIBLE
        ivAnswerCaller.visibility = View.INVISIBLE
        tvAnswerCaller.visibility = View.INVISIBLE
        tvVideoAudio2.visibility = View.INVISIBLE
        tvVideoAudio.visibility = View.INVISIBLE
        ivMinimize.visibility = View.VISIBLE
        tvHangUp.text = resIdString
        ivHangUp.visibility = View.VISIBLE
        tvHangUp.visibility = View.VISIBLE
        // The video branch shows the camera controls and tvTime, removes the blur and forces the
        // speakerphone on. The audio branch shows tvTime2 and the speaker toggles, keeps the blur
        // and forces the speakerphone off. Either branch creates the audio manager if none exists
        // yet.
        if (isVideo() == true) {
            ivCallingChange.visibility = View.VISIBLE
            tvCallingChange.visibility = View.VISIBLE
            ivCameraChange.visibility = View.VISIBLE
            tvCallingCamera.visibility = View.VISIBLE
            ivAvatar.visibility = View.INVISIBLE
            tvUserName.visibility = View.INVISIBLE
            tvTime.visibility = View.VISIBLE
            toggleBlur(false)
            //第一次添加UI初始化扬声器状态
            speakerPhone = true
            getAudioManager()?.setSpeakerphoneOn(speakerPhone)
        } else {
            ivCallingChange.visibility = View.INVISIBLE
            tvCallingChange.visibility = View.INVISIBLE
            ivCameraChange.visibility = View.INVISIBLE
            tvCallingCamera.visibility = View.INVISIBLE
            tvTime.visibility = View.INVISIBLE
            ivAvatar.visibility = View.VISIBLE
            tvUserName.visibility = View.VISIBLE

            ivLoudSpeaker.visibility = View.VISIBLE
            tvLoudSpeaker.visibility = View.VISIBLE
            ivHandsFree.visibility = View.VISIBLE
            tvHandsFree.visibility = View.VISIBLE
            tvTime2.visibility = View.VISIBLE

            toggleBlur(true)
            //第一次添加UI初始化扬声器状态
            speakerPhone = false
            getAudioManager()?.setSpeakerphoneOn(speakerPhone)
        }
    }

    /**
     * Returns null when the arguments hold no model, so callers compare the result with true or
     * false explicitly.
     */
    private fun isVideo(): Boolean? {
        return params?.isVideo
    }

    /**
     * Called by the host when the call connects: it lays out the in-call controls and starts both
     * timers from zero.
     */
    fun callingStatus() {
        val stop = getString(R.string.hang_up)
        initViewVisible(stop)
        startCallTime()
    }

    /**
     * 计时
     */
    private fun startCallTime() {
        // Both timers get the same elapsed-realtime base, so each counts from this moment. Later,
        // only the one matching the call type is read.
        tvTime.base = SystemClock.elapsedRealtime()
        tvTime2.base = SystemClock.elapsedRealtime()
        tvTime.start()
        tvTime2.start()
    }

    /**
     * Marks the model as an audio call. With the default true, only the blur and the switch
     * buttons change. With false, the full in-call layout is redrawn with the hang-up label.
     */
    fun swappedVoice(isSwappedVoiceSelf: Boolean = true) {
        params?.type = "audio"
        if (isSwappedVoiceSelf) {
            swappedVoiceSelf()
        } else {
            val stop = getString(R.string.hang_up)
            initViewVisible(stop)
        }
    }

    /**
     * 转为语音
     */
    private fun swappedVoiceSelf() {
        toggleBlur(true)
        tvVideoAudio.visibility = View.INVISIBLE
        tvVideoAudio2.visibility = View.INVISIBLE
    }

    /**
     * true loads the friend's avatar into the background, with ic_avatar as the fallback, and
     * shows it with the mask. false hides both with GONE and does not clear the image.
     */
    private fun toggleBlur(toggle: Boolean) {
        if (toggle) {
            ivBackGround.loadUrl(friendInfo?.avatar, R.mipmap.ic_avatar, true)
        }
        ivBackGround.visibility = if (toggle) View.VISIBLE else View.GONE

        ivMask.visibility = if (toggle) View.VISIBLE else View.GONE

    }

    /** 视频时间 */
    fun getTimeToSecond(): Long {
        // Reads the video timer and multiplies by 1000. For example, if formatSecond yields 65,
        // this returns 65000.
        return formatSecond(tvTime) * 1000L
    }

    /**
     * Pushes the audio timer value, scaled by 1000 in the same way, into the helper's second
     * field.
     */
    fun setVideoChatTime() {
        videoChatHelper?.second = formatSecond(tvTime2) * 1000L
    }

    /**
     * With isStop true, the model and the current status are saved before the timers stop; pass
     * false to stop the timers only. The view check skips stopping when the fragment's view is
     * gone.
     */
    fun stopCallTime(isStop: Boolean = true) {
        if (isStop) {
            RtcDaoHelper.saveRtcMessage(params, status)
        }
        if (view?.tvTime != null) {
            tvTime.stop()
            tvTime2.stop()
        }
    }

    /**
     * Called when the call ends from the other side. If the peer had joined, the visible timer is
     * copied into the model and status becomes CALLING. Otherwise the caller records B_REFUSED and
     * the callee records B_HANG_UP.
     */
    fun updateStatus() {
        if (videoChatHelper?.isJoin == true) {
            if (isVideo() == true) {
                if (view?.tvTime != null) {
                    params?.run {
                        time = tvTime.text.toString()
                    }
                    params?.run {
                        second = formatSecond(tvTime)
                    }
                }
            } else {
                if (view?.tvTime2 != null) {
                    params?.run {
                        time = tvTime2.text.toString()
                    }
                    params?.run {
                        second = formatSecond(tvTime2)
                    }
                }
            }
            status = STATUS.CALLING
        } else {
            status = if (isCaller) {
                STATUS.B_REFUSED
            } else {
                STATUS.B_HANG_UP
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so the network warning takes no space while hidden.
     */
    fun setNetWorkState(isShow: Boolean) {
        tvNetWorkState.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    fun setCallingStatus() {
        tvCallStatus.text = getText(R.string.waiting_to_be_answer)
    }

    /**
     * If no manager exists yet, getAudioManager first creates and starts one, which stop then
     * ends. The speakerphone is set back on after stopping.
     */
    fun stopAudio() {
        getAudioManager()?.stop()
        getAudioManager()?.setSpeakerphoneOn(true)
    }

    /**
     * Until this is called, the null-safe calls in every listener do nothing, so the host should
     * call it before the user can tap anything.
     */
    fun setCallEvents(callEvents: OnEventCall, videoChatHelper: VideoChatHelper?) {
        this.callEvents = callEvents
        this.videoChatHelper = videoChatHelper
    }

    /**
     * Implemented by the host, with one method per control. The fragment sets status before
     * calling onCallHangUp and onRefused, so the host can read the outcome.
     */
    interface OnEventCall {
        fun onCallHangUp()
        fun onCallerVoiceToggle()
        fun onCalleeVoiceToggle()
        fun onCallingVoiceToggle()
        fun onAnswerCaller()
        fun onRefused()
        fun onMinimize()
    }
}
