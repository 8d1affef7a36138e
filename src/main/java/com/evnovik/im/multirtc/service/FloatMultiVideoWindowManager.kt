/*
 * Shows a small draggable overlay window for an ongoing multi-party call and reopens
 * MultiVideoActivity when it is tapped. startFloatingView inflates the layout and adds it to the
 * WindowManager with the lazily built overlay params. It then shows either the running call timer
 * or the status text, and callingStatus later switches between the two. onTouch moves the window
 * by changing the shared wmParams and snaps it to the nearer side on release. removeFloatingView
 * takes the window down and clears the companion isRunning flag.
 */
package com.evnovik.im.multirtc.service

import android.animation.ValueAnimator
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isGone
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.ScreenUtils
import com.evnovik.im.R
import com.evnovik.im.multirtc.MultiVideoActivity

class FloatMultiVideoWindowManager(private val context: Context) : View.OnTouchListener {
    /**
     * Raw screen coordinates of the previous touch event during a drag; each ACTION_MOVE shifts
     * the window by the difference from these, then overwrites them.
     */
    private var mTouchStartX = 0
    private var mTouchStartY = 0
    private var mTouchCurrentX = 0
    private var mTouchCurrentY = 0

    /**
     * Down and release points of the gesture, compared on ACTION_UP to tell a drag from a tap.
     */
    private var mStartX = 0
    private var mStartY = 0
    private var mStopX = 0
    private var mStopY = 0

    private var flVoiceLayout: LinearLayout? = null
    private var tvTime: Chronometer? = null
    private var tvStatus: TextView? = null

