/*
 * Full-screen camera screen: a tap takes a photo, and a long press records video, which stops on
 * lift or when the record button reports it is over. The result is then previewed and, once
 * confirmed, sent to a friend or a group chat. Gestures on the record button drive
 * MediaRecorderHelper, and a main-thread handler updates the button's progress every 30 ms while
 * isRecordedOver is false. Stopping waits 1200 ms, saves off the main thread, then shows a looping
 * playback preview. Confirming builds a chat message from the saved file, stores it and passes it
 * to SendUtils by chat kind and encryption; isSend tells onDestroy whether to discard the
 * recording.
 */
package com.rendara.bluebean

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import base.BaseActivity

import com.alibaba.fastjson.JSON
import com.smarx.notchlib.NotchScreenManager
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.common.utils.VoipUtils
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.database.GroupInfo
import com.rendara.aillo.core.database.GroupMember
import com.rendara.aillo.core.database.dao.GroupDao
import com.rendara.aillo.core.model.MessageType

import helper.ChatHelper
import helper.GroupMemberDao
import helper.MediaRecorderHelper
import helper.SendHelper
import helper.SendUtils

import org.litepal.crud.DataSupport

import views.MyVideoView
import views.RecordedButton

/** 视频比拍摄界面 */
class MediaRecorderActivity : BaseActivity() {

    companion object {
        /**
         * Maximum value of the record button; it shares a scale with the getDuration values passed
         * to setProgress.
         */
        private const val RECORDER_TIME = 11000
        private const val FRIEND_ID_KEY = "friendId"
        private const val ROOM_ID_KEY = "roomId"

        private const val IS_ENCRYPT = "isEncrypt"

        /**
         * Message codes for the handler: one drives the progress loop, the other hides the camera
         * controls.
         */
        private const val HANDLER_RECORD = 200
        private const val HIDE_CAMERA_CLOSE_CODE = 13

        /**
         * Does nothing while a VoIP call is active, so the camera is not opened during a call. The
         * extras are read back in initView.
         */
        fun start(context: Context, roomId: String?, friendId: String?, isEncrypt: Boolean = false) {
            if (VoipUtils.isCalling()) return
            context.startActivity(
                Intent(context, MediaRecorderActivity::class.java)
                    .putExtra(FRIEND_ID_KEY, friendId)
                    .putExtra(ROOM_ID_KEY, roomId)
                    .putExtra(IS_ENCRYPT, isEncrypt)
            )
        }
    }

    /**
     * Set only after a confirmed message is saved; onDestroy keeps the recording when it is true.
     */
    private var isSend:Boolean = false

