/*
 * Shows a minimised call as a system overlay window. setEglContext picks between a remote-video
 * renderer and a running timer, show wraps either in a clickable frame added to the WindowManager,
 * and removeFloatingView tears it down. The renderer, the helper and the frame are shared between
 * these steps, and FloatVideoWindowManager.isRunning follows whether a frame is attached. A tap,
 * swappedVoice and onDestroy all go through removeFloatingView.
 */
package com.evnovik.im.service

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Binder
import android.os.Build
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.FrameLayout
import com.evnovik.im.activity.VoipActivity
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.utils.FloatVideoWindowManager
import com.evnovik.im.utils.VideoChatHelper
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

/**
 * The floating window of a minimised one-to-one call, bound by VoipActivity: the remote video while a video
 * call is connected, else the elapsed call time. A tap on it brings back the call screen.
 */
class FloatVideoWindowService : Service() {
    /**
     * Lazy, so the system service is fetched on first use.
     */
    private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private var floatingView: View? = null
    private var renderer: SurfaceViewRenderer? = null
    /**
     * Kept so removeFloatingView can detach the remote proxy from the renderer it is about to
     * release.
     */
    private var helper: VideoChatHelper? = null

    override fun onBind(intent: Intent): MyBinder = MyBinder()

    inner class MyBinder : Binder() {
        val service: FloatVideoWindowService
            get() = this@FloatVideoWindowService
    }

    fun setEglContext(rootEglBase: EglBase?, videoChatHelper: VideoChatHelper) {
        helper = videoChatHelper
        // isJoin is a nullable Boolean, so only an explicit true counts as joined; null or false
        // shows the timer instead.
        if (videoChatHelper.videoCallEnabled && videoChatHelper.isJoin == true) {
            val view = SurfaceViewRenderer(this)
            // Uses the call's EGL context to draw the remote frames in this view.
            view.init(rootEglBase?.eglBaseContext, null)
            videoChatHelper.remoteProxyRenderer?.setTarget(view)
            renderer = view
            show(view, 90f, 160f)
        } else {
            showTime(videoChatHelper.second)
        }
    }

    /** The call went to voice: the video gives way to the running time. */
    fun swappedVoice(second: Long) {
        removeFloatingView()
        showTime(second)
    }

    private fun showTime(second: Long) {
        val time = Chronometer(this)
        time.setTextColor(Color.WHITE)
        time.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32))
        time.setPadding(24, 16, 24, 16)
        // second is subtracted from the millisecond clock, so it is taken as milliseconds: a value
        // of 65000 shows 01:05.
        time.base = SystemClock.elapsedRealtime() - second
        time.start()
        // Zero sizes mean WRAP_CONTENT in show, so the timer box fits its text.
        show(time, 0f, 0f)
    }

    private fun show(content: View, widthDp: Float, heightDp: Float) {
        val frame = FrameLayout(this)
        frame.addView(content)
        // Removes the window first, releasing any renderer, then brings back VoipActivity.
        // NEW_TASK is needed because a Service starts the activity outside any task.
        frame.setOnClickListener {
            removeFloatingView()
            startActivity(Intent(this, VoipActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        val params = WindowManager.LayoutParams()
        // TYPE_APPLICATION_OVERLAY is used from Android O on and the older phone type before it;
        // both need the overlay permission.
        params.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        // Not focusable and not touch-modal, so the keyboard and any touches outside the small
        // window stay with the app beneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        params.format = PixelFormat.RGBA_8888
        params.gravity = Gravity.END or Gravity.TOP
        params.width = if (widthDp > 0) DisplayUtils.dp2px(this, widthDp) else WindowManager.LayoutParams.WRAP_CONTENT
        params.height = if (heightDp > 0) DisplayUtils.dp2px(this, heightDp) else WindowManager.LayoutParams.WRAP_CONTENT
        // Anchored at the top end corner, 40 dp down; x stays 0.
        params.y = DisplayUtils.dp2px(this, 40f)
        windowManager.addView(frame, params)
        floatingView = frame
        FloatVideoWindowManager.isRunning = true
    }

    private fun removeFloatingView() {
        // The proxy is detached before the renderer is released, so no frame is sent into a
        // released view.
        renderer?.let {
            helper?.remoteProxyRenderer?.setTarget(null)
            it.release()
        }
        renderer = null
        // removeViewImmediate detaches at once, so a new window can be added straight after, as
        // swappedVoice does.
        floatingView?.let { windowManager.removeViewImmediate(it) }
        floatingView = null
        FloatVideoWindowManager.isRunning = false
    }

    override fun onDestroy() {
        super.onDestroy()
        removeFloatingView()
    }
}
