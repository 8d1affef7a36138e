/*
 * Shows a favorited video's preview frame and description, finding the video file in the record's
 * own path, the favorite-video attachment folder or the linked chat message, and downloading it
 * when none of these exists. onCreate re-reads the record from storage, then initRecord picks a
 * source: loadData displays the file, or downloadVideo starts a DownloadFileJob. Download
 * progress, completion and failure arrive as EventBus events, which toggle the spinner and rerun
 * initRecord with the finished record. The activity stays registered on EventBus from onCreate to
 * onDestroy so that it receives these events.
 */
package com.rendara.bluebean

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import base.BaseToolbarActivity

import com.alibaba.fastjson.JSON
import com.rendara.aillo.common.ext.description
import com.rendara.aillo.common.ext.loadUrl
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.utils.AttachmentManager
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.core.database.FavoriteRecord
import com.rendara.aillo.core.database.dao.MessageDao
import com.rendara.aillo.core.model.MeasureModel
import com.rendara.aillo.core.model.MessageEvent

import java.io.File

import jobs.DownloadFileJob

import kotlinx.android.synthetic.main.activity_favorite_video_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FavoriteVideoDetailActivity : BaseToolbarActivity() {

    /**
     * Holds the re-queried record; its messageId decides which download-complete events apply to
     * this screen.
     */
    private var record: FavoriteRecord? = null

    companion object {

        private const val FAVORITE_RECORD = "favorite_record"

        /**
         * Passes the record as a Serializable extra, which onCreate reads back under the same key.
         */
        fun start(context: Context, record: FavoriteRecord) {
            val intent = Intent(context, FavoriteVideoDetailActivity::class.java)
            intent.putExtra(FAVORITE_RECORD, record)
            context.startActivity(intent)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_video_detail)

        // Registered before initRecord so that events from a download started there can be
        // received.
        EventBus.getDefault().register(this)

        setTitle(getString(R.string.Details))

        record = intent.getSerializableExtra(FAVORITE_RECORD) as FavoriteRecord
        // 重新查询，获取收藏数据
        record = record?.findFirstData()

        // If the re-query returns null, nothing is initialised and the screen stays empty.
        record?.let {
            initRecord(it)
        }

    }

    /**
     * Sources are tried in order: the record's local_path, then the attachment folder path (saved
     * into image_path), then the message's local_path, which is copied along with its measureInfo
     * and persisted by replaceSave. A download starts only when isDownload() is true; otherwise
     * nothing is shown.
     */
    private fun initRecord(record: FavoriteRecord) {

        if (!record.local_path.isNullOrEmpty()) {
            loadData(record.local_path!!, record)
        } else if (AttachmentManager.getFavoriteVideoPath(record).exists()) {
            record.image_path = AttachmentManager.getFavoriteVideoPath(record).absolutePath
            loadData(record.image_path!!, record)
        } else {
            MessageDao.getMessage(record.messageId)?.let {
                if (record.isDownload()) {
                    if (File(it.local_path ?: "").exists()) {
                        record.local_path = it.local_path
                        record.measureInfo = it.measureInfo
                        record.replaceSave()
                        loadData(record.local_path!!, record)
                    } else {
                        downloadVideo(record)
                    }
                }


            }?:run {
                if (record.isDownload()) {
                    downloadVideo(record)
                }
            }
        }

    }

    private fun loadData(path: String, record: FavoriteRecord) {

        // A known path whose file no longer exists falls back to downloading.
        if (File(path).exists()) {

            loadFrameUrl(record)

            // Without measureInfo no click handler is set, so tapping the player does not open
            // SingleImageActivity.
            record.measureInfo?.let {
                val model = JSON.parseObject(it, MeasureModel::class.java)

                videoPlayer.setOnClickListener {
                    SingleImageActivity.launch(this, videoPlayer, record, path, model, true)
                }
            }

            tvDescription.text = record.description()

        } else {
            // 视频 没有下载之前也需要显示预览图
            if (record.isDownload()) {
                downloadVideo(record)
            }
        }

    }

    private fun downloadVideo(record: FavoriteRecord) {

        // The frame is loaded first so the preview is visible while the spinner runs.
        loadFrameUrl(record)
        showLoading()

        val downloadFileJob = DownloadFileJob(this)
        downloadFileJob.downloadVideo(record)
    }

    /**
     * 显示缩放后的预览图，以便于保持是视频的原始宽高比
     * @param record
     */
    private fun loadFrameUrl(record: FavoriteRecord) {

        record.measureInfo?.let {
            val model = JSON.parseObject(it, MeasureModel::class.java)

            val dw = model.width
            val dh = model.height
            // The width is the screen width minus 40dp, and the height keeps the video's aspect
            // ratio. For example, a 1080px screen at density 3 gives 1080-120=960, and a 1920x1080
            // video then gives 960/1920*1080=540.
            val seekBarWidth = DisplayUtils.outPoint.x - DisplayUtils.dp2px(this, 40f)

            val lp = videoPlayer.layoutParams
            lp.width = seekBarWidth
            lp.height = (seekBarWidth.toFloat() / dw * dh).toInt()
            videoPlayer.layoutParams = lp
            videoPlayer.loadUrl(model.frameUrl)

        }

    }

    /**
     * Only switches from GONE to VISIBLE; an INVISIBLE spinner is left unchanged, and hideLoading
     * mirrors this.
     */
    private fun showLoading() {
        if (progress.visibility == View.GONE) {
            progress.visibility = View.VISIBLE
        }
    }

    private fun hideLoading() {
        if (progress.visibility == View.VISIBLE) {
            progress.visibility = View.GONE
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {

        when (messageEvent.target) {// 消息接受者
            "FavoriteVideoActivity" -> {
                messageEvent.behavior?.let {// 消息行为
                    when (it) {
                        "download_progress" -> {
                            showLoading()
                        }
                        "download_complete" -> {
                            // Only a finished download matching this screen's messageId reloads
                            // the view, using the event's record; the spinner hides in either
                            // case.
                            messageEvent.favoriteRecord?.let {
                                if (record?.messageId == it.messageId) {
                                    initRecord(it)
                                }
                            }
                            hideLoading()
                        }
                        "download_fail"->{
                            hideLoading()
                            toast(getString(R.string.download_failed))
                        }
                    }

                }
            }
        }

    }


    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops events from reaching a destroyed activity.
        EventBus.getDefault().unregister(this)
    }

}
