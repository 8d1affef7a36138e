/*
 * Shows a camera preview where a tap takes a photo and a long press records a clip. The clip or
 * photo is then reviewed, and the saved output is returned to the calling activity. A
 * RecordedButton drives the flow: a long press starts recording off the UI thread and starts a
 * handler loop that copies the helper's duration into the button's progress. Lift or over stops
 * and saves the clip, then plays it in a looping VideoView. The confirm button returns
 * saveOutput() as the "list" extra, and isSend stops onDestroy from discarding it. The show and
 * hide helpers swap the views between camera mode and review mode.
 */
package com.rendara.bluebean

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import base.BaseActivity
import com.smarx.notchlib.NotchScreenManager
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.common.utils.VoipUtils
import com.rendara.aillo.core.database.dao.GroupDao
import helper.GroupMemberDao
import helper.MediaRecorderHelper
import helper.SendHelper
import helper.SendUtils
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_trends_media_recorder.*
import views.RecordedButton

class TrendsMediaRecorderActivity : BaseActivity() {

    companion object {
        /**
         * Upper bound of the button's progress, which is fed from the helper's getDuration(), so
         * both use the same unit.
         */
        private const val RECORDER_TIME = 11000
        private const val HIDE_CAMERA_CLOSE_CODE = 13
        private const val HANDLER_RECORD = 200
        private const val IS_ENCRYPT = "isEncrypt"
        private const val FRIEND_ID_KEY = "friendId"
        private const val ROOM_ID_KEY = "roomId"

        /**
         * Does nothing while VoipUtils.isCalling() is true; otherwise starts for a result with
         * request code 24, putting only the encrypt flag in the intent.
         */
        fun start(context: Activity, isEncrypt: Boolean = false) {
            if (VoipUtils.isCalling()) {
                return
            }
            context.startActivityForResult(
                Intent(context, TrendsMediaRecorderActivity::class.java).putExtra(
                    IS_ENCRYPT, isEncrypt
                ), 24
            )
        }
    }

    /**
     * Set once the saved output has been handed back to the caller, so it is not discarded on destroy.
     */
    var isSend = false

    var mediaRecorderHelper: MediaRecorderHelper? = null
    /**
     * True whenever no recording is running; the HANDLER_RECORD loop stops re-posting itself as
     * soon as this turns true.
     */
    private var isRecordedOver = true

