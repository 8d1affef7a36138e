/*
 * Shows a full-screen, swipeable pager over every favorited image and video record, opened at the
 * favorite whose id was passed in. The user can also drag the page to close it. onCreate loads
 * that favorite, then asynchronously queries all image and video favorites, newest first, and
 * builds the adapter from the result. Each page selection refreshes the "n/total" indicator and
 * the full-image button, and may start an image download. Download progress, failure and
 * completion arrive as EventBus events, and they change the button and adapter only when they
 * concern the record on screen.
 */
package com.rendara.bluebean

import adapter.FavoritePreviewAdapter
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import com.dragclosehelper.library.DragCloseHelper
import com.smarx.notchlib.NotchScreenManager
import com.rendara.aillo.common.ext.original
import com.rendara.aillo.common.ext.videoFile
import com.rendara.aillo.core.database.DownloadSettingRecord
import com.rendara.aillo.core.database.FavoriteRecord
import com.rendara.aillo.core.database.dao.DownloadSettingHelper
import com.rendara.aillo.core.database.dao.MessageDao
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.model.MessageType
import helper.UpDownloadHelper
import jobs.DownloadFileJob
import kotlinx.android.synthetic.main.activity_preview_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport
import org.litepal.crud.callback.FindMultiCallback
import views.NoPreloadViewPager

class FavoritePreviewActivity : AppCompatActivity() {

    /**
     * Index into the adapter's data of the page on screen. It is set when the query finishes and
     * on each page selection, and read by drag interception and isCurrentItem.
     */
    var currentPosition: Int = 0
    /**
     * Stays null until the query returns a non-empty list; setPosition and onPageSelected throw
     * NullPointerException while it is null.
     */
    var previewAdapter: FavoritePreviewAdapter? = null

    companion object {
        private const val EXTRA_CURRENT = "extra_current"
        private const val IS_MUTE_KEY = "is_mute"
        /**
         * With an ImageView, the launch uses a shared-element transition named "share_photo" so
         * the thumbnail animates into the preview; with null it is a plain launch. Both carry the
         * id, which onCreate reads as a favorite id, and the mute flag.
         */
        fun start(context: Activity, messageId: String, imageView: ImageView?, isMute: Boolean = false) {
            imageView?.run {
                val compat: ActivityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(context, this, "share_photo")
                context.startActivity(
                    Intent(
                        context,
                        FavoritePreviewActivity::class.java
                    ).putExtra(EXTRA_CURRENT, messageId).putExtra(IS_MUTE_KEY, isMute),
                    compat.toBundle()
                )
            } ?: run {
                context.startActivity(
                    Intent(
                        context,
                        FavoritePreviewActivity::class.java
                    ).putExtra(EXTRA_CURRENT, messageId).putExtra(IS_MUTE_KEY, isMute)
                )
            }
        }
    }

    /**
     * Created in onCreate, but its views and listener are attached only after rootView has been
     * laid out.
     */
    private var dragCloseHelper: DragCloseHelper? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * 设置应用页面可以顶到刘海屏区域
         */
        NotchScreenManager.getInstance().setDisplayInNotch(this)
        // Translucent status and navigation bars plus the fullscreen flag let the media cover the
        // whole screen over the black decor background.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        //设置全屏
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.decorView.setBackgroundColor(Color.BLACK)
        setContentView(R.layout.activity_preview_main)
        // Paired with the unregister in onDestroy, which also runs when the missing-favorite check
        // below calls finish().
        EventBus.getDefault().register(this)

        val favoriteId = intent.getStringExtra(EXTRA_CURRENT)
        val isMute = intent.getBooleanExtra(IS_MUTE_KEY, false)
        // When no favorite exists for the id, the activity closes before any query is made.
        val favorite = MessageDao.getFavorite(favoriteId)
        if (favorite == null) {
            finish()
            return
        }

