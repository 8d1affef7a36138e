/*
 * Shows one favorited image with its description and keeps it current while a download runs.
 * onCreate refreshes the record from the intent and passes it to initRecord, which picks a local
 * file for loadData or starts downloadImage. Download results come back as EventBus MessageEvents;
 * a completed download for the same messageId runs initRecord again. The activity stays registered
 * on the default bus from onCreate until onDestroy. The progress bar is shown before each download
 * and hidden on either result.
 */
package com.rendara.bluebean

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import base.BaseToolbarActivity
import com.alibaba.fastjson.JSON
import com.rendara.aillo.common.ext.description
import com.rendara.aillo.common.ext.loadUrl
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.utils.AttachmentManager
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.core.database.FavoriteRecord
import com.rendara.aillo.core.database.dao.MessageDao
import com.rendara.aillo.core.model.MeasureModel
import com.rendara.aillo.core.model.MessageEvent
import helper.BitmapHelper
import java.io.File
import jobs.DownloadFileJob
import kotlinx.android.synthetic.main.activity_favorite_img_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FavoriteImgDetailActivity : BaseToolbarActivity() {

    /**
     * Holds the refreshed record; onMessageEventReceiver matches finished downloads against its
     * messageId.
     */
    private var record: FavoriteRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_img_detail)
        EventBus.getDefault().register(this)
        title = getString(R.string.Details)
        record = intent.getSerializableExtra(FAVORITE_RECORD) as FavoriteRecord
        // The copy from the intent is replaced by what findFirstData returns; if that is null,
        // nothing is displayed.
        record = record?.findFirstData()
        record?.run {
            initRecord(this)
        }
    }

    /**
     * Sources are tried in order: local_path, image_path, the favorite's original attachment path,
     * then the linked message's image_path, and finally a download. The first two branches only
     * check for a non-empty string; loadData itself checks that the file exists and downloads when
     * it does not.
     */
    private fun initRecord(record: FavoriteRecord) {
        val path = record.local_path
        if (!path.isNullOrEmpty()) {
            loadData(path, record)
        } else {
            val imgPath = record.image_path
            if (!imgPath.isNullOrEmpty()) {
                loadData(imgPath, record)
            } else {
                if (AttachmentManager.isFavoriteImgOriginalPathExist(record)) {
                    // The resolved path is written back so loadData and SingleImageActivity
                    // receive it.
                    record.image_path = AttachmentManager.getFavoriteImgOriginalPath(record).absolutePath
                    loadData(record.image_path, record)
                } else {
                    val message = MessageDao.getMessage(record.messageId)
                    if (message != null) {
                        val path = if (!message.image_path.isNullOrEmpty()) message.image_path else ""
                        if (File(path).exists()) {
                            // Copies the message's paths and measureInfo so the size-based
                            // branches in loadData and downloadImage can use them.
                            record.local_path = message.local_path
                            record.image_path = message.image_path
                            record.measureInfo = message.measureInfo
                            loadData(record.image_path, record)
                        } else {
                            // When isDownload is false, the view stays empty and no spinner is
                            // shown.
                            if (record.isDownload()) {
                                downloadImage(record)
                            }
                        }
                    } else {
                        if (record.isDownload()) {
                            downloadImage(record)
                        }
                    }
                }
            }
        }

    }

    /**
     * Sizes a gray placeholder to the image's aspect ratio before downloading, then shows the
     * spinner; the result arrives through onMessageEventReceiver.
     */
    private fun downloadImage(record: FavoriteRecord) {
        if (record.measureInfo != null) {
            val measureModel = JSON.parseObject(record.measureInfo, MeasureModel::class.java)
            val imgWidth = measureModel.width
            val imgHeight = measureModel.height
            val params = ivPhotoView.layoutParams
            params.width = DisplayUtils.outPoint.x - DisplayUtils.dp2px(this, 40f)
            // Example: a 1080 px screen with 40 dp equal to 120 px gives a width of 960; a
            // 600x1200 image then gets a height of 960 / 600 * 1200 = 1920.
            params.height = (params.width.toFloat() / imgWidth * imgHeight).toInt()
            ivPhotoView.setImageResource(R.color.colorGray)
        }
        showLoading()
        DownloadFileJob(this).downloadImage(record)
    }

    /**
     * A missing file at imgPath leads to a download instead of an error.
     */
    private fun loadData(imgPath: String, record: FavoriteRecord) {
        if (File(imgPath).exists()) {
            if (record.measureInfo != null) {
                val measureModel = JSON.parseObject(record.measureInfo, MeasureModel::class.java)
                val imgWidth = measureModel.width
                val imgHeight = measureModel.height
                // very tall images are decoded down to a bitmap instead of loaded directly
                if ((imgHeight.toFloat() / imgWidth) > 2.5f) {
                    // Example: 1000x3000 gives a ratio of 3.0, which is above 2.5, so this branch
                    // is taken; both bounds passed are the screen width minus 40 dp.
                    val bitmap = BitmapHelper.readBitmap(imgPath, DisplayUtils.outPoint.x - DisplayUtils.dp2px(this, 40f),
                            DisplayUtils.outPoint.x - DisplayUtils.dp2px(this, 40f))
                    ivPhotoView.setImageBitmap(bitmap)
                } else {
                    ivPhotoView.loadUrl(File(imgPath))
                }
                // Tap-to-enlarge is wired only when measureInfo exists, because
                // SingleImageActivity is given the parsed MeasureModel.
                ivPhotoView.setOnClickListener {
                    SingleImageActivity.launch(this,
                            ivPhotoView,
                            record,
                            imgPath,
                            measureModel)
                }
            } else {
                ivPhotoView.loadUrl(File(imgPath))
            }
            ivPhotoView.setOnLongClickListener {
                    val items = resources.getStringArray(R.array.favorite_details_arrays)
                    DialogHelper.showItemsChooseDialog(this, items, DialogInterface.OnClickListener { dialog, which ->
                        if (items[which] == getString(R.string.forward)) {
                            ForwardLinkActivity.start(this, record)
                        }
                        dialog.cancel()
                    }).show()
                    // Returning true consumes the long press.
                    true
            }
            tvDescription.text = record.description()
        } else {
            if (record.isDownload()) {
                downloadImage(record)
            }
        }
    }

    private fun showLoading() {
        val progressBar = progress as ProgressBar
        if (progressBar.visibility == View.GONE) {
            progressBar.visibility = View.VISIBLE
        }
    }

    private fun hideLoading() {
        val progressBar = progress as ProgressBar
        if (progressBar.visibility == View.VISIBLE) {
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Runs on the main thread, so it can change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        messageEvent.run {
            // Events aimed at other targets, or with no behavior, are ignored.
            if (target == "FavoriteImgActivity") {
                if (behavior != null) {
                    when (behavior) {
                        "download_fail" -> {
                            hideLoading()
                            toast(getString(R.string.download_failed))
                        }
                        "download_complete" -> {
                            favoriteRecord?.apply {
                                // Downloads for other records are skipped so they do not replace
                                // the image shown here.
                                if (record?.messageId == this.messageId) {
                                    initRecord(this)
                                }
                            }
                            hideLoading()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this)
    }

    companion object {
        private const val FAVORITE_RECORD = "favorite_record"
        /**
         * The record is put in the intent as a Serializable extra under FAVORITE_RECORD, the key
         * onCreate reads it back from.
         */
        fun start(context: Context, record: FavoriteRecord) {
            val intent = Intent(context, FavoriteImgDetailActivity::class.java)
            intent.putExtra(FAVORITE_RECORD, record)
            context.startActivity(intent)
        }
    }
}
