/*
 * Shows a full-screen camera where a tap takes a photo and a long press records a video, then
 * previews the result and sends it into a single or group chat. MediaRecorderHelper owns the
 * camera, the recording and the output files. The activity switches view visibility between camera
 * mode (surface, record button, close and toggle) and result mode (photo or looping video, with
 * close and confirm buttons). A main-thread Handler advances the record button's progress every 30
 * ms while isRecordedOver is false, and also delays the stop-and-save and the final finish. On
 * confirm, saveOutput runs in the background, a file message is built and saved, and it is sent by
 * the friend, encrypted-group or plain-group path chosen from the extras that start() puts.
 */
package com.evnovik.im.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import com.alibaba.fastjson.JSON
import com.smarx.notchlib.NotchScreenManager
import com.evnovik.im.R
import com.evnovik.im.base.BaseActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.FileThreadUtils
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.utils.VoipUtils
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.dao.GroupDao
import com.evnovik.im.core.database.dao.GroupMemberDao
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.MediaRecorderHelper
import com.evnovik.im.helper.SendHelper
import com.evnovik.im.helper.SendUtils
import com.evnovik.im.views.RecordedButton
import kotlinx.android.synthetic.main.activity_media_recorder.*
import org.litepal.crud.DataSupport
import java.io.File

class MediaRecorderActivity : BaseActivity() {

    /**
     * Created in initView and null before that, so every ?. call on it does nothing until then.
     */
    private var mediaRecorderHelper: MediaRecorderHelper? = null

    /**
     * Starts true. onLongClick sets it false, and onStopRecord and onDestroy set it back to true.
     * The HANDLER_RECORD loop stops rescheduling once it is true.
     */
    private var isRecordedOver: Boolean = true

    /**
     * onDestroy removes every message and posted runnable from this handler, so pending progress
     * ticks, saves and finishes do not run after destruction.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // With a 30 ms delay, the progress updates about 33 times a second, and a missing
            // helper shows 0.
            when (msg.what) {
                HANDLER_RECORD -> {//录制
                    if (!isRecordedOver) {
                        rbStart.setProgress(mediaRecorderHelper?.duration ?: 0F)
                        sendEmptyMessageDelayed(HANDLER_RECORD, 30)
                    }
                }
                HIDE_CAMERA_CLOSE_CODE -> {//拍照动画
                    hideCameraClose()
                }
            }
        }

    }

    /**
     * 隐藏控件
     */
    private fun hideCameraClose() {
        // The close and toggle icons turn INVISIBLE and keep their layout space, while the tips
        // text turns GONE and is removed from layout.
        ivCameraClose.visibility = View.INVISIBLE
        ivCameraToggle.visibility = View.INVISIBLE
        tvTakeTips.visibility = View.GONE
    }

    /**
     * 显示控件
     */
    private fun showCameraClose() {
        // The progress is reset to 0 so the ring left by the last recording is cleared before the
        // next shot.
        surfaceView.visibility = View.VISIBLE
        rbStart.setProgress(0F)
        rbStart.visibility = View.VISIBLE
        ivCameraClose.visibility = View.VISIBLE
        ivCameraToggle.visibility = View.VISIBLE
        tvTakeTips.visibility = View.VISIBLE
    }

    /**
     * 隐藏控件
     */
    private fun hideVideoClose() {
        videoView.visibility = View.GONE
        videoView.stop()
        videoView.release()
        ivPhoto.visibility = View.GONE
        ivVideoClose.visibility = View.GONE
        ivVideoSuccess.visibility = View.GONE
    }

    /**
     * 分享/关闭（显示）
     */
    fun showVideoClose() {
        // Photo result mode: the camera surface is removed and ivPhoto shows the captured bitmap.
        surfaceView.visibility = View.GONE
        rbStart.visibility = View.INVISIBLE
        ivPhoto.visibility = View.VISIBLE
        ivVideoClose.visibility = View.VISIBLE
        ivVideoSuccess.visibility = View.VISIBLE
    }

    /**
     * 分享/关闭（显示）
     */
    fun showVideoComplete() {
        // Video result mode: ivPhoto stays hidden because initVideo shows videoView afterwards.
        rbStart.visibility = View.INVISIBLE
        ivPhoto.visibility = View.GONE
        surfaceView.visibility = View.GONE
        ivVideoClose.visibility = View.VISIBLE
        ivVideoSuccess.visibility = View.VISIBLE
    }


