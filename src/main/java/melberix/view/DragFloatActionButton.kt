/*
 * A floating action button that the user can drag anywhere inside its parent and fling with
 * inertia, kept within the parent's bounds minus its own margins. onLayout caches the parent size,
 * and correctPosRange and the fling bounds depend on it. Touch moves shift x/y directly. A fast
 * release hands the velocity to ViewFlinger, which steps an OverScroller once per animation frame.
 * A slow release, or the end of a fling, reports the final position to onPositionChangleListener,
 * and setPoint can restore a position before the next draw.
 */
package melberix.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Interpolator
import android.widget.OverScroller

import androidx.core.view.MarginLayoutParamsCompat
import androidx.core.view.ViewCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 完美拖拽悬浮按钮
 */
class DragFloatActionButton : FloatingActionButton {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // touchSlop is the scaled system slop in pixels, and the VelocityTracker lives for the
        // whole life of the view.
        val configuration: ViewConfiguration = ViewConfiguration.get(context)
        touchSlop = configuration.scaledTouchSlop
        velocityTracker = VelocityTracker.obtain()
        // The scroller uses the quintic ease-out below, so a fling starts fast and slows near its
        // end.
        mScroller = OverScroller(context, sQuinticInterpolator)
    }

    // 最小认定为拖动的距离
    private val touchSlop: Int

    private var lastX = 0f
    private var lastY = 0f
    private var isDrag = false
    private var screenWidth = 0
    private var screenHeight = 0

    /**
     * 用来处理fling
     */
    private var mScroller: OverScroller

    /**
     * Shares mScroller with this view; onTouchEvent calls stop() on each new press and fling() on
     * a fast release.
     */
    private val mViewFlinger: ViewFlinger = ViewFlinger()
    private val velocityTracker: VelocityTracker

    var onPositionChangleListener: OnPositionChangleListener? = null


    /**
     * The cached parent size is 0 until the first layout, so clamping before then gives a range
     * that starts at the margins and ends at or below 0.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val parent = parent
        if (parent is ViewGroup) {
            screenWidth = parent.width
            screenHeight = parent.height
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Every event, including DOWN, goes to the tracker, so UP can compute the release
        // velocity.
        velocityTracker.addMovement(ev)
        val parent = parent
        val eventX = ev.rawX
        val eventY = ev.rawY

        when (ev.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // 通知父布局不要拦截touch事件，使button能接收到事件
                parent.requestDisallowInterceptTouchEvent(true)
                mViewFlinger.stop()
                lastX = eventX
                lastY = eventY
            }

            MotionEvent.ACTION_MOVE -> {
                // The distance is measured from the last point that moved the button, not from the
                // DOWN point. Smaller moves add up: with a slop of 24 px, three 10 px moves are
                // ignored until the total reaches 30 px.
                val dx = eventX - lastX
                val dy = eventY - lastY
                val distance = sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                if (distance < touchSlop) {
                    // Once a drag has started, sub-slop moves are consumed without moving the
                    // button and without calling super.
                    return isDrag || super.onTouchEvent(ev)
                }
                isDrag = true
                // Moves are applied to x/y, which include the translation, and are clamped so the
                // button cannot leave the parent.
                val point = correctPosRange(x + dx, y + dy)
                x = point.x
                y = point.y
                lastX = eventX
                lastY = eventY
            }

            MotionEvent.ACTION_UP -> {
                if (isDrag) {
                    // Clears the pressed state so a drag does not end as a pressed release. isDrag
                    // is reset below, so the final return still passes this UP to super.
                    isPressed = false
                }
                // 1000 gives the velocity in pixels per second. A fling starts only above 1000
                // px/s on either axis.
                velocityTracker.computeCurrentVelocity(1000)
                val yVelocity = velocityTracker.yVelocity
                val xVelocity = velocityTracker.xVelocity
                Log.e("TAG", "xVelocity:$xVelocity yVelocity:$yVelocity")
                if (abs(yVelocity) > 1000 || abs(xVelocity) > 1000) {
                    mViewFlinger.fling(xVelocity.toInt(), yVelocity.toInt())
                } else {
                    // Also reached by a plain tap, because a tap has near-zero velocity.
                    onPositionChangleListener?.positionChange(x, y)
                }
                isDrag = false
            }

            MotionEvent.ACTION_CANCEL -> {
                isDrag = false
            }
        }
        return isDrag || super.onTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        velocityTracker.clear()
    }

    /**
     * Defers the move to the next pre-draw, when layout has set width, height and the parent size
     * that correctPosRange needs. The listener removes itself, so it runs only once.
     */
    fun setPoint(point: PointF) {
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (viewTreeObserver.isAlive) {
                    viewTreeObserver.removeOnPreDrawListener(this)
                }
                val p = correctPosRange(point.x, point.y)
                x = p.x
                y = p.y
                return true
            }
        })
    }

    /**
     * 修正button显示位置，使不能超出屏幕边界
     */
    private fun correctPosRange(x: Float, y: Float): PointF {

        var retX = x
        var retY = y

        val marginStart = (layoutParams as? ViewGroup.MarginLayoutParams)
            ?.let { MarginLayoutParamsCompat.getMarginStart(it) } ?: 0
        val marginEnd = (layoutParams as? ViewGroup.MarginLayoutParams)
            ?.let { MarginLayoutParamsCompat.getMarginEnd(it) } ?: 0
        val marginTop = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        val marginBottom = (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0

        // 修正横坐标
        if (retX < marginStart) {    // 左边界
            retX = marginStart.toFloat()
        } else if (retX > screenWidth - width - marginEnd) {    // 右边界
            retX = (screenWidth - width - marginEnd).toFloat()
        }

        // 修正纵坐标
        if (retY < marginTop) { // 上边界
            retY = marginTop.toFloat()
        } else if (retY > screenHeight - height - marginBottom) {    // 下边界
            retY = (screenHeight - height - marginBottom).toFloat()
        }
        return PointF(retX, retY)
    }

    /**
     * Drives a fling one animation frame at a time until the scroller finishes, then reports the
     * resting position.
     */
    inner class ViewFlinger : Runnable {
        private var mEatRunOnAnimationRequest: Boolean = false
        private var mReSchedulePostAnimationCallback: Boolean = false
        override fun run() {

            // While run() is executing, postOnAnimation only records a request. Afterwards
            // enableRunOnAnimationRequests posts once, so each frame schedules at most one
            // callback.
            disableRunOnAnimationRequests()
            if (mScroller.computeScrollOffset()) {
                Log.e("TAG", "currY:${mScroller.currX},currY:${mScroller.currY}")
                x = mScroller.currX.toFloat()
                y = mScroller.currY.toFloat()
                postOnAnimation()
            } else {
                //计算动画结束的位置
                onPositionChangleListener?.positionChange(x, y)
            }
            enableRunOnAnimationRequests()

        }

        fun fling(velocityX: Int, velocityY: Int) {
            val marginStart = (layoutParams as? ViewGroup.MarginLayoutParams)
                ?.let { MarginLayoutParamsCompat.getMarginStart(it) } ?: 0
            val marginEnd = (layoutParams as? ViewGroup.MarginLayoutParams)
                ?.let { MarginLayoutParamsCompat.getMarginEnd(it) } ?: 0
            val marginTop = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
            val marginBottom = (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
            // The fling bounds match correctPosRange, so the scroller stops at the same edges a
            // drag would. The start point is truncated to whole pixels.
            mScroller.fling(
                x.toInt(),
                y.toInt(),
                velocityX,
                velocityY,
                marginStart,
                screenWidth - marginEnd - width,
                marginTop,
                screenHeight - marginBottom - height
            )
            postOnAnimation()
        }

        /**
         * Cancels any queued frame and ends the scroller at once, so a new press halts a running
         * fling where it is.
         */
        fun stop() {
            removeCallbacks(this)
            mScroller.abortAnimation()
        }

        private fun disableRunOnAnimationRequests() {
            mReSchedulePostAnimationCallback = false
            mEatRunOnAnimationRequest = true
        }

        private fun enableRunOnAnimationRequests() {
            mEatRunOnAnimationRequest = false
            if (mReSchedulePostAnimationCallback) {
                postOnAnimation()
            }
        }


        fun postOnAnimation() {
            if (mEatRunOnAnimationRequest) {
                mReSchedulePostAnimationCallback = true
            } else {
                // Removing first keeps at most one copy of this runnable queued.
                removeCallbacks(this)
                ViewCompat.postOnAnimation(this@DragFloatActionButton, this)

            }
        }
    }


    companion object {
        var sQuinticInterpolator: Interpolator = object : Interpolator {
            override fun getInterpolation(t: Float): Float {
                var f = t
                f -= 1.0f
                // Computes (t−1)^5 + 1, which maps 0 to 0 and 1 to 1; t = 0.5 already gives
                // 0.96875.
                return f * f * f * f * f + 1.0f
            }
        }
    }

    /**
     * Called with the button's x/y (translation included) after a slow release or when a fling
     * comes to rest.
     */
    interface OnPositionChangleListener {
        fun positionChange(x: Float, y: Float)
    }
}
