/*
 * Runs a full-screen camera screen where a tap takes a photo and a long press records a video,
 * then shows a preview and returns the result to the caller. A RecordedButton drives capture
 * through MediaRecorderHelper. A Handler hides the camera controls and, while recording, polls the
 * recorded duration to move the button's progress. When recording ends, the stop is delayed,
 * saving runs off the UI thread, and then either the video loops in MyVideoView or the camera
 * comes back if no frame can be read from the file. Confirming puts the saved list in the result
 * under "list" with RESULT_OK, and onDestroy calls stopRecordUnSave unless that result was sent.
 */
package com.evnovik.im.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import com.smarx.notchlib.NotchScreenManager
import com.evnovik.im.R
import com.evnovik.im.base.BaseActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.utils.VoipUtils
import com.evnovik.im.core.database.dao.GroupDao
import com.evnovik.im.core.database.dao.GroupMemberDao
import com.evnovik.im.helper.MediaRecorderHelper
import com.evnovik.im.helper.SendHelper
import com.evnovik.im.helper.SendUtils
import com.evnovik.im.views.MyVideoView
import com.evnovik.im.views.RecordedButton
import kotlinx.android.synthetic.main.activity_trends_media_recorder.*
import java.io.Serializable

class TrendsMediaRecorderActivity : BaseActivity() {

    companion object {
        /**
         * Used as rbStart's maximum, while each progress tick sets mediaRecorderHelper.duration,
         * so both values must use the same unit.
         */
        private const val RECORDER_TIME: Int = 11000//录制时间
        private const val HIDE_CAMERA_CLOSE_CODE = 13
        private const val HANDLER_RECORD = 200
        private const val FRIEND_ID_KEY = "friendId"
        private const val ROOM_ID_KEY = "roomId"
        private const val IS_ENCRYPT = "isEncrypt"

        /**
         * Returns without launching while VoipUtils.isCalling is true; otherwise the caller gets
         * the result under PostTrendsActivity.REQUEST_CODE_PHOTO.
         */
        fun start(context: Activity, isEncrypt: Boolean = false) {
            if (VoipUtils.isCalling) {
                return
            }
            context.startActivityForResult(
                Intent(context, TrendsMediaRecorderActivity::class.java)
                    .putExtra(IS_ENCRYPT, isEncrypt)
                , PostTrendsActivity.REQUEST_CODE_PHOTO
            )
        }
    }

    /**
     * Becomes true only when a result intent has been set, and onDestroy reads it to decide
     * whether to call stopRecordUnSave.
     */
    private var isSend: Boolean = false
    private var mediaRecorderHelper: MediaRecorderHelper? = null
    /**
     * Starts true and is false only from a long press until lift or over, so the HANDLER_RECORD
     * loop stops re-posting once it flips back.
     */
    private var isRecordedOver = true

    /**
     * HANDLER_RECORD re-posts itself every 30 ms while recording, so each tick reads the current
     * duration (0 if there is no helper) into rbStart.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == HIDE_CAMERA_CLOSE_CODE) {
                hideCameraClose()
            } else if (msg.what == HANDLER_RECORD) {
                if (!isRecordedOver) {
                    rbStart.setProgress(mediaRecorderHelper?.duration ?: 0f)
                    sendEmptyMessageDelayed(HANDLER_RECORD, 30)
                }
            }
        }
    }

    private fun hideCameraClose() {
        ivCameraClose.visibility = View.INVISIBLE
        ivAblum.visibility = View.INVISIBLE
        ivCameraToggle.visibility = View.INVISIBLE
        tvTakeTips.visibility = View.GONE
    }

    /**
     * Stops and releases the video before hiding it, so a looping preview does not keep playing
     * behind the camera.
     */
    private fun hideVideoClose() {
        videoView.visibility = View.GONE
        videoView.stop()
        videoView.release()
        ivPhoto.visibility = View.GONE
        ivVideoClose.visibility = View.GONE
        ivVideoSuccess.visibility = View.GONE
        ivSave.visibility = View.GONE
    }

