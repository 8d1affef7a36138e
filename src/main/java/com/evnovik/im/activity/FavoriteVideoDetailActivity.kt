/*
 * Shows a saved favorite video's preview frame and description, and opens the full player when the
 * preview is tapped. The video file is looked up in the record's local_path, then a favorite cache
 * file, then the original chat message's file. If none is found and the record is marked for
 * download, a download job is started. Download progress and results arrive as EventBus events on
 * the main thread, so registration in onCreate and unregistration in onDestroy must bracket the
 * activity's life.
 */
package com.evnovik.im.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.alibaba.fastjson.JSON
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.description
import com.evnovik.im.common.ext.loadUrl
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.AttachmentManager
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.jobs.DownloadFileJob
import java.io.File
import kotlinx.android.synthetic.main.activity_favorite_video_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FavoriteVideoDetailActivity : BaseToolbarActivity() {
    private var record: FavoriteRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_video_detail)
        EventBus.getDefault().register(this)
        title = getString(R.string.Details)

        // The extra is cast as non-null, and the record is then replaced by what findFirstData
        // returns; if that is null, nothing is shown.
        record = intent.getSerializableExtra(FAVORITE_RECORD) as FavoriteRecord
        record = record?.findFirstData()
        record?.let {
            initRecord(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Sources are tried in order: the record's local_path, then the favorite cache file, whose
     * path is stored in image_path. Last comes the message's local file, which is copied into the
     * record with its measureInfo and saved. If no file exists and isDownload is false, the screen
     * is left blank.
     */
    private fun initRecord(record: FavoriteRecord) {
        if (!record.local_path.isNullOrEmpty()) {
            val loadPath = record.local_path
            loadData(loadPath, record)
        } else if (AttachmentManager.getFavoriteVideoPath(record).exists()) {
            record.image_path = AttachmentManager.getFavoriteVideoPath(record).absolutePath
            loadData(record.image_path, record)
        } else {
            val message = MessageDao.getMessage(record.messageId)
            if (message != null && record.isDownload) {
                if (File(message.local_path ?: "").exists()) {
                    record.local_path = message.local_path
                    record.measureInfo = message.measureInfo
                    record.replaceSave()
                    loadData(record.local_path, record)
                } else {
                    // video彻底被删除了，需要从服务器重新下载
                    downloadVideo(record)
                }
            } else if (record.isDownload) {
                // video彻底被删除了，需要从服务器重新下载
                downloadVideo(record)
            }
        }
    }

    /**
     * The path is checked again here, so a stale stored path still falls back to a download. The
     * tap listener is attached only when measureInfo is present, because the player needs the
     * parsed dimensions.
     */
    private fun loadData(loadPath: String?, record: FavoriteRecord) {
        if (File(loadPath).exists()) {
            loadFrameUrl(record)
            record.measureInfo?.let {
                val measureModel = JSON.parseObject(it, MeasureModel::class.java)
                videoPlayer.setOnClickListener(VideoPlayerClickListener(measureModel, this, record, loadPath))
            }

            tvDescription.text = record.description()
        } else if (record.isDownload) {
            downloadVideo(record)
        }
    }

    private fun downloadVideo(record: FavoriteRecord) {
        // The frame is loaded before the spinner so the preview is already sized and shown while
        // the download job runs. The job's result comes back through onMessageEventReceiver.
        loadFrameUrl(record)
        showLoading()
        DownloadFileJob(this).downloadVideo(record)

    }

    private fun loadFrameUrl(record: FavoriteRecord) {
        record.measureInfo?.let {
            val measureModel = JSON.parseObject(it, MeasureModel::class.java)
            val videoWidth = measureModel.width
            val videoHeight = measureModel.height
            // The preview fills the screen width minus 40dp, and its height keeps the video's
            // aspect ratio. For example, with maxWidth 1000 and a 1920x1080 video, 1000 / 1920 *
            // 1080 = 562.5, which becomes a height of 562.
            val maxWidth = DisplayUtils.outPoint.x - DisplayUtils.dp2px(this, 40f)
            val layoutParams = videoPlayer.layoutParams
            layoutParams.width = maxWidth
            layoutParams.height = (maxWidth * 1f / videoWidth * videoHeight).toInt()
            videoPlayer.layoutParams = layoutParams

            // Without a fileKey, the measured frameUrl is used when there is no image_path. With a
            // fileKey, only image_path is used, and nothing loads if it is null.
            if (record.fileKey.isNullOrEmpty()) {
                if (record.image_path.isNullOrEmpty()) {
                    videoPlayer.loadUrl(measureModel.frameUrl)
                } else {
                    videoPlayer.loadUrl(record.image_path)
                }
            } else {
                record.image_path?.let { imagePath -> videoPlayer.loadUrl(imagePath) }
            }
        }
    }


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
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        // Only events whose target is "FavoriteVideoActivity" are handled; all others are ignored.
        if (target == "FavoriteVideoActivity" && behavior != null) {
            when (behavior) {
                "download_progress" -> {
                    showLoading()
                }
                "download_complete" -> {
                    val favoriteRecord = messageEvent.favoriteRecord
                    // The record is reloaded only when the messageId matches the one opened here,
                    // so other downloads do not replace the content. The spinner is hidden in
                    // either case.
                    if (favoriteRecord != null && record?.messageId == favoriteRecord.messageId) {
                        initRecord(favoriteRecord)
                    }
                    hideLoading()
                }
                "download_fail" -> {
                    hideLoading()
                    toast(getString(R.string.download_failed))
                }
            }
        }
    }


    companion object {
        private const val FAVORITE_RECORD = "favorite_record"

        /**
         * The record travels as a Serializable extra under FAVORITE_RECORD, which onCreate reads
         * back.
         */
        fun start(context: Context, record: FavoriteRecord) {
            val intent = Intent(context, FavoriteVideoDetailActivity::class.java)
            intent.putExtra(FAVORITE_RECORD, record)
            context.startActivity(intent)
        }

    }
}
