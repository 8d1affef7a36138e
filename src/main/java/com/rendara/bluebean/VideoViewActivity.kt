/*
 * Plays the video of one stored chat message full screen. initView looks the message up in the
 * LitePal store by messageId. A file already on disk plays at once; otherwise a preview frame and
 * progress bar are shown and the file is downloaded. The download callbacks save the message's new
 * state and post a MessageEvent to this class over EventBus, and onMessageEventReceiver then
 * either plays the file or shows an error and closes. onBackPressed stops and releases the player
 * and sets isRelease, so onStop no longer pauses it.
 */
package com.rendara.bluebean

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout

import base.BaseActivity

import com.lzy.okgo.model.Progress
import com.rendara.aillo.common.net.UpDownloadInterface
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.model.MessageEvent

import helper.ImageLoadHelper
import helper.UpDownloadHelper

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport

import views.MyVideoView
import views.ViewController

class VideoViewActivity : BaseActivity() {
    companion object {
        private const val MESSAGE_ID_KEY = "message_id_key"
        private const val IS_MUTE_KEY = "is_mute"

        /**
         * 跳转至视频播放界面
         * @param messageId 播放消息的 ID
         * @param isMute 是否静音播放
         */
        fun start(context: Context, messageId: String, isMute: Boolean = false) {
            // The mute flag is not kept in a field; playVideo reads it from the intent each time
            // it runs.
            context.startActivity(
                Intent(context, VideoViewActivity::class.java)
                    .putExtra(MESSAGE_ID_KEY, messageId)
                    .putExtra(IS_MUTE_KEY, isMute)
            )
        }
    }