    /**
     * While recording, HANDLER_RECORD re-posts itself every 30 ms, so the button's progress
     * updates about 33 times a second until isRecordedOver becomes true.
     */
    private val handler = @SuppressLint("HandlerLeak") object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                HIDE_CAMERA_CLOSE_CODE -> {
                    hideCameraClose()
                }
                HANDLER_RECORD -> {
                    if (!isRecordedOver) {
                        rbStart.setProgress((mediaRecorderHelper?.getDuration() ?: 0).toFloat())
                        sendEmptyMessageDelayed(HANDLER_RECORD, 30)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        NotchScreenManager.getInstance().setDisplayInNotch(this)
        setContentView(R.layout.activity_trends_media_recorder)
    }

    override fun initView() {
        rbStart.setMax(RECORDER_TIME)
        mediaRecorderHelper = MediaRecorderHelper(surfaceView, this)

        rbStart.setOnGestureListener(object : RecordedButton.OnGestureListener {

            override fun onLongClick() {
                // Cleared before recording starts so that the first HANDLER_RECORD tick, posted
                // after startRecord returns, keeps the loop going.
                isRecordedOver = false
                handler.sendEmptyMessage(HIDE_CAMERA_CLOSE_CODE)
                // startRecord runs on a background thread; the progress loop only begins once it
                // has returned, back on the UI thread.
                doAsync {
                    mediaRecorderHelper?.startRecord()
                    runOnUiThread {
                        handler.sendEmptyMessage(HANDLER_RECORD)
                    }
                }
            }

            override fun onClick() {
                handler.sendEmptyMessage(HIDE_CAMERA_CLOSE_CODE)
                // Either callback shows the bitmap in review mode; they differ only in the scale
                // type, FIT_XY or FIT_CENTER.
                mediaRecorderHelper?.takePicture(object :
                    MediaRecorderHelper.TakePhotoCallback {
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


            // Reaching the maximum and lifting the finger both end the recording the same way.
            override fun onOver() {
                onStopRecord()
            }

            override fun onLift() {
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

        val friendId = intent.getStringExtra(FRIEND_ID_KEY)
        val roomId = intent.getStringExtra(ROOM_ID_KEY)
        val isEncrypt = intent.getBooleanExtra(IS_ENCRYPT, false)
        // With no friendId and encryption on, group members and group info are loaded for roomId
        // and passed to SendUtils; roomId must then be present, or the !! throws.
        if (friendId.isNullOrEmpty() && isEncrypt) {
            GroupMemberDao.getGroupMembers(roomId!!).let { members ->
                GroupDao.getGroupInfo(roomId)?.let { info ->
                    SendUtils(info).setGroupMembers(members)
                }
            }
        }
        var sendHelper = SendHelper()

        ivVideoSuccess.setOnClickListener {
            // Disabled to block repeated taps while saving, and enabled again only if saveOutput()
            // returns null.
            ivVideoSuccess.isEnabled = false
            val list = mediaRecorderHelper?.saveOutput()
            if (list == null) {
                ivVideoSuccess.isEnabled = true
                ToastUtils.getInstance()
                    .shortToast(getString(R.string.file_does_not_exist))
            } else {
                val intent = Intent()
                intent.putExtra("list", list as Serializable)
                // Set before finishing so that onDestroy keeps the returned output instead of
                // calling stopRecordUnSave.
                isSend = true
                setResult(Activity.RESULT_OK, intent)
                // Finish is posted through the handler with a 500 ms delay; onDestroy clears any
                // callbacks still pending on it.
                handler.postDelayed({ finish() }, 500)
            }
        }
    }

    /**
     * Throws away the current recording, restarts the preview and returns the screen to camera
     * mode.
     */
    fun videoClosed() {
        mediaRecorderHelper?.stopRecordUnSave()
        mediaRecorderHelper?.startPreView()
        hideVideoClose()
        showCameraClose()
    }

    fun onStopRecord() {
        // Ends the progress loop at once, and the spinner stays visible until the save finishes.
        isRecordedOver = true
        progressBar.visibility = View.VISIBLE
        // The save waits 1200 ms and then runs stopRecordSave on a background thread; the UI is
        // updated afterwards on the main thread.
        handler.postDelayed({
            doAsync {
                mediaRecorderHelper?.stopRecordSave()
                runOnUiThread {
                    progressBar.visibility = View.GONE

                    showVideoComplete()

                    // A null frame from the saved clip counts as a recording that is too short: a
                    // toast is shown, the recording is discarded and the camera view is restored.
                    if (mediaRecorderHelper?.getFrameAtTime() == null) {
                        ToastUtils.getInstance()
                            .shortToast(getString(R.string.recording_time_is_short_please))
                        videoClosed()
                        return@runOnUiThread
                    }

                    initVideo()
                }

            }
        }, 1200)
    }

    /**
     * Runs only while videoView is GONE, so the view is set up once per review.
     */
    fun initVideo() {
        if (videoView.visibility == View.GONE) {
            videoView.visibility = View.VISIBLE

            val height = mediaRecorderHelper?.getFrameAtTime()?.height
            val width = mediaRecorderHelper?.getFrameAtTime()?.width
            val params = videoView.layoutParams
            // A frame taller than it is wide fills the screen. Otherwise the height is scaled to
            // the screen width: for a 1280×720 frame on a 1080-wide screen, scale = 1280/1080 ≈
            // 1.185 and the height is 720/1.185 ≈ 607.
            if ((height ?: 0) > (width ?: 0)) {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                val screenWidth = DisplayUtils.getScreenPoint(this).x
                val scale = (width?.toFloat() ?: 0F) / screenWidth
                params.height = ((height?.toFloat() ?: 0F) / scale).toInt()
            }
            videoView.layoutParams = params
            videoView.setVideoPath(mediaRecorderHelper?.getMTargetFile()?.absolutePath)
            // Playback starts and loops once the player is prepared.
            videoView.setOnPreparedListener { mp -> videoView.isLooping = true;videoView.start(); }
        }
    }

    /**
     * Hides the camera-mode controls when a capture begins.
     */
    fun hideCameraClose() {
        ivCameraClose.visibility = View.INVISIBLE
        ivAblum.visibility = View.INVISIBLE
        ivCameraToggle.visibility = View.INVISIBLE
        tvTakeTips.visibility = View.GONE
    }

    /**
     * Review mode for a photo: the preview is hidden and the captured image is shown with the
     * close, confirm and save buttons.
     */
    fun showVideoClose() {
        surfaceView.visibility = View.GONE
        rbStart.visibility = View.INVISIBLE
        ivPhoto.visibility = View.VISIBLE
        ivVideoClose.visibility = View.VISIBLE
        ivVideoSuccess.visibility = View.VISIBLE
        ivSave.visibility = View.VISIBLE
    }

    /**
     * Review mode for a video: like showVideoClose, but the photo view stays hidden because the
     * VideoView is shown instead.
     */
    fun showVideoComplete() {
        rbStart.visibility = View.INVISIBLE
        ivPhoto.visibility = View.GONE
        surfaceView.visibility = View.GONE
        ivVideoClose.visibility = View.VISIBLE
        ivVideoSuccess.visibility = View.VISIBLE
        ivSave.visibility = View.VISIBLE
    }

    private fun showCameraClose() {
        surfaceView.visibility = View.VISIBLE
        // Resets the button's progress so that the next recording starts from zero.
        rbStart.setProgress(0F)
        rbStart.visibility = View.VISIBLE
        ivCameraClose.visibility = View.VISIBLE
        ivAblum.visibility = View.VISIBLE
        ivCameraToggle.visibility = View.VISIBLE
        tvTakeTips.visibility = View.VISIBLE
    }

    private fun hideVideoClose() {
        videoView.visibility = View.GONE
        // Stopping and releasing the VideoView frees the player before a new capture.
        videoView.stop()
        videoView.release()
        ivPhoto.visibility = View.GONE
        ivVideoClose.visibility = View.GONE
        ivVideoSuccess.visibility = View.GONE
        ivSave.visibility = View.GONE
    }

    override fun onDestroy() {
        // Removes the progress loop and any delayed finish so that neither runs after destroy.
        handler.removeCallbacksAndMessages(null)
        mediaRecorderHelper?.stopListener()
        // An unsent recording is discarded; output that has already been returned is kept.
        if (!isSend) {
            mediaRecorderHelper?.stopRecordUnSave()
        }
        super.onDestroy()
    }

}
