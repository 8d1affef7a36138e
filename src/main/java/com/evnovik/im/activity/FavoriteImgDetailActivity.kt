/*
 * Shows one favorited image with its description, first working out where the image file lives.
 * onCreate reads the FavoriteRecord from the launch intent, refreshes it with findFirstData and
 * passes it to initRecord. initRecord picks a path and hands it to loadData, or starts a download.
 * Download results arrive as EventBus events on the main thread, so registration in onCreate and
 * unregistration in onDestroy must stay paired. A completed download for the same messageId runs
 * initRecord again with the record from the event.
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
import com.evnovik.im.helper.BitmapHelper
import com.evnovik.im.jobs.DownloadFileJob

import java.io.File

import kotlinx.android.synthetic.main.activity_favorite_img_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FavoriteImgDetailActivity: BaseToolbarActivity() {

    /**
     * Null until onCreate, or if findFirstData finds nothing. The event handler compares its
     * messageId with the downloaded record's, and it is not replaced by that record.
     */
    private var record: FavoriteRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_img_detail)
        EventBus.getDefault().register(this)

        setTitle(getString(R.string.Details))
        // The non-null cast throws if the extra is missing or of another type. If findFirstData
        // returns null, the screen stays empty.
        record = (intent.getSerializableExtra(FAVORITE_RECORD) as FavoriteRecord).findFirstData()
        record?.let {
            initRecord(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The branches stop at the first match and check only that a path string is non-empty, not
     * that the file exists. If local_path is set but its file is gone, image_path is never tried,
     * and loadData falls back to a download when isDownload is true.
     */
    private fun initRecord(fRecord: FavoriteRecord) {
        when {
            !fRecord.local_path.isNullOrEmpty() -> {
                loadData(fRecord.local_path ?: "", fRecord)
            }

            !fRecord.image_path.isNullOrEmpty() -> {
                loadData(fRecord.image_path ?: "", fRecord)
            }

            AttachmentManager.isFavoriteImgOriginalPathExist(fRecord) -> {
                fRecord.image_path = AttachmentManager.getFavoriteImgOriginalPath(fRecord).absolutePath
                loadData(fRecord.image_path ?: "", fRecord)
            }

            else -> {
                // The message's paths and measureInfo are copied only when its image_path file
                // exists. Otherwise, or when there is no message, a download starts only if
                // isDownload is true; if not, nothing is shown.
                val message = MessageDao.getMessage(fRecord.messageId)
                if(null != message) {
                    if(File(message.image_path ?: "").exists()) {
                        fRecord.local_path = message.local_path
                        fRecord.image_path = message.image_path
                        fRecord.measureInfo = message.measureInfo
                        loadData(fRecord.image_path ?: "", fRecord)
                    }
                    else if(fRecord.isDownload) {
                        downloadImage(fRecord)
                    }
                }
                else if(fRecord.isDownload) {
                    downloadImage(fRecord)
                }
            }
        }
    }

    private fun loadData(path: String, fRecord: FavoriteRecord) {
        if(File(path).exists()) {
            // Without measureInfo the image is loaded as it is and no click listener is attached.
            fRecord.measureInfo?.let {
                val measureModel = JSON.parseObject(it, MeasureModel::class.java)
                val w = measureModel.width
                val h = measureModel.height

                // The test is height over width. For example, 1080x3000 gives 2.78, which uses
                // readBitmap bounded on both sides by the screen width minus 40dp. 1080x2000 gives
                // 1.85, which uses loadUrl.
                if(h.toFloat() / w > 2.5f) {
                    // Long images are decoded at a bounded size instead of loaded directly
                    val bm = BitmapHelper.readBitmap(path, DisplayUtils.outPoint.x - DisplayUtils.dp2px(this@FavoriteImgDetailActivity, 40f), DisplayUtils.outPoint.x - DisplayUtils.dp2px(this@FavoriteImgDetailActivity, 40f))
                    ivPhotoView.setImageBitmap(bm)
                }
                else {
                    ivPhotoView.loadUrl(File(path))
                }

                ivPhotoView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        SingleImageActivity.launch(this@FavoriteImgDetailActivity, ivPhotoView, fRecord, path, measureModel)

                    }
                })
            } ?: ivPhotoView.loadUrl(File(path))
            // The description is set only when the file exists, so it stays unset while a download
            // is running.
            tvDescription.text = fRecord.description()
        }
        else when {
            fRecord.isDownload -> {
                downloadImage(fRecord)
            }
        }
    }

    /**
     * With measureInfo, the view is sized to the screen width minus 40dp and scaled by the image's
     * aspect ratio, then filled gray. For example, a 1000px width for a 500x750 image gives 1000 /
     * 500 * 750 = 1500px tall.
     */
    private fun downloadImage(fRecord: FavoriteRecord) {
        fRecord.measureInfo?.let {
            val measureModel = JSON.parseObject(it, MeasureModel::class.java)
            val w = measureModel.width
            val h = measureModel.height
            val lp = ivPhotoView.layoutParams
            val widthPix = DisplayUtils.outPoint.x - DisplayUtils.dp2px(this, 40f)
            val heightPix = (widthPix.toFloat() / w * h).toInt()
            lp.width = widthPix
            lp.height = heightPix
            ivPhotoView.setImageResource(R.color.colorGray)
        }

        showLoading()
        DownloadFileJob(this).downloadImage(fRecord)
    }

    /**
     * Only events targeted at "FavoriteImgActivity" are handled. Any download_complete hides the
     * loader, even when its messageId differs from the one shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        when {
            "FavoriteImgActivity" == target && null != behavior -> {
                when(behavior) {
                    "download_complete" -> {
                        messageEvent.favoriteRecord?.let {
                            if(record?.messageId == it.messageId) {
                                initRecord(it)
                            }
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
    }

    /**
     * This switches only from GONE to VISIBLE; an INVISIBLE state is left alone, and hideLoading
     * does the reverse.
     */
    private fun showLoading() {
        if(progress.visibility == View.GONE) {
            progress.visibility = View.VISIBLE
        }
    }

    private fun hideLoading() {
        if(progress.visibility == View.VISIBLE) {
            progress.visibility = View.GONE
        }
    }

    companion object {
        private const val FAVORITE_RECORD = "favorite_record"

        /**
         * The record travels as an intent extra under FAVORITE_RECORD and is read back with
         * getSerializableExtra in onCreate.
         */
        fun start(context: Context, record: FavoriteRecord) {
            val intent = Intent(context, FavoriteImgDetailActivity::class.java)
            intent.putExtra(FAVORITE_RECORD, record)
            context.startActivity(intent)
        }

    }
}
