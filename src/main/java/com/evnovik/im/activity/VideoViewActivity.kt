/*
 * Shows one chat message's video full screen, looked up by message id, and downloads the file
 * first when it is not yet on disk. initView reads the message from the local database: an
 * existing local file plays at once, otherwise a preview frame and a progress bar are shown and,
 * for send states 0 or 2, a download starts. The download callbacks save the updated message and
 * post a MessageEvent targeted at this class through EventBus. onMessageEventReceiver then runs on
 * the main thread and either starts playVideo or shows a failure toast and closes. isRelease, set
 * in onBackPressed, keeps onStop from pausing a player that has already been released.
 */
package com.evnovik.im.activity

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.evnovik.im.R
import com.evnovik.im.base.BaseActivity
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.helper.ImageLoadHelper
import com.evnovik.im.helper.UpDownloadHelper
import kotlinx.android.synthetic.main.activity_video_view.*
import com.lzy.okgo.model.Progress as DownloadProgress
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport

class VideoViewActivity : BaseActivity() {
    /**
     * Read from the intent in initView; the event handler compares incoming messages against it,
     * so events for other messages never touch this screen.
     */
    private var messageId: String? = null
    /**
     * Becomes true only in onBackPressed, after videoView is stopped and released; onStop checks
     * it before calling videoPause.
     */
    private var isRelease = false

    companion object {
        private const val MESSAGE_ID_KEY = "message_id_key"
        private const val IS_MUTE_KEY = "is_mute"

        /**
         * isMute defaults to false and is not applied here; playVideo reads it back from the
         * intent each time playback is set up.
         */
        fun start(context: Context, messageId: String, isMute: Boolean = false) {
            context.startActivity(Intent(context, VideoViewActivity::class.java)
                    .putExtra(MESSAGE_ID_KEY, messageId)
                    .putExtra(IS_MUTE_KEY, isMute))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //透明导航栏
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        // 全屏显示
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_video_view)

    }

    override fun initView() {
        messageId = intent.getStringExtra(MESSAGE_ID_KEY)
        // Registration happens before the database lookup, so it is in place even when initView
        // finishes early; onDestroy unregisters.
        EventBus.getDefault().register(this)

        // Only a row with this messageId and isDelete "0" is used; when none matches, the activity
        // closes at once.
        val chatMessage = DataSupport.where("messageId=? and isDelete=?", messageId, "0").findFirst(ChatMessage::class.java)
        if (chatMessage == null) {
            finish()
            return
        }
        val videoPath = chatMessage.local_path
        // A stored path whose file no longer exists falls through to the download branch instead
        // of failing in the player.
        if (!videoPath.isNullOrEmpty() && File(videoPath).exists()) {
            playVideo(videoPath)
        } else {
            ivVideoFrame.visibility = View.VISIBLE
            if (chatMessage.isCrypto()) {
                ImageLoadHelper.loadVideoCryptoMeasureInfo(chatMessage, ivVideoFrame)
            } else {
                ImageLoadHelper.loadVideoFrameFullImage(chatMessage, ivVideoFrame)
            }
            progressBar.visibility = View.VISIBLE
            // sourceId is the download key; without it nothing can be fetched, so the screen
            // closes.
            val fileKey = chatMessage.sourceId
            if (fileKey.isNullOrEmpty()) {
                finish()
                return
            }

            // 0: loading, 2: load failed
            if (chatMessage.sendState == 0
                    || chatMessage.sendState == 2) {
                UpDownloadHelper.downloadFile(chatMessage, object : UpDownloadInterface.OnDownloadCallback {
                    override fun onSuccess(file: File?) {
                        // The message is marked 1 and given the downloaded path before saving; the
                        // UI change is left to the event subscriber on the main thread.
                        chatMessage.sendState = 1
                        chatMessage.local_path = file?.absolutePath
                        chatMessage.replaceSave()
                        EventBus.getDefault().post(MessageEvent("VideoViewActivity", "updateMessage", chatMessage))
                    }

                    override fun onProgress(progress: DownloadProgress?) {
                    }

                    override fun onFailure(error: String?) {
                        //修改消息状态，刷新UI
                        chatMessage.sendState = 2
                        chatMessage.replaceSave()
                        EventBus.getDefault().post(MessageEvent("VideoViewActivity", "update_video_fail", chatMessage))
                    }
                })
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the foreground pauses playback, except after onBackPressed has already released
        // the view.
        if (!isRelease) {
            viewController.videoPause()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        // Events for other targets, or with a null behavior, are ignored.
        if ((target == "VideoViewActivity") && (behavior != null)) {
            when (behavior) {
                "updateMessage" -> {
                    val updateMessage = messageEvent.chatMessage
                    if (updateMessage.messageId != messageId) {
                        return
                    }
                    progressBar.visibility = View.GONE
                    ivVideoFrame.visibility = View.GONE
                    val path = updateMessage.local_path
                    playVideo(path)
                }
                "update_video_fail" -> {
                    val failMessage = messageEvent.chatMessage
                    if (failMessage.messageId != messageId) {
                        return
                    }
                    progressBar.visibility = View.GONE
                    ToastUtils.getInstance().shortToast(getString(R.string.load_failed))
                    // The one-second delay lets the toast show before onBackPressed stops and
                    // releases the player and closes the screen.
                    ivVideoFrame.postDelayed({ onBackPressed() }, 1_000)
                }
            }
        }
    }

    /**
     * Mute, source and listeners are set before the player prepares; onPrepared sizes the view and
     * only then starts playback.
     */
    private fun playVideo(videoPath: String) {
        val isMute = intent.getBooleanExtra(IS_MUTE_KEY, false)
        if (isMute) {
            videoView.setMute()
        }
        videoView.setVideoPath(videoPath)
        videoView.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer?) {
                viewController.setTouchListener()
                viewController.setMediaPlayer(mp)
                //MyVideoView根据视频尺寸设置自身的高度
                val rl = videoView.layoutParams
                val point = DisplayUtils.getScreenPoint(this@VideoViewActivity)
                // The height is scaled to fill the screen width at the video's aspect ratio; for
                // example, a 1280x720 video on a 1080-wide screen gives 1280/1080 ≈ 1.185 and
                // 720/1.185 ≈ 607 pixels.
                val videoProportion = videoView.videoWidth.toFloat() / point.x
                val videoHeight = videoView.videoHeight.toFloat()
                val vh = videoHeight / videoProportion
                rl.height = vh.toInt()
                videoView.layoutParams = rl
                //ViewController初始化
                viewController.setDuration(mp!!.duration)
                viewController.updatePlayTimeAndProgress()
                //开始播放
                videoView.start()
            }
        })
        videoView.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                viewController.showPlayFinishView()
            }
        })
        // Tapping the close button or anywhere on the root view leaves the screen the same way as
        // Back.
        viewController.ivVideoClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        rootView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onBackPressed() {
        // isRelease is set first, because onStop runs after this when the activity finishes and
        // must not touch the released player.
        isRelease = true
        viewController.removeAllMessage()
        videoView.stop()
        videoView.release()
        super.onBackPressed()
    }
}