        // Selects every FavoriteRecord whose type is image or video, ordered by favoriteTimestamp
        // descending; the result arrives in the listen callback.
        DataSupport.where(
            "type = ? or type = ?",
            MessageType.IMAGE.type,
            MessageType.VIDEO.type
        )
            .order(
                "favoriteTimestamp desc"
            )
            .findAsync(
                FavoriteRecord::class.java
            )
            .listen(object : FindMultiCallback {
                override fun <T : Any?> onFinish(t: MutableList<T>?) {
                    if (t == null) {
                        return
                    }
                    val list = t as ArrayList<FavoriteRecord>
                    if(list.size <= 0){
                        return
                    }
                    // Relies on FavoriteRecord equality to find the record loaded by getFavorite
                    // in the queried list.
                    currentPosition = list.indexOf(favorite)
                    previewAdapter = FavoritePreviewAdapter(this@FavoritePreviewActivity, list,isMute)
                    previewAdapter?.setPreviewCallback(object : FavoritePreviewAdapter.PreviewCallback{
                        override fun onFinish() {
                            finish()
                        }
                    })
                    // For a video, the adapter is told which item is current before it is attached
                    // to the pager.
                    if (favorite?.type == MessageType.VIDEO.type) {
                        previewAdapter?.setCurrentItem(favorite)
                    }
                    viewPager.adapter = previewAdapter
                    // For example, the third of ten records shows "3/10".
                    var pageStr = "${currentPosition + 1}/${list.size}"
                    tvIndicator.text = pageStr
                    updateStatus(list,currentPosition)
                    val fileData = list[currentPosition]
                    // Both loaders are called, but each returns early unless the type matches, so
                    // at most one acts; on later page changes only loadImage is called.
                    loadImage(fileData)
                    loadVideo(fileData)
                    viewPager.setOnPageChangeListener(OnPagerListener(list))
                    viewPager.setCurrentItem(currentPosition, false)
                }
            })
        dragCloseHelper = DragCloseHelper(this)
        // Posting defers the setup until rootView has been laid out.
        rootView.post {
            dragCloseHelper?.setDragCloseViews(window.decorView,rootView)
            dragCloseHelper?.setDragCloseListener(object : DragCloseHelper.DragCloseListener {

                // Returns true only when the current page is an image whose photo view the adapter
                // reports as scaled; it returns false for videos and unscaled images, and while
                // the adapter is not ready.
                override fun intercept(): Boolean {
                    val fileData = previewAdapter?.data?.get(currentPosition)
                    return fileData?.run {
                        if (type == MessageType.IMAGE.type) {
                            return previewAdapter?.getPhotoViewIsScale(this) ?: false
                        }
                        return false
                    } ?: false
                }

                override fun dragStart() {
                    // isDrag goes true here and false on cancel; a completed close does not reset
                    // it.
                    isDrag = true
                    previewAdapter?.setFirstDrag(true)
                }

                override fun dragging(percent: Float) {

                }

                override fun dragCancel() {
                    isDrag = false
                }

                override fun dragClose(isShareElementMode: Boolean) {
                    // Only share-element mode closes here, through onBackPressed; other modes do
                    // nothing in this listener.
                    if(isShareElementMode){
                        onBackPressed()
                    }
                }
            })
        }
    }

    var isDrag = false
    /**
     * The drag helper sees each event first, and a consumed event goes no further. Any exception
     * is printed and the event is passed to the normal dispatch instead.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return try {
            dragCloseHelper?.run {
                if (handleEvent(ev)) true else super.dispatchTouchEvent(ev)
            } ?: run {
                super.dispatchTouchEvent(ev)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            super.dispatchTouchEvent(ev)
        }
    }

    /**
     * Shows the full-image container only for an image whose original file is not on disk.
     * Otherwise gone() hides it and resets the button text.
     */
    private fun updateStatus(list: ArrayList<FavoriteRecord>, position: Int) {
        val fileData = list[position]
        if (fileData.type == MessageType.IMAGE.type) {
            if (original(fileData).exists()) {
                gone()
            } else {
                fm_image_show_origin_container.visibility = View.VISIBLE
            }
        } else {
            gone()
        }
    }

    /**
     * Acts only for an image that has no original file on disk and whose isDownload flag is true.
     * If the photo download setting does not allow automatic download, the button waits for a tap;
     * otherwise the download starts at once.
     */
    fun loadImage(download: FavoriteRecord) {
        if (download.type != MessageType.IMAGE.type) {
            return
        }
        if (original(download).exists()) {
            return
        }
        if (!download.isDownload) {
            return
        }
        val mOneReadRecord: DownloadSettingRecord = DownloadSettingHelper.getDownloadSettingRecord()
        if (!UpDownloadHelper.isDownload(mOneReadRecord.photoDownloadState)) {
            btn_show_origin.text = getString(R.string.full_image)
            btn_show_origin.setOnClickListener {
                downloadImage(download)
            }
        } else {
            downloadImage(download)
        }
    }

    private fun downloadImage(download: FavoriteRecord) {
        // The record is marked original and written back into the adapter list before the job is
        // queued, so the adapter holds the updated record.
        download.setOriginal(true)
        setPosition(download)
        DownloadFileJob(this).downloadImage(download)
    }

    private fun setPosition(download: FavoriteRecord) {
        // Replaces the adapter entry equal to the given record. When none matches, indexOf gives
        // -1 and the list is left unchanged.
        val fileData = previewAdapter?.data ?: throw NullPointerException()
        val position = fileData.indexOf(download)
        if (position != -1) {
            fileData[position] = download
        }
    }

    fun loadVideo(download: FavoriteRecord) {
        // Unlike images, videos ignore the download setting and start downloading whenever the
        // file is missing and isDownload is true.
        if (download.type != MessageType.VIDEO.type) {
            return
        }
        if (videoFile(download).exists()) {
            return
        }
        if (!download.isDownload) {
            return
        }
        DownloadFileJob(this).downloadVideo(download)
    }

    inner class OnPagerListener(private val list: ArrayList<FavoriteRecord>) :
        NoPreloadViewPager.OnPageChangeListener {

        override fun onPageSelected(position: Int) {
            // Gives the previous page a chance to clean up before the index moves; the hook
            // currently does nothing.
            if (currentPosition != position) {
                onPageUnselected(currentPosition)
            }
            currentPosition = position
            var pageStr = "${position + 1}/${list.size}"
            tvIndicator.text = pageStr
            updateStatus(list,position)
            val fileData = previewAdapter?.data?.get(position)
                ?: throw NullPointerException()
            loadImage(fileData)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageScrollStateChanged(state: Int) {
        }


        fun onPageUnselected(position: Int) {

        }
    }

    private fun gone() {
        btn_show_origin.text = getString(R.string.full_image)
        fm_image_show_origin_container.visibility = View.GONE
    }

    private fun isCurrentItem(remoteMessage: FavoriteRecord): Boolean {
        // Matches by backId rather than object equality, so a record carried in an event matches
        // the one on screen.
        return (remoteMessage.backId == previewAdapter?.data?.get(currentPosition)?.backId)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        // Image downloads report under the target "FavoriteImgActivity", and video downloads under
        // "FavoriteVideoActivity".
        if (target == "FavoriteImgActivity") {
            when (behavior) {
                "download_progress" -> {
                    val remoteMessage = messageEvent.favoriteRecord
                    val progress = messageEvent.progress
                    if (isCurrentItem(remoteMessage)) {
                        if(btn_show_origin.visibility == View.GONE){
                            btn_show_origin.visibility = View.VISIBLE
                        }
                        // A progress of 42 shows as "42 %", the doubled percent sign producing a
                        // literal one.
                        btn_show_origin.text = String.format(("%s %%"), progress)
                    }
                }
                "download_fail" -> {
                    val remoteMessage = messageEvent.favoriteRecord
                    if (isCurrentItem(remoteMessage)) {
                        // On failure only the record is stored back, and the button keeps its last
                        // progress text.
                        setPosition(remoteMessage)
                    }
                }
                "download_complete" -> {
                    val remoteMessage = messageEvent.favoriteRecord
                    if (isCurrentItem(remoteMessage)) {
                        // Hides the button, stores the finished record, then asks the adapter to
                        // display the original image.
                        gone()
                        setPosition(remoteMessage)
                        previewAdapter?.loadOrigin(remoteMessage)
                    }
                }
            }
        } else if (target == "FavoriteVideoActivity"){
            when (behavior) {
                "download_complete" -> {
                    val remoteMessage = messageEvent.favoriteRecord
                    if (isCurrentItem(remoteMessage)) {
                        // A finished video replaces its entry and redraws the whole adapter.
                        setPosition(remoteMessage)
                        previewAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters so that events no longer reach a destroyed activity.
        EventBus.getDefault().unregister(this)
    }
}
