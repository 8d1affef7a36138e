/*
 * Runs the on-screen controls of a multi-party call and forwards user actions through the optional
 * OnCallControlEvent listener. The host calls startCall once the call begins: it sets isStartCall,
 * starts the chronometer from zero and unlocks the speaker and mute toggles, which otherwise only
 * show a wait toast. Hanging up reports the chronometer's value, and getCallTime gives it in
 * milliseconds. Speaker mode goes through a lazily created AppRTCAudioManager that stopAudio
 * stops. callNum, set by setupCallNum and read by initView and the add button, blocks adding
 * participants once it reaches 4.
 */
package com.evnovik.im.multirtc

import android.content.DialogInterface
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.gyf.immersionbar.ImmersionBar
import com.gyf.immersionbar.components.SimpleImmersionFragment
import com.evnovik.im.common.ext.formatSecond
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.R
import com.evnovik.im.rtcclient.AppRTCAudioManager

class CallControlFragment(val onCallControlEvent: OnCallControlEvent? = null) : SimpleImmersionFragment(), View.OnClickListener {

    /**
     * Renames the property getter on the JVM so it does not clash with the explicit isStartCall()
     * function further down, which returns the same value.
     */
    @get:JvmName("isStartCallValue")
    var isStartCall: Boolean = false
        private set
    /**
     * Speaker, video and mic all start on; video is then taken from the arguments in initView, and
     * callNum comes only from setupCallNum.
     */
    private var speakerPhone: Boolean = true
    private var isOpenVideo: Boolean = true
    private var micEnabled: Boolean = true
    private var callNum: Int = 0