    /**
     * Created with the activity, so messages are handled on the main thread and may touch views.
     * HANDLER_RECORD re-posts itself every 30 ms until isRecordedOver becomes true, so clearing
     * that flag is what ends the loop.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                HANDLER_RECORD -> {
                    if (!isRecordedOver) {
                        val matchRB = findViewById<RecordedButton>(R.id.rbStart)
                        matchRB.setProgress(mediaRecorderHelper?.getDuration() ?: 0.0f)
                        sendEmptyMessageDelayed(HANDLER_RECORD, 30)
                    }
                }

                HIDE_CAMERA_CLOSE_CODE -> hideCameraClose()
            }
        }
    }

    private var mediaRecorderHelper: MediaRecorderHelper? = null
    /**
     * Starts true so that no progress polling runs before a long press.
     */
    private var isRecordedOver = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window flags are set before setContentView so the layout is drawn fullscreen and into
        // the notch area.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        NotchScreenManager.getInstance().setDisplayInNotch(this)
        setContentView(R.layout.activity_media_recorder)
    }

    override fun initView() {
        findViewById<RecordedButton>(R.id.rbStart).setMax(RECORDER_TIME)
        mediaRecorderHelper = MediaRecorderHelper(findViewById(R.id.surfaceView), this@MediaRecorderActivity)
        findViewById<RecordedButton>(R.id.rbStart).setOnGestureListener(object : RecordedButton.OnGestureListener {
            // Lifting the finger and the button's over callback both end recording the same way.
            override fun onLift() {
                onStopRecord()
            }

            override fun onOver() {
                onStopRecord()
            }

            override fun onLongClick() {
                // Must be cleared before HANDLER_RECORD is sent, or the first message would skip
                // re-posting and the progress loop would never run.
                isRecordedOver = false
                handler.sendEmptyMessage(HIDE_CAMERA_CLOSE_CODE)
                // startRecord runs off the main thread, and progress polling begins only after it
                // returns.
                doAsync {
                    mediaRecorderHelper?.startRecord()
                    runOnUiThread {
                        handler.sendEmptyMessage(HANDLER_RECORD)
                    }
                }
            }

            override fun onClick() {
                handler.sendEmptyMessage(HIDE_CAMERA_CLOSE_CODE)
                //拍摄照片
                mediaRecorderHelper?.takePicture(object : MediaRecorderHelper.TakePhotoCallback {
                    // The callback picks the scale type: FIT_XY stretches the bitmap over the
                    // view, FIT_CENTER keeps its aspect ratio. Both then switch to the photo
                    // result controls.
                    override fun onTakePhoto(bitmap: Bitmap) {
                        findViewById<ImageView>(R.id.ivPhoto).scaleType = ImageView.ScaleType.FIT_XY
                        findViewById<ImageView>(R.id.ivPhoto).setImageBitmap(bitmap)
                        showVideoClose()
                    }

                    override fun onTakeFitCenterPhoto(bitmap: Bitmap) {
                        findViewById<ImageView>(R.id.ivPhoto).scaleType = ImageView.ScaleType.FIT_CENTER
                        findViewById<ImageView>(R.id.ivPhoto).setImageBitmap(bitmap)
                        showVideoClose()
                    }

                })
            }
        })
        findViewById<ImageView>(R.id.ivCameraClose).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.ivVideoClose).setOnClickListener {
            videoClosed()
        }
        findViewById<ImageView>(R.id.ivCameraToggle).setOnClickListener { mediaRecorderHelper?.changeCamera() }
        val friendId = intent.getStringExtra(FRIEND_ID_KEY)
        val roomId = intent.getStringExtra(ROOM_ID_KEY)

        var isEncrypt: Boolean = intent.getBooleanExtra(IS_ENCRYPT, false)
        var su: SendUtils? = null
        // For an encrypted group chat, a SendUtils is built up front with the group's members. If
        // the group info is missing, su stays null and the later resend call is skipped.
        if (friendId.isNullOrEmpty() && isEncrypt) {
            val members: MutableList<GroupMember>? = GroupMemberDao.getGroupMembers(roomId!!)

            var info: GroupInfo? = GroupDao.getGroupInfo(roomId)
            if (info != null) {
                su = SendUtils(info)
                su.setGroupMembers(members)
            }
        }
        val sendHelper = SendHelper()
        findViewById<ImageView>(R.id.ivVideoSuccess).setOnClickListener {
            // Disabled at once so repeated taps cannot send twice; hideVideoClose enables it
            // again.
            findViewById<ImageView>(R.id.ivVideoSuccess).isEnabled = false
            val file = mediaRecorderHelper?.saveOutput()
            // With no saved file the button stays disabled until the user goes back to the camera
            // with the close button.
            if (file == null) {
                ToastUtils.getInstance().shortToast(getString(R.string.file_does_not_exist))
                return@setOnClickListener
            }
            // A missing result time is passed as 0.
            val message = ChatHelper.createImageVideoMessage(
                    file,
                    roomId,
                    friendId,
                mediaRecorderHelper?.getResultTime() ?: 0L
            )

            // If no message could be built, nothing is sent and the screen stays open.
            if (message!=null){
                message.measureInfo = JSON.toJSONString(mediaRecorderHelper?.getMeasureModel())
                isSend = true
                // Stored as 1 for encrypted and 0 for plain.
                message.isCryptoMessage = if(isEncrypt) 1 else 0
                message.save()

                sendHelper.notifyConversation(message)
                // There are three send paths. An encrypted group uses the prepared SendUtils and
                // closes at once. A friend chat loads the FriendInfo, copies the encryption flag
                // onto it, creates the crypto message and uploads. Any other group uploads through
                // the group's SendUtils. The last two close after 500 ms.
                if (friendId.isNullOrEmpty() && isEncrypt) {
                    su?.sendGroupResendMessage(MessageType.VIDEO, message)
                    finish()
                } else {
                    if (!friendId.isNullOrEmpty()) {
                        DataSupport.where("friend_id=?", friendId).findFirst(FriendInfo::class.java)?.apply {
                            encrypted = isEncrypt
                        }.let {
                            var fsu = SendUtils(it)
                            fsu.createCryptoMessage(message)
                            fsu.uploadVideoFile(message)
                        }
                    } else {
                        val info = GroupDao.getGroupInfo(roomId!!)
                        if (info != null) {
                            val fsu = SendUtils(info)
                            fsu.uploadVideoFile(message)

                        }
                    }
                    handler.postDelayed({ finish() }, 500)
                }
            }


        }
    }

    /**
     * Discards the unsaved recording and restarts the live preview before restoring the capture
     * controls, so the user can shoot again.
     */
    private fun videoClosed() {
        mediaRecorderHelper?.stopRecordUnSave()
        mediaRecorderHelper?.startPreView()
        hideVideoClose()
        showCameraClose()
    }

    /**
     * isRecordedOver is set first so the 30 ms progress loop stops re-posting. The save runs 1200
     * ms later on a background thread. A null frame afterwards is treated as a clip that was too
     * short: a toast is shown and the screen returns to the camera.
     */
    private fun onStopRecord() {

        isRecordedOver = true
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        handler.postDelayed({
            doAsync {
                mediaRecorderHelper?.stopRecordSave()
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    showVideoComplete()
                    if (mediaRecorderHelper?.getFrameAtTime() == null) {
                        ToastUtils.getInstance().shortToast(getString(R.string.recording_time_is_short_please))
                        videoClosed()
                    } else {
                        initVideo()
                    }
                }
            }
        }, 1200)
    }

    /**
     * Runs only while the video view is hidden, so a second call cannot reset the player. A
     * portrait frame fills the parent. Otherwise the height is scaled to the screen width: a
     * 1920x1080 frame on a 1080-wide screen gives scale 1.777… and height 1080/1.777… = 607.5,
     * stored as 607. The width keeps its layout value.
     */
    private fun initVideo() {
        if (findViewById<MyVideoView>(R.id.videoView).visibility == View.GONE) {
            findViewById<MyVideoView>(R.id.videoView).visibility = View.VISIBLE
            val frameH = mediaRecorderHelper?.getFrameAtTime()?.getHeight() ?: 0
            val frameW = mediaRecorderHelper?.getFrameAtTime()?.getWidth() ?: 0
            val params = findViewById<MyVideoView>(R.id.videoView).getLayoutParams()
            if (frameH > frameW){
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.MATCH_PARENT

            }else {
                val screenWith: Int = DisplayUtils.getScreenPoint(this).x
                val scale = frameW / screenWith.toFloat()
                val videoViewH = frameH / scale
                params.height = videoViewH.toInt()

            }

            findViewById<MyVideoView>(R.id.videoView).setLayoutParams(params)

            findViewById<MyVideoView>(R.id.videoView).setVideoPath(mediaRecorderHelper?.getMTargetFile()?.absolutePath)
            // Playback starts and loops only after the player has prepared the file.
            findViewById<MyVideoView>(R.id.videoView).setOnPreparedListener {
                findViewById<MyVideoView>(R.id.videoView).setLooping(true)
                findViewById<MyVideoView>(R.id.videoView).start()
            }

        }
    }

    /**
     * Hides close, camera toggle and the tip while a photo or video is being taken.
     */
    private fun hideCameraClose() {
        findViewById<ImageView>(R.id.ivCameraClose).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivCameraToggle).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tvTakeTips).visibility = View.GONE
    }

    /**
     * Result layout for a photo: the live surface is removed, and the still image shows with
     * discard and confirm buttons.
     */
    private fun showVideoClose() {
        findViewById<SurfaceView>(R.id.surfaceView).visibility = View.GONE
        findViewById<RecordedButton>(R.id.rbStart).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivPhoto).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivVideoClose).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivVideoSuccess).visibility = View.VISIBLE
    }

    /**
     * Result layout for a video: like the photo layout, but the still image stays hidden because
     * initVideo shows the video view.
     */
    private fun showVideoComplete() {
        findViewById<RecordedButton>(R.id.rbStart).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivPhoto).visibility = View.GONE
        findViewById<SurfaceView>(R.id.surfaceView).visibility = View.GONE
        findViewById<ImageView>(R.id.ivVideoClose).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivVideoSuccess).visibility = View.VISIBLE
    }

    /**
     * Restores the capture layout and resets the button's progress to 0 for the next recording.
     */
    private fun showCameraClose() {
        findViewById<SurfaceView>(R.id.surfaceView).visibility = View.VISIBLE
        findViewById<RecordedButton>(R.id.rbStart).setProgress(0f)
        findViewById<RecordedButton>(R.id.rbStart).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivCameraClose).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivCameraToggle).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvTakeTips).visibility = View.VISIBLE
    }

    /**
     * Stops and releases the player, hides the result controls and re-enables the confirm button
     * disabled by the send click.
     */
    private fun hideVideoClose() {
        findViewById<MyVideoView>(R.id.videoView).visibility = View.GONE
        findViewById<MyVideoView>(R.id.videoView).stop()
        findViewById<MyVideoView>(R.id.videoView).release()
        findViewById<ImageView>(R.id.ivPhoto).visibility = View.GONE
        findViewById<ImageView>(R.id.ivVideoClose).visibility = View.GONE
        findViewById<ImageView>(R.id.ivVideoSuccess).visibility = View.GONE
        findViewById<ImageView>(R.id.ivVideoSuccess).isEnabled = true
    }

    /**
     * Clears the flag and all pending messages, so the progress loop, a delayed finish or a
     * pending save from onStopRecord will not run after destruction. The recording is discarded
     * unless it was sent.
     */
    override fun onDestroy() {
        isRecordedOver = true
        handler.removeCallbacksAndMessages(null)
        mediaRecorderHelper?.stopListener()
        if(!isSend)
        {
            mediaRecorderHelper?.stopRecordUnSave()
        }
        super.onDestroy()
    }
}