    /**
     * Drops the current recording and restarts the preview before swapping the controls back; it
     * serves both the close button and the too-short-recording path.
     */
    private fun videoClosed() {
        mediaRecorderHelper?.stopRecordUnSave()
        mediaRecorderHelper?.startPreView()
        hideVideoClose()
        showCameraClose()
    }

    /**
     * Resets the progress to 0 so the next recording starts from an empty button.
     */
    private fun showCameraClose() {
        surfaceView.visibility = View.VISIBLE
        rbStart.setProgress(0f)
        rbStart.visibility = View.VISIBLE
        ivCameraClose.visibility = View.VISIBLE
        ivAblum.visibility = View.VISIBLE
        ivCameraToggle.visibility = View.VISIBLE
        tvTakeTips.visibility = View.VISIBLE
    }

    override fun initView() {
        rbStart.setMax(RECORDER_TIME)
        mediaRecorderHelper = MediaRecorderHelper(surfaceView, this)
        rbStart.setOnGestureListener(object : RecordedButton.OnGestureListener {

            // Controls are hidden through the handler message, and the scale type depends on which
            // callback the helper invokes for the captured bitmap.
            override fun onClick() {
                handler.sendEmptyMessage(HIDE_CAMERA_CLOSE_CODE)
                mediaRecorderHelper?.takePicture(object : MediaRecorderHelper.TakePhotoCallback {
                    override fun onTakePhoto(bitmap: Bitmap?) {
                        ivPhoto.scaleType = ImageView.ScaleType.FIT_XY
                        ivPhoto.setImageBitmap(bitmap)
                        showVideoClose()
                    }

                    override fun onTakeFitCenterPhoto(bitmap: Bitmap?) {
                        ivPhoto.scaleType = ImageView.ScaleType.FIT_CENTER
                        ivPhoto.setImageBitmap(bitmap)
                        showVideoClose()
                    }
                })
            }

            // isRecordedOver is cleared before recording starts, so the first HANDLER_RECORD tick
            // keeps looping; polling begins on the UI thread only after startRecord returns on the
            // background thread.
            override fun onLongClick() {
                isRecordedOver = false
                handler.sendEmptyMessage(HIDE_CAMERA_CLOSE_CODE)
                doAsync {
                    mediaRecorderHelper?.startRecord()
                    runOnUiThread {
                        handler.sendEmptyMessage(HANDLER_RECORD)
                    }
                }
            }

            // A finger lift and the onOver event both end recording in the same way.
            override fun onLift() {
                onStopRecord()
            }

            override fun onOver() {
                onStopRecord()
            }
        })

        ivCameraClose.setOnClickListener {
            finish()
        }

        ivVideoClose.setOnClickListener {
            videoClosed()
        }

        ivCameraToggle.setOnClickListener {
            mediaRecorderHelper?.changeCamera()
        }

        val groupId = intent.getStringExtra(FRIEND_ID_KEY)
        val roomId = intent.getStringExtra(ROOM_ID_KEY)
        val isEncrypt = intent.getBooleanExtra(IS_ENCRYPT, false)
        // Only when no friendId is given and the encrypt flag is set are the roomId group's
        // members attached to a new SendUtils; a missing group leaves nothing set.
        if (groupId.isNullOrEmpty()) {
            if (isEncrypt) {
                val groupMembers = GroupMemberDao.getGroupMembers(roomId)
                val groupInfo = GroupDao.getGroupInfo(roomId)
                if (groupInfo != null) {
                    SendUtils(groupInfo).groupMembers = groupMembers
                }
            }
        }
        SendHelper()

        // Disabled at once to stop repeat taps, and enabled again only when saveOutput returns
        // null; on success the screen finishes 500 ms after the result is set.
        ivVideoSuccess.setOnClickListener {
            ivVideoSuccess.isEnabled = false
            val list = mediaRecorderHelper?.saveOutput()
            if (list == null) {
                ToastUtils.getInstance().shortToast(getString(R.string.file_does_not_exist))
                ivVideoSuccess.isEnabled = true
            } else {
                val resultIntent = Intent()
                resultIntent.putExtra("list", list as Serializable)
                isSend = true
                setResult(Activity.RESULT_OK, resultIntent)
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        finish()
                    }
                },500)
            }
        }
    }

    /**
     * Does nothing unless videoView is GONE, so a second call does not reset the layout or the
     * video path.
     */
    private fun initVideo() {
        if (videoView.visibility == View.GONE) {
            videoView.visibility = View.VISIBLE
            val height = mediaRecorderHelper?.getFrameAtTime()?.height
            val width = mediaRecorderHelper?.getFrameAtTime()?.width
            val layoutParams = videoView.layoutParams
            // Tall frames fill the view (MATCH_PARENT). Wide frames keep the layout
            // width, and the height is scaled by frame width over screen width. For example, a
            // 1920x1080 frame on a 1080 px wide screen gives a ratio of about 1.78 and a height of
            // 607.
            if ((height ?: 0) > (width ?: 0)) {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                val screenWidth = DisplayUtils.getScreenPoint(this).x
                val bili = width?.let { it.toFloat() / screenWidth }
                layoutParams.height = height?.div(bili ?: 0f)?.toInt() ?: 0
            }
            videoView.layoutParams = layoutParams
            // Playback starts in VideoPreparedListener once the player has prepared this file.
            videoView.setVideoPath(mediaRecorderHelper?.mTargetFile?.absolutePath)
            videoView.setOnPreparedListener(VideoPreparedListener(videoView))
        }
    }

    /**
     * Setting isRecordedOver first stops the progress loop on its next tick; the spinner then
     * shows for the 1200 ms before StopRecordRunnable runs.
     */
    private fun onStopRecord() {
        isRecordedOver = true//录制结束
        progressBar.visibility = View.VISIBLE
        handler.postDelayed(StopRecordRunnable(), 1200)
    }

    /**
     * Unlike showVideoClose, hides ivPhoto, because the recorded video replaces the photo view.
     */
    private fun showVideoComplete() {
        rbStart.visibility = View.INVISIBLE
        ivPhoto.visibility = View.GONE
        surfaceView.visibility = View.GONE
        ivVideoClose.visibility = View.VISIBLE
        ivVideoSuccess.visibility = View.VISIBLE
        ivSave.visibility = View.VISIBLE
    }

    private fun showVideoClose() {
        surfaceView.visibility = View.GONE
        rbStart.visibility = View.INVISIBLE
        ivPhoto.visibility = View.VISIBLE
        ivVideoClose.visibility = View.VISIBLE
        ivVideoSuccess.visibility = View.VISIBLE
        ivSave.visibility = View.VISIBLE
    }

    /**
     * The window flags are set before setContentView, so the layout is drawn full-screen and into
     * the notch area.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        NotchScreenManager.getInstance().setDisplayInNotch(this)
        setContentView(R.layout.activity_trends_media_recorder)
    }

    /**
     * Pending messages and delayed runnables are removed first, so no progress tick, stop or
     * delayed finish runs after destruction.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        mediaRecorderHelper?.stopListener()
        if (!isSend) {
            mediaRecorderHelper?.stopRecordUnSave()
        }
        super.onDestroy()
    }

    /**
     * Saves the recording on a background thread and then hands the UI update to
     * RecordFinishRunnable on the main thread.
     */
    private inner class StopRecordRunnable : Runnable {
        override fun run() {
            this@TrendsMediaRecorderActivity.doAsync {
                mediaRecorderHelper?.stopRecordSave()
                runOnUiThread(RecordFinishRunnable())
            }
        }

        /**
         * A null frame from the saved file counts as a too-short recording: the user is told so
         * and the screen goes back to the camera; otherwise the video preview is set up.
         */
        private inner class RecordFinishRunnable : Runnable {
            override fun run() {
                progressBar.visibility = View.GONE
                showVideoComplete()
                if (mediaRecorderHelper?.getFrameAtTime() == null) {
                    ToastUtils.getInstance().shortToast(getString(R.string.recording_time_is_short_please))
                    videoClosed()
                } else {
                    initVideo()
                }
            }
        }
    }

    /**
     * Makes the prepared video loop and start playing right away, so the preview repeats until it
     * is closed or confirmed.
     */
    private class VideoPreparedListener(private val view: MyVideoView) :
        MediaPlayer.OnPreparedListener {
        override fun onPrepared(mp: MediaPlayer?) {
            view.isLooping = true
            view.start()
        }

    }
}