    companion object {
        const val KEY_OPEN_VIDEO = "isOpenVideo"
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).titleBar(requireView().findViewById(R.id.vStatusBarH)).keyboardEnable(true).init()
    }

    /**
     * Keeps the video toggle's selection and label and the camera-switch visibility in step with
     * isOpenVideo; the fragment's view must already exist.
     */
    private fun setOpenVideo(openVideo: Boolean) {
        isOpenVideo = openVideo
        requireView().findViewById<ImageView>(R.id.ivCameraChange).visibility = if (isOpenVideo) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.tvOpenVideo).isSelected = isOpenVideo
        requireView().findViewById<TextView>(R.id.tvOpenVideo).text = getString(if (isOpenVideo) R.string.close_video else R.string.open_video)
    }

    private var audioManager: AppRTCAudioManager? = null

    /**
     * Creates and starts the manager on first use, then on every call re-applies the current
     * speakerPhone value, so callers get it in the mode this fragment holds.
     */
    private fun getAudioManager(): AppRTCAudioManager? {
        if (audioManager == null) {
            audioManager = AppRTCAudioManager.create(activity?.applicationContext)
            audioManager?.start(object : AppRTCAudioManager.AudioManagerEvents {
                override fun onAudioDeviceChanged(selectedAudioDevice: AppRTCAudioManager.AudioDevice?, availableAudioDevices: MutableSet<AppRTCAudioManager.AudioDevice>) {
                    when (selectedAudioDevice) {
                        // With Bluetooth or a wired headset selected, the hands-free toggle is
                        // disabled; any other device enables it again.
                        AppRTCAudioManager.AudioDevice.BLUETOOTH, AppRTCAudioManager.AudioDevice.WIRED_HEADSET -> {
                            requireView().findViewById<TextView>(R.id.tvHandsFree)?.isEnabled = false
                        }
                        else -> {
                            requireView().findViewById<TextView>(R.id.tvHandsFree)?.isEnabled = true
                        }
                    }
                }
            })
        }
        audioManager?.setSpeakerphoneOn(speakerPhone)
        return audioManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_call_control, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        requireView().findViewById<ImageView>(R.id.ivMinimize).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivAddFriend).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivCameraChange).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvOpenVideo).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivHangUp).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvMute).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvHandsFree).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvHandsFree).isSelected = speakerPhone
        // Video defaults to on when there are no arguments or no KEY_OPEN_VIDEO entry.
        setOpenVideo(arguments?.getBoolean(KEY_OPEN_VIDEO, true) ?: true)
        // At 4 or more participants the add button is dimmed to half opacity; it stays clickable
        // and then shows the limit dialog.
        requireView().findViewById<ImageView>(R.id.ivAddFriend)?.alpha = if (callNum < 4) 1.0f else 0.5f
    }

    interface OnCallControlEvent {
        fun onAddFriend()

        //仅在开启视频时可见
        fun onCameraChange()

        fun onHangUp(duration: Int)

        fun onMicEnabled(micEnabled: Boolean)

        fun onMinimize()

        fun onOpenVideo(openVideo: Boolean)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivMinimize -> onCallControlEvent?.onMinimize()
            R.id.ivAddFriend -> {
                // Same threshold of 4 as the dimming in initView and setupCallNum; the dialog text
                // is formatted with that number.
                if (callNum < 4) {
                    onCallControlEvent?.onAddFriend()
                } else {
                    DialogHelper.showSimpleDialog(
                        requireContext(), getString(R.string.temporarily_support_up_to_9_simultaneous_voice_calls, 4),
                        getString(R.string.button_ok), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                    ).apply {
                        DialogHelper.setNegativeButtonColor(
                            this,
                            ContextCompat.getColor(requireContext(), R.color.color_3478F6)
                        )
                    }.show()
                }
            }
            R.id.ivCameraChange -> onCallControlEvent?.onCameraChange()
            R.id.tvOpenVideo -> {
                // The listener gets the new value before the button updates: with video on it
                // receives false, then the button switches to the open_video label.
                onCallControlEvent?.onOpenVideo(!isOpenVideo)
                setOpenVideo(!isOpenVideo)
            }
            R.id.ivHangUp -> {
                // The duration is formatSecond's result for the chronometer only after startCall;
                // hanging up before that reports 0.
                onCallControlEvent?.onHangUp(
                    if (isStartCall && requireView().findViewById<Chronometer>(R.id.tvTime) != null) {
                        formatSecond(requireView().findViewById(R.id.tvTime))
                    } else {
                        0
                    }
                )
            }
            R.id.tvHandsFree -> {
                // Speaker and mute toggles change state only after startCall; before that the
                // click leaves the state as it is.
                if (isStartCall) {
                    speakerPhone = !speakerPhone
                    getAudioManager()?.setSpeakerphoneOn(speakerPhone)
                    requireView().findViewById<TextView>(R.id.tvHandsFree).isSelected = speakerPhone
                } else {
                    //显示"等待对方加入"
                    ToastUtils.getInstance().shortToastOffset(getString(R.string.wait_other_join))
                }
            }
            R.id.tvMute -> {
                if (isStartCall) {
                    micEnabled = !micEnabled
                    onCallControlEvent?.onMicEnabled(micEnabled)
                    // The mute button is shown selected while the microphone is off.
                    requireView().findViewById<TextView>(R.id.tvMute).isSelected = !micEnabled
                } else {
                    //显示"等待对方加入"
                    ToastUtils.getInstance().shortToastOffset(getString(R.string.wait_other_join))
                }
            }
        }
    }

    fun startCall() {
        // Later calls do nothing, so the chronometer base is set once and the hint toast appears
        // at most once per fragment.
        if (!isStartCall) {
            isStartCall = true
            startCallTime()

            if (AppSharePre.isFirstUseRTCList()) {
                //首次使用时,toast提醒双击屏幕可进入全屏
                ToastUtils.getInstance().showDoubleClickHintToast(getString(R.string.double_click_the_screen_to_enter_the_full_screen))
            }
        }
    }

    fun isStartCall(): Boolean {
        return isStartCall
    }

    private fun startCallTime() {
        // Setting the base to the current elapsed time makes the display start from zero.
        requireView().findViewById<Chronometer>(R.id.tvTime).base = SystemClock.elapsedRealtime()
        requireView().findViewById<Chronometer>(R.id.tvTime).visibility = View.VISIBLE
        requireView().findViewById<Chronometer>(R.id.tvTime).start()
    }

    fun stopCallTime() {
        requireView().findViewById<Chronometer>(R.id.tvTime)?.stop()
    }

    fun stopAudio() {
        getAudioManager()?.stop()
        //恢复为扬声器模式
        getAudioManager()?.setSpeakerphoneOn(true)
    }

    fun getCallTime(): Long {
        // Turns formatSecond's result into milliseconds, so 75 becomes 75000; unlike hang-up, this
        // reads the chronometer whether or not the call started.
        return formatSecond(requireView().findViewById(R.id.tvTime)) * 1000L
    }

    /**
     * Before the view exists only the count is kept; initView applies it.
     */
    fun setupCallNum(callNum: Int) {
        this.callNum = callNum
        // When the view already exists, the add button's opacity updates at once, using the same
        // threshold of 4.
        view?.findViewById<ImageView>(R.id.ivAddFriend)?.alpha = if (callNum < 4) 1.0f else 0.5f
    }
}