    /**
     * Set from the intent in initView and compared with each incoming event's message, so events
     * for other messages are ignored.
     */
    private var messageId: String? = null
    /**
     * Becomes true in onBackPressed as the player is released; onStop checks it so it pauses only
     * a player that is still live.
     */
    private var isRelease = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //去掉Activity下面的虚拟键盘区域
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        //去掉Activity上面的状态栏
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_video_view)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        when (target) {
            // Both events here are posted by the download callbacks in initView, which use this
            // class's simple name as the target.
            VideoViewActivity::class.java.simpleName -> when (behavior) {
                //视频下载成功
                "updateMessage" -> {
                    val chatMessage = messageEvent.chatMessage!!
                    if (chatMessage.messageId == messageId) {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        findViewById<ImageView>(R.id.ivVideoFrame).visibility = View.GONE

                        playVideo(chatMessage.local_path)
                    }
                }
                //视频下载失败
                "update_video_fail" -> {
                    val chatMessage = messageEvent.chatMessage!!
                    if (chatMessage.messageId == messageId) {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        ToastUtils.getInstance().shortToast(getString(R.string.load_failed))
                        // The toast stays up for one second before the page closes through
                        // onBackPressed, which also releases the player.
                        findViewById<ImageView>(R.id.ivVideoFrame).postDelayed({
                            onBackPressed()
                        }, 1000)

                    }
                }
            }
        }
    }

    override fun initView() {
        messageId = intent.getStringExtra(MESSAGE_ID_KEY)
        // Registration comes before the lookup below, so even an early finish leaves onDestroy a
        // registration to remove.
        EventBus.getDefault().register(this)

        // Only messages with isDelete stored as "0" are matched, and the first match is used.
        val chatMessage = DataSupport.where("messageId=? and isDelete=?", messageId, "0")
            .findFirst(ChatMessage::class.java)
        // Without a stored message there is nothing to play, so the page closes.
        if (chatMessage == null) {
            finish()
            return
        }
        val local_path = chatMessage.local_path   //视频的本地地址
        //如果本地存在，直接播放本地
        if (!local_path.isNullOrEmpty() && File(local_path).exists()) {  //本地存在视频，直接播放
            playVideo(local_path)
        } else {  //如果不存在，加载网络视频的第一帧
            findViewById<ImageView>(R.id.ivVideoFrame).visibility = View.VISIBLE
            // isCrypto() decides which ImageLoadHelper call fills the preview frame.
            if (chatMessage.isCrypto()) {
                ImageLoadHelper.loadVideoCryptoMeasureInfo(
                    chatMessage,
                    findViewById<ImageView>(R.id.ivVideoFrame)
                )
            } else {
                ImageLoadHelper.loadVideoFrameFullImage(
                    chatMessage,
                    findViewById<ImageView>(R.id.ivVideoFrame)
                )
            }

            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            // An empty sourceId closes the page before any download starts.
            if (chatMessage.sourceId.isNullOrEmpty()) {
                finish()
                return
            }
            // A download starts only for sendState 0 or 2. The callbacks set 1 on success and 2 on
            // failure, so a failed message is tried again the next time the page opens. With any
            // other state no download starts here.
            if (chatMessage.sendState == 0 || chatMessage.sendState == 2) {
                UpDownloadHelper.downloadFile(
                    chatMessage,
                    object : UpDownloadInterface.OnDownloadCallback {
                        override fun onSuccess(file: File?) {
                            // Saving the state and local path lets the next visit find the file on
                            // disk and play it without downloading.
                            chatMessage.sendState = 1
                            chatMessage.local_path = file?.absolutePath
                            chatMessage.replaceSave()
                            // Posting through EventBus rather than touching views here lets the
                            // subscriber handle the result on the main thread.
                            EventBus.getDefault().post(
                                MessageEvent(
                                    VideoViewActivity::class.java.simpleName,
                                    "updateMessage", chatMessage
                                )
                            )
                        }

                        override fun onFailure(message: String?) {
                            chatMessage.sendState = 2
                            chatMessage.replaceSave()
                            EventBus.getDefault().post(
                                MessageEvent(
                                    VideoViewActivity::class.java.simpleName,
                                    "update_video_fail", chatMessage
                                )
                            )
                        }

                        override fun onProgress(progress: Progress?) {}
                    }
                )
            }
        }
    }

    private fun playVideo(videoPath: String?) {
        //是否静音播放
        val isMute = intent.getBooleanExtra(IS_MUTE_KEY, false)

        val videoView = findViewById<MyVideoView>(R.id.videoView)
        if (isMute) videoView.setMute()
        // 设置视频路径
        videoView.setVideoPath(videoPath)
        // 准备完成后开始播放视频
        videoView.setOnPreparedListener(object :
            MediaPlayer.OnPreparedListener {
            // Runs once the player is prepared; the panel gets the MediaPlayer before it shows the
            // duration and progress.
            override fun onPrepared(mp: MediaPlayer?) {
                //设置ViewController控制面板的触摸隐藏
                findViewById<ViewController>(R.id.viewController).setTouchListener()
                //把MediaPlayer传给控制面板，调用它的方法
                findViewById<ViewController>(R.id.viewController).setMediaPlayer(mp!!)
                //设置视频播放的宽高
                val layoutParams = videoView.layoutParams
                //按屏幕宽度等比缩放视频高度
                val widthPixels = DisplayUtils.getScreenPoint(this@VideoViewActivity).x
                // Fits the view to the screen width and keeps the video's aspect ratio. For
                // example, a 1920x1080 video on a 1080-pixel-wide screen gives a rate of about
                // 1.78 and a height of 607 pixels.
                val rate = videoView.videoWidth.toFloat() / widthPixels
                val videoHeight = videoView.videoHeight / rate
                layoutParams.height = videoHeight.toInt()
                videoView.setLayoutParams(layoutParams)
                //设置导航栏上的视频播放时长和总时长、以及SeekBar
                findViewById<ViewController>(R.id.viewController).setDuration(mp.duration)
                //设置到导航栏上
                findViewById<ViewController>(R.id.viewController).updatePlayTimeAndProgress()
                videoView.start()
            }

        })
        //播放完成后的回调
        videoView.setOnCompletionListener(object :
            MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer) {
                findViewById<ViewController>(R.id.viewController).showPlayFinishView()        //更换暂停按钮的背景
            }

        })
        // The close icon and a tap on the root layout both leave through onBackPressed, so the
        // player is released on these exits.
        findViewById<ViewController>(R.id.viewController).ivVideoClose.setOnClickListener {
            onBackPressed()
        }
        findViewById<ConstraintLayout>(R.id.rootView).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onStop() {
        super.onStop()
        // After onBackPressed has released the player, the pause is skipped.
        if (!isRelease) {
            findViewById<ViewController>(R.id.viewController).videoPause()
        }
    }

    override fun onBackPressed() {
        // Set first so the onStop that follows closing skips videoPause on the released player.
        isRelease = true
        findViewById<ViewController>(R.id.viewController).removeAllMessage()
        findViewById<MyVideoView>(R.id.videoView).stop()
        findViewById<MyVideoView>(R.id.videoView).release()
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the register call in initView.
        EventBus.getDefault().unregister(this)
    }
}