    private val mWindowManager: WindowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }
    /**
     * Built on first access, which is the addView call in startFloatingView after mFloatingLayout
     * has been inflated, so the layout context used below is set by then.
     */
    private val wmParams: WindowManager.LayoutParams by lazy {
        val params = WindowManager.LayoutParams()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // android8.0+
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE
        }
        params.flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or  //不获取焦点，不影响事件响应，例如返回键失效
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH //可接收窗口外的事件

        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Top-start gravity makes x and y offsets from the screen's left and top edges, which the
        // drag and snap code relies on.
        params.gravity = Gravity.START or Gravity.TOP
        params.format = PixelFormat.RGBA_8888

        //默认显示在右边偏上位置
        val screenWidthPixels = DisplayUtils.getScreenWidthPixelsFromResource(mFloatingLayout?.context)
        val topDp = DisplayUtils.dp2px(mFloatingLayout?.context, 40f)
        val rightVideoDp = DisplayUtils.dp2px(mFloatingLayout?.context, 80f)
        // For example, with a 1080 px wide screen and 80 dp converting to 240 px, the window
        // starts at x = 840.
        params.x = screenWidthPixels - rightVideoDp
        params.y = topDp
        params
    }
    private var mFloatingLayout: View? = null //浮动窗口按钮
    /**
     * Cached in startFloatingView; onTouch uses them to pick the snap side and to keep the window
     * below the status bar.
     */
    private var screenWidth = 0
    private var statusBarHeight = 0
    private var isVideo = false
    private var isMove = false

    /**
     * Pair each call with removeFloatingView, because mFloatingLayout is overwritten here and only
     * the view it currently holds can be removed later.
     */
    fun startFloatingView(calling: Boolean, second: Long) {
        isRunning = true
        statusBarHeight =
            ScreenUtils.getStatusBarHeight(context)
        screenWidth = context.resources.displayMetrics.widthPixels
        mFloatingLayout = LayoutInflater.from(context).inflate(R.layout.floating_multi_video_view, null)

        flVoiceLayout = mFloatingLayout?.findViewById(R.id.flVoiceLayout)
        tvStatus = mFloatingLayout?.findViewById(R.id.tvStatus)
        tvTime = mFloatingLayout?.findViewById(R.id.tvTime)

        mWindowManager.addView(mFloatingLayout, wmParams)
        flVoiceLayout?.setOnClickListener {
            switchAct()
        }
        flVoiceLayout?.setOnTouchListener(this)
        initVoice(second, calling)
    }

    fun switchAct() {
        removeFloatingView()
        restart()
    }

    private fun restart() {
        val intent = Intent(context, MultiVideoActivity::class.java)
        // NEW_TASK is needed because the context here may be the application context passed by the
        // service rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntent.getActivity(context, 0, intent, 0)
        // Sending can fail, for example if the PendingIntent was cancelled; the error is only
        // printed and the overlay stays removed.
        try {
            pi.send()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initVoice(second: Long, calling: Boolean) {
        tvStatus?.isGone = calling
        tvTime?.isGone = !calling
        if (calling) {
            // Moving the base back by second milliseconds makes the chronometer show that much
            // time as already elapsed, e.g. 65000 shows 01:05.
            tvTime?.base = SystemClock.elapsedRealtime() - second
            tvTime?.start()
        }
    }

    fun callingStatus(calling: Boolean) {
        // Passing 0 makes the timer start from 00:00 when switching to calling.
        initVoice(0, calling)
    }

    /**
     * Returns isMove, which is false on ACTION_DOWN and ACTION_MOVE because it is only set on
     * release, so the view still receives the gesture; on ACTION_UP a shift of 10 px or more
     * returns true, consuming the event so the click listener does not fire.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        val mTouchX = event?.rawX?.toInt() ?: 0
        val mTouchY = event?.rawY?.toInt() ?: 0
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                isMove = false
                mTouchStartX = mTouchX
                mTouchStartY = mTouchY
                mStartX = mTouchStartX
                mStartY = mTouchStartY
            }

            MotionEvent.ACTION_MOVE -> {
                mTouchCurrentX = mTouchX
                mTouchCurrentY = mTouchY
                // The window follows the finger by the delta since the last event, then y is
                // clamped below the status bar, e.g. y = 20 with a 60 px bar becomes 60.
                wmParams.x += mTouchCurrentX - mTouchStartX
                wmParams.y += mTouchCurrentY - mTouchStartY
                wmParams.y =
                    if (wmParams.y < statusBarHeight) statusBarHeight else wmParams.y
                mWindowManager.updateViewLayout(mFloatingLayout, wmParams)
                mTouchStartX = mTouchCurrentX
                mTouchStartY = mTouchCurrentY
            }

            MotionEvent.ACTION_UP -> {
                mStopX = mTouchX
                mStopY = mTouchY
                // Measured from the down point, so a drag that ends near where it started still
                // counts as a tap.
                if (Math.abs(mStartX - mStopX) >= 10 || Math.abs(mStartY - mStopY) >= 10) {
                    isMove = true
                }
                if (isMove) {
                    // Snaps by release point over 155 ms: on a 1080 px screen, releasing at x =
                    // 700 animates to 1080 minus the view width, and releasing at x = 300 animates
                    // to 0.
                    if (mStopX >= screenWidth / 2) {
                        mFloatingLayout?.let {
                            val animator = ValueAnimator.ofInt(
                                wmParams.x,
                                screenWidth - it.width
                            ).setDuration(155L)
                            animator.addUpdateListener { animation ->
                                val value = animation.animatedValue as Int
                                wmParams.x = value
                                mStopX = wmParams.x
                                // The window may be removed while the animation runs, and updating
                                // a detached view would throw, so updates are skipped then.
                                if (it.isAttachedToWindow) {
                                    mWindowManager.updateViewLayout(it, wmParams)
                                }
                            }
                            animator.start()
                        }
                    } else {
                        mFloatingLayout?.let {
                            val animator = ValueAnimator.ofInt(wmParams.x, 0).setDuration(155L)
                            animator.addUpdateListener { animation ->
                                val value = animation.animatedValue as Int
                                wmParams.x = value
                                mStopX = wmParams.x
                                if (it.isAttachedToWindow) {
                                    mWindowManager.updateViewLayout(it, wmParams)
                                }
                            }
                            animator.start()
                        }
                    }
                }
            }
        }
        return isMove
    }

    fun removeFloatingView() {
        isRunning = false
        tvTime?.stop()
        // Nulling the layout turns later calls, such as switchAct followed by the service's
        // onDestroy, into no-ops.
        if (mFloatingLayout != null) {
            mWindowManager.removeViewImmediate(mFloatingLayout)
            mFloatingLayout = null
        }
    }

    companion object {
        /**
         * Process-wide flag, true between startFloatingView and removeFloatingView, readable
         * without an instance.
         */
        var isRunning = false
    }
}
