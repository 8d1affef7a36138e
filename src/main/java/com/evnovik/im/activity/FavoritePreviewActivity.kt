/*
 * Shows favorited images and videos full screen in a swipeable pager, opened on one favorite and
 * able to close by a drag gesture. onCreate looks up the requested favorite, then asynchronously
 * loads every image and video FavoriteRecord, newest first, and builds the adapter at that
 * favorite's index. currentPosition and the adapter's data list are shared by the page listener,
 * the drag interceptor and the EventBus handler, which matches download events to the shown page
 * by backId. Downloads are started through DownloadFileJob, and their progress, completion and
 * failure come back as MessageEvents that update the list entry and the "full image" button.
 */
package com.evnovik.im.activity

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
import com.evnovik.im.R
import com.evnovik.im.adapter.FavoritePreviewAdapter
import com.evnovik.im.common.ext.original as originalFile
import com.evnovik.im.common.ext.videoFile
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.dao.DownloadSettingHelper
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.helper.UpDownloadHelper
import com.evnovik.im.jobs.DownloadFileJob
import com.evnovik.im.views.NoPreloadViewPager

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_preview_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport
import org.litepal.crud.callback.FindMultiCallback

class FavoritePreviewActivity : AppCompatActivity() {

    private var previewAdapter: FavoritePreviewAdapter? = null
    /**
     * Index into the adapter's data of the page on screen; isCurrentItem, intercept and the page
     * listener all read it.
     */
    private var currentPosition = 0
    /**
     * Set to true when a drag starts and back to false when it is cancelled.
     */
    var isDrag = false
    /**
     * Stays null until onCreate creates it, so touches before then go straight to normal dispatch.
     */
    private var dragCloseHelper: DragCloseHelper? = null