    /**
     * 视频播放
     */
    fun initVideo() {
        // Setup runs only while videoView is GONE, and hideVideoClose sets it GONE again so the
        // next recording sets it up anew.
        if (videoView.visibility == View.GONE) {
            videoView.visibility = View.VISIBLE
            val height = mediaRecorderHelper?.getFrameAtTime()?.height
            val width = mediaRecorderHelper?.getFrameAtTime()?.width
            //LayoutParams是知道自己的父控件是谁,只管new些参数,返回给View
            val videoParams = videoView.layoutParams
            // A portrait frame fills the parent. Otherwise the width is matched to the screen and
            // the height scaled: a 1280x720 frame on a 1080 px screen gives ratio 1280/1080 ≈
            // 1.185 and a height of 720/1.185 ≈ 607 px.
            if ((height ?: 0) > (width ?: 0)) {
                videoParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                videoParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                val divide = DisplayUtils.getScreenPoint(this).x
                val ratio = (width?.toFloat() ?: 0F) / divide
                videoParams.height = ((height ?: 0) / (ratio)).toInt()
            }
            videoView.layoutParams = videoParams
            videoView.setVideoPath(mediaRecorderHelper?.mTargetFile?.absolutePath)
            // Playback starts only after the file is prepared, and it loops until hideVideoClose.
            videoView.setOnPreparedListener {
                videoView.isLooping = true
                videoView.start()
            }
        }
    }