    companion object {
        private const val EXTRA_CURRENT = "extra_current"
        private const val IS_MUTE_KEY = "is_mute"

        /**
         * With a view, a scene transition named "share_photo" animates from it; without one, the
         * activity starts plainly, carrying the same two extras.
         */
        fun start(context: Activity, messageId: String, view: ImageView?, isMute: Boolean = false) {
            if (view != null) {
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        context, view, "share_photo"
                )
                context.startActivity(
                        Intent(context, FavoritePreviewActivity::class.java)
                            .putExtra(EXTRA_CURRENT, messageId)
                            .putExtra(IS_MUTE_KEY, isMute),
                        options.toBundle()
                )
            } else {
                context.startActivity(
                        Intent(context, FavoritePreviewActivity::class.java)
                            .putExtra(EXTRA_CURRENT, messageId)
                            .putExtra(IS_MUTE_KEY, isMute)
                )
            }
        }

    }

    /**
     * The drag helper sees each touch first; if it consumes the event, the views never get it. Any
     * exception from the helper is printed and the event falls back to normal dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return try {
            if (dragCloseHelper?.handleEvent(ev) == true) true else super.dispatchTouchEvent(ev)
        } catch (e: Exception) {
            e.printStackTrace()
            super.dispatchTouchEvent(ev)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotchScreenManager.getInstance().setDisplayInNotch(this)
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        window.decorView.setBackgroundColor(Color.BLACK)

        setContentView(R.layout.activity_preview_main)
        // Paired with unregister in onDestroy; events are only received between the two.
        EventBus.getDefault().register(this)

        val favoriteId = intent.getStringExtra(EXTRA_CURRENT)
        val isMute = intent.getBooleanExtra(IS_MUTE_KEY, false)

        val favorite = MessageDao.getFavorite(favoriteId)
        // finish() does not leave onCreate, so the query and drag setup below still run; later
        // code checks favorite for null itself.
        favorite ?: finish()


        // Loads all image and video favorites, newest favoriteTimestamp first; the result arrives
        // in the callback below, not on this line.
        DataSupport.where("type = ? or type = ?", MessageType.IMAGE.type, MessageType.VIDEO.type)
            .order("favoriteTimestamp desc")
            .findAsync(FavoriteRecord::class.java).listen(object : FindMultiCallback {
                override fun <T : Any?> onFinish(tArray: List<T>?) {
                    if (tArray != null) {
                        val items = tArray as ArrayList<FavoriteRecord>

                        if (items.size > 0) {
                            // indexOf relies on FavoriteRecord equality; a null favorite or one
                            // outside this list gives -1.
                            currentPosition = items.indexOf(favorite)
                            // The requested favorite is not among the loaded image/video records
                            if (currentPosition == -1) {
                                // Returning here leaves the pager with no adapter and no indicator
                                // text.
                                return
                            }
                            previewAdapter = FavoritePreviewAdapter(this@FavoritePreviewActivity, items, isMute)
                            previewAdapter?.setPreviewCallback(object : FavoritePreviewAdapter.PreviewCallback {
                                override fun onFinish() {
                                    this@FavoritePreviewActivity.finish()
                                }
                            })
                            if (favorite != null) {
                                // Only a video favorite becomes the adapter's currentItem; images
                                // leave it unset.
                                if (favorite.type == MessageType.VIDEO.type) {
                                 previewAdapter?.currentItem = favorite
                                }
                            }
                            viewPager.adapter = previewAdapter

                            // For example, the third of five records (index 2) shows "3/5".
                            tvIndicator.text = "${currentPosition + 1}/${items.size}"
                            // The opening page is prepared directly here; loadVideo is called only
                            // for this page, while onPageSelected later calls just loadImage.
                            updateStatus(items, currentPosition)
                            loadImage(items[currentPosition])
                            loadVideo(items[currentPosition])
                            viewPager.setOnPageChangeListener(PageChangeListener(items))
                            viewPager.setCurrentItem(currentPosition, false)
                        }
                    }
                }
            })

        val dragCloseHelper = DragCloseHelper(this)
        this.dragCloseHelper = dragCloseHelper
        // Posted so the drag views are set once the layout has been attached.
        rootView.post(object : Runnable {
            override fun run() {
                dragCloseHelper?.setDragCloseViews(window.decorView, rootView)

                dragCloseHelper?.setDragCloseListener(object : DragCloseHelper.DragCloseListener {
                    override fun dragCancel() {
                        isDrag = false
                    }

                    // Only a drag that ends with expandRb true closes the preview through
                    // onBackPressed.
                    override fun dragClose(expandRb: Boolean) {
                        if (expandRb) {
                            onBackPressed()
                        }
                    }

                    override fun dragStart() {
                        isDrag = true
                        previewAdapter?.isFirstDrag = true
                    }

                    override fun dragging(percent: Float) {}
                    // Returns true only when the current page is an image whose photo view the
                    // adapter reports as scaled; videos, a missing adapter or missing data all
                    // give false.
                    override fun intercept(): Boolean {
                        val items = previewAdapter?.data
                        val item = previewAdapter?.run { items?.run { get(currentPosition) } }
                        return item?.let {
                            if (it.type == MessageType.IMAGE.type) previewAdapter?.getPhotoViewIsScale(it)
                                    ?: false
                            else false
                        } ?: false
                    }
                })

            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so the handler can change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val sender = messageEvent.target
        val action = messageEvent.behavior
        // Events are routed by sender name and then by action; any other sender or action is
        // ignored.
        when (sender) {
            "FavoriteImgActivity" -> when (action) {
                "download_complete" -> {
                    val item = messageEvent.favoriteRecord
                    if (isCurrentItem(item)) {
                        // A finished image download hides the button, stores the new record in the
                        // list, then asks the adapter to show the original.
                        gone()
                        setPosition(item)
                        previewAdapter?.loadOrigin(item)
                    }
                }
                "download_progress" -> {
                    val item = messageEvent.favoriteRecord
                    val progress = messageEvent.progress
                    if (isCurrentItem(item)) {
                        // Progress is shown on the button, e.g. progress 42 gives "42 %" (%%
                        // prints a literal percent sign).
                        if (btn_show_origin.visibility == View.GONE)
                            btn_show_origin.visibility = View.VISIBLE
                        btn_show_origin.text = String.format("%s %%", progress)
                    }
                }
                "download_fail" -> {
                    val item = messageEvent.favoriteRecord
                    if (isCurrentItem(item)) {
                        // A failed download only replaces the list entry; the button keeps its
                        // last text.
                        setPosition(item)
                    }
                }
            }
            "FavoriteVideoActivity" -> when (action) {
                "download_complete" -> {
                    val item = messageEvent.favoriteRecord
                    if (isCurrentItem(item)) {
                        // A finished video replaces its entry and redraws every page through the
                        // adapter.
                        setPosition(item)
                        previewAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Determine whether the current message
     */
    private fun isCurrentItem(item: FavoriteRecord): Boolean {
        // Matches on backId rather than object equality, since the event carries its own copy of
        // the record.
        return item.backId == previewAdapter?.run { data?.run { get(currentPosition) } }?.backId
    }

    /**
     * Update list location
     */
    private fun setPosition(item: FavoriteRecord) {
        val items = previewAdapter?.data
        // The list entry equal to the incoming record is swapped for it, so later reads see its
        // newer state; a record not in the list changes nothing. The !! throws if the adapter or
        // its data is still null.
        val position = items?.indexOf(item)!!
        if (position != -1)
            items[position] = item
    }

    /**
     * Update the status of item
     */
    private fun updateStatus(items: ArrayList<FavoriteRecord>, position: Int) {
        val item = items[position]
        // An image whose original file is missing shows the "show original" container; an image
        // with its original, or any video, hides it.
        if (item.type == MessageType.IMAGE.type) {
            val original = item.originalFile()
            original.apply {
                if (exists()) {
                    gone()
                } else {
                    fm_image_show_origin_container.visibility = View.VISIBLE
                }
            }
        } else {
            gone()
        }
    }

    /**
     * Whether to load image resource
     */
    internal fun loadImage(b: FavoriteRecord) {
        // Returns early for non-images, for images whose original file already exists, and for
        // records with isDownload false.
        if (b.type != MessageType.IMAGE.type) {
            return
        }
        val ori = b.originalFile()
        if (ori.exists()) {
            return
        }
        if (!b.isDownload) {
            return
        }

        val downloadSetting = DownloadSettingHelper.getDownloadSettingRecord()

        // The photo download setting chooses the path: when it does not allow downloading, the
        // button waits for a tap; otherwise the download starts at once.
        if (!UpDownloadHelper.isDownload(downloadSetting.photoDownloadState)) {
            btn_show_origin.text = getString(R.string.full_image)
            //When the preview is opened, manual download and display of images is required when the user has configured a closed download
            btn_show_origin.setOnClickListener {
                downloadImage(b)
            }
        } else {
            //Automatic loading and display of images when user configuration is open by default
            downloadImage(b)
        }
    }

    /**
     * Whether the download video resources
     */
    internal fun loadVideo(record: FavoriteRecord) {
        if (record.type != MessageType.VIDEO.type) {
            return
        }

        // Nothing is fetched if the video file is already on disk or the record has isDownload
        // false.
        if (record.videoFile().exists()) {
            return
        }

        if (!record.isDownload) {
            return
        }

        DownloadFileJob(this).downloadVideo(record)
    }

    /**
     * Hidden image download view
     */
    private fun gone() {
        // Resets the button text as well as hiding the container, so a later page does not show
        // stale progress.
        btn_show_origin.text = getString(R.string.full_image)
        fm_image_show_origin_container.visibility = View.GONE
    }

    /**
     * Download picture
     */
    private fun downloadImage(b: FavoriteRecord) {
        // The original flag is set before setPosition so the list entry holds it while
        // DownloadFileJob runs.
        b.original = true
        setPosition(b)
        DownloadFileJob(this).downloadImage(b)
    }

    /**
     * Listener triggered by preview and switched
     */
    private inner class PageChangeListener(val items: ArrayList<FavoriteRecord>) :
        NoPreloadViewPager.OnPageChangeListener {

        override fun onPageSelected(position: Int) {
            if (currentPosition != position) {
                // onPageLeft is called with the old index only when the page actually changes.
                onPageLeft(currentPosition)
            }
            currentPosition = position
            tvIndicator.text = "${position + 1}/${items.size}"
            updateStatus(items, position)
            // The !! throws if the adapter or its data is null; the page itself comes from the
            // adapter's data, not from items.
            val item = previewAdapter?.run { data?.run { get(position) } }!!
            loadImage(item)
        }

        fun onPageLeft(position: Int) {
        }

        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {

        }
    }
}