    /***
     * 倒计时结束，停止录制
     */
    fun onStopRecord() {
        // Both onLift and onOver end here. Setting the flag first stops the progress loop at once,
        // while the save itself runs 1200 ms later on a background thread.
        isRecordedOver = true
        progressBar.visibility = View.VISIBLE
        handler.postDelayed({
            doAsync {
                mediaRecorderHelper?.stopRecordSave()
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    showVideoComplete()
                    // A recording with no readable frame counts as too short: the user gets a
                    // toast and is returned to the camera.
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
     * 关闭流程并重新预览
     */
    fun videoClosed() {
        // Discards the current output and restarts the preview before the views swap back. It also
        // re-enables the confirm button that a send attempt disabled.
        mediaRecorderHelper?.stopRecordUnSave()
        mediaRecorderHelper?.startPreView()
        hideVideoClose()
        showCameraClose()
        ivVideoSuccess.isEnabled = true
    }

    /**
     * Set once a message has been saved, so that onDestroy skips stopRecordUnSave for a sent
     * result.
     */
    var isSend = false

    /**
     * 是否是拍照
     */
    var isTakePicture = false

    override fun initView() {
        //设置最大录制时长
        rbStart.setMax(RECORDER_TIME)
        mediaRecorderHelper = MediaRecorderHelper(surfaceView, this)
        rbStart.setOnGestureListener(object : RecordedButton.OnGestureListener {
            //点击拍照
            @SingleClick
            override fun onClick() {
                // Ignores taps while a photo is already being taken or shown.
                if (isTakePicture) {
                    return
                }
                isTakePicture = true
                handler.sendEmptyMessage(HIDE_CAMERA_CLOSE_CODE)
                // The two callbacks differ only in scale type: FIT_XY stretches the bitmap, and
                // FIT_CENTER keeps its aspect ratio.
                mediaRecorderHelper?.takePicture(object : MediaRecorderHelper.TakePhotoCallback {
                    //模糊适合填充bitmap
                    override fun onTakePhoto(bitmap: Bitmap) {
                        ivPhoto.scaleType = ImageView.ScaleType.FIT_XY
                        ivPhoto.setImageBitmap(bitmap)
                        showVideoClose()
                    }

                    override fun onTakeFitCenterPhoto(bitmap: Bitmap) {
                        ivPhoto.scaleType = ImageView.ScaleType.FIT_CENTER
                        ivPhoto.setImageBitmap(bitmap)
                        showVideoClose()
                    }
                })
            }

            //手指松开

            override fun onLift() {
                onStopRecord()
            }

            //长按开始录制

            override fun onLongClick() {
                // Marked as recording before the async start, so the HANDLER_RECORD tick, sent
                // only after startRecord returns, keeps rescheduling.
                isRecordedOver = false
                handler.sendEmptyMessage(HIDE_CAMERA_CLOSE_CODE)
                doAsync {
                    mediaRecorderHelper?.startRecord()

                    runOnUiThread {
                        handler.sendEmptyMessage(HANDLER_RECORD)
                    }
                }
            }

            override fun onOver() {
                onStopRecord()
            }

        })
        ivCameraClose.setOnClickListener {
            finish()
        }
        ivVideoClose.setOnClickListener {
            isTakePicture = false
            videoClosed()
        }
        ivCameraToggle.setOnClickListener {
            mediaRecorderHelper?.changeCamera()
        }

        // A non-empty friend id means a single chat. An empty friend id with isEncrypt means an
        // encrypted group, and only in that case is roomUtils built with the group's members.
        val friendID = intent.getStringExtra(FRIEND_ID_KEY)
        val groupID = intent.getStringExtra(ROOM_ID_KEY)
        val isEncrypt = intent.getBooleanExtra(IS_ENCRYPT, false)
        var roomUtils: SendUtils? = null
        if (friendID.isNullOrEmpty() && isEncrypt) {

            val members = GroupMemberDao.getGroupMembers(groupID)
            val group = GroupDao.getGroupInfo(groupID)
            if (group != null) {
                roomUtils = SendUtils(group)
                roomUtils.groupMembers = members
            }
        }

        val helper = SendHelper()

        // Disabled to stop double sends. It is re-enabled only when no files come back, or by
        // videoClosed.
        ivVideoSuccess.setOnClickListener {
            ivVideoSuccess.isEnabled = false
            progressBar.visibility = View.VISIBLE
            FileThreadUtils.executeByCached(object : FileThreadUtils.SimpleTask<List<File>>() {
                override fun doInBackground(): List<File>? {
                    return mediaRecorderHelper?.saveOutput()
                }

                override fun onSuccess(fileList: List<File>?) {
                    if (fileList == null) {
                        ToastUtils.getInstance().shortToast(getString(R.string.file_does_not_exist))
                        ivVideoSuccess.isEnabled = true
                    } else {
                        // When the room reports itself as a crypto room, the activity closes
                        // without creating or sending a message.
                        if (roomUtils != null && roomUtils.isCryptoRoom()) {
                            finish()
                            return
                        }
                        // A null group id becomes an empty string for createFileMessage, and a
                        // missing resultTime becomes 0.
                        val groupId = groupID ?: ""
                        val fileMessage = ChatHelper.createFileMessage(fileList, groupId, friendID, mediaRecorderHelper?.resultTime ?: 0L)
                        fileMessage.measureInfo = JSON.toJSONString(mediaRecorderHelper?.measureModel)
                        isSend = true
                        // The encryption choice is stored as 1 or 0 on the message before it is
                        // saved and the conversation is notified.
                        fileMessage.isCryptoMessage = if (isEncrypt) 1 else 0
                        fileMessage.save()
                        helper.notifyConversation(fileMessage)

                        // Encrypted group messages go out through the group resend path and the
                        // activity finishes at once. Otherwise the message is uploaded through the
                        // friend or group SendUtils.
                        if (friendID.isNullOrEmpty() && isEncrypt) {
                            roomUtils?.sendGroupResendMessage(MessageType.VIDEO, fileMessage)
                            finish()
                        } else {
                            if (!friendID.isNullOrEmpty()) {
                                // The friend record is looked up by friend_id and flagged with the
                                // chosen encryption before the crypto message is created,
                                // initialized and uploaded.
                                val friend = DataSupport.where("friend_id=?", friendID)
                                        .findFirst(FriendInfo::class.java)
                                friend?.encrypted = isEncrypt
                                val friendUtils = SendUtils(friend)
                                //创建加密类型消息
                                friendUtils.createCryptoMessage(fileMessage)
                                //初始化消息
                                friendUtils.initMessage(fileMessage)
                                //发送视频
                                friendUtils.uploadVideoFile(fileMessage)
                            } else {
                                val groupInfo = GroupDao.getGroupInfo(groupID)
                                if (groupInfo != null) {
                                    val roomUtil = SendUtils(groupInfo)
                                    roomUtil.uploadVideoFile(fileMessage)
                                }
                            }
                            // Finishes 500 ms later. The delayed runnable is dropped if onDestroy
                            // runs first.
                            handler.postDelayed({
                                finish()
                            }, 500)
                        }
                    }
                    // Reached on both the missing-file and the send paths, but not after the
                    // crypto-room early return.
                    progressBar.visibility = View.GONE
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //全屏，透明导航栏
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        NotchScreenManager.getInstance().setDisplayInNotch(this)
        setContentView(R.layout.activity_media_recorder)
    }

    override fun onDestroy() {
        // Stops the progress loop, clears queued handler work and stops the helper's listener. The
        // recording is discarded only when nothing was sent.
        isRecordedOver = true
        handler.removeCallbacksAndMessages(null)
        mediaRecorderHelper?.stopListener()
        if (!isSend)
            mediaRecorderHelper?.stopRecordUnSave()
        super.onDestroy()
    }


    companion object {

        //单聊 好友id
        private const val FRIEND_ID_KEY = "friendId"

        //群聊 群id
        private const val ROOM_ID_KEY = "roomId"

        //是否是加密群
        private const val IS_ENCRYPT = "isEncrypt"

        //拍照动画控制
        private const val HIDE_CAMERA_CLOSE_CODE = 0x0d

        //录制代码
        private const val HANDLER_RECORD = 200

        //最大录制时长
        private const val RECORDER_TIME = 11 * 1000

        /**
         * 提供给外部调用
         */
        fun start(context: Context, roomId: String?, friendId: String?, isEncrypt: Boolean = false) {
            // The screen is not opened while a call is in progress.
            if (VoipUtils.isCalling) {
                return
            }
            context.startActivity(Intent(context, MediaRecorderActivity::class.java)
                    .putExtra(FRIEND_ID_KEY, friendId)
                    .putExtra(ROOM_ID_KEY, roomId)
                    .putExtra(IS_ENCRYPT, isEncrypt))
        }

    }

}
