/*
 * Shows a full-screen, swipeable preview of the image and video messages in the chat room of one
 * message, whose id arrives in the launch intent. initView looks that message up, then
 * asynchronously loads the room's image and video messages and binds them to a pager that opens on
 * it. Page changes refresh the position indicator, the cover and the "full image" controls, and
 * may start a download through DownloadFileJob. Download progress, completion and failure arrive
 * as EventBus events and are applied only when they match the page on screen. currentPosition is
 * the state shared by the pager listener, the event handler and the drag-to-close interception.
 */
package com.rendara.bluebean

import adapter.PreviewAdapter
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import com.dragclosehelper.library.DragCloseHelper
import com.smarx.notchlib.NotchScreenManager
import com.rendara.aillo.common.activity.CommonActivity
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.common.widget.progress.CircleProgressView
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.dao.DownloadSettingHelper
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.model.MessageType
import helper.SendHelper
import helper.UpDownloadHelper
import java.io.File
import jobs.DownloadFileJob
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport
import org.litepal.crud.callback.FindMultiCallback
import views.NoPreloadViewPager

class PreviewActivity : CommonActivity() {
    /**
     * Created in initView. Until then dispatchTouchEvent skips it and uses normal dispatch.
     */
    private var dragCloseHelper: DragCloseHelper? = null
    /**
     * Stays null until the asynchronous room query finishes. Most uses are null-safe, but
     * setPosition and onPageSelected use !! and so need it to be assigned.
     */
    private var previewAdapter: PreviewAdapter? = null
    /**
     * Returns false only when running on API 26 (Android O) and true on every other version.
     */
    override fun isPortrait(): Boolean {
        return Build.VERSION.SDK_INT != Build.VERSION_CODES.O
    }

    /**
     * Index into the adapter's data of the page on screen. It is set once from the query result
     * and again on each page selection, and read by isCurrentItem and the drag interception.
     */
    private var currentPosition = 0
    /**
     * Set true when a drag starts and false when a drag is cancelled. Nothing in this class reads
     * it.
     */
    var isDrag = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This call, the three window flags and the black decor background together give a black
        // full-screen window that also covers the notch area.
        NotchScreenManager.getInstance().setDisplayInNotch(this)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.decorView.setBackgroundColor(Color.BLACK)
        setContentView(R.layout.activity_preview_main)
        // Registration happens here and is undone in onDestroy, so it is balanced even when
        // initView finishes the activity early.
        EventBus.getDefault().register(this)
        initView()
    }

    override fun initView() {
        val messageId = intent.getStringExtra(EXTRA_CURRENT)
        val isMute = intent.getBooleanExtra(IS_MUTE_KEY, false)
        // A missing or empty message id closes the screen at once.
        if (messageId.isNullOrEmpty()) {
            finish()
            return
        }
        // This lookup runs synchronously on the calling thread, unlike the list query below. An
        // unknown id finishes the activity.
        val current_data = DataSupport.where("messageId=?", messageId).findFirst(
            ChatMessage::class.java
        )
        if (current_data == null) {
            finish()
            return
        }
        // The query keeps only this room's undeleted "image" and "video" rows, oldest first, so
        // pager order is chronological.
        val roomId = current_data.roomid
        // execute query
        DataSupport
            .where("roomId = ? and isDelete = 0 and (type = ? or type = ?)", roomId, "image", "video")
            .order("timestamp asc")
            .findAsync(ChatMessage::class.java)
            .listen(object : FindMultiCallback {
                override fun <T> onFinish(t: List<T>?) {
                    // An empty result leaves the screen without an adapter, and it is not
                    // finished.
                    val data = t as ArrayList<ChatMessage>
                    if (data.size > 0) {
                        // The opening message is found with indexOf, which relies on ChatMessage
                        // equality. If it is not in the list, no adapter is bound.
                        currentPosition = data.indexOf(current_data)
                        if (currentPosition == -1) {
                            return
                        }
                        val viewPager = findViewById<NoPreloadViewPager>(R.id.viewPager)
                        viewPager.offscreenPageLimit = 0
                        previewAdapter = PreviewAdapter(this@PreviewActivity, data, isMute)
                        // The adapter can close the preview through this callback.
                        previewAdapter?.setPreviewCallback(object : PreviewAdapter.PreviewCallback {
                            override fun onFinish() {
                                finish()
                            }
                        })
                        // Only a video opening message is handed to the adapter as its current
                        // item.
                        if (current_data.type == MessageType.VIDEO.type) {
                            previewAdapter?.setCurrentItem(current_data)
                        }
                        viewPager.adapter = previewAdapter
                        // The indicator is 1-based: index 0 of a 5-item list shows "1/5".
                        val marked = "${currentPosition + 1}/${data.size}"
                        val tvIndicator = findViewById<TextView>(R.id.tvIndicator)
                        tvIndicator.text = marked
                        updateStatus(data, currentPosition)
                        // Only the opening page tries both loaders. On later pages onPageSelected
                        // calls only loadImage, and videos start from the cover tap set up in
                        // updateStatus.
                        val download=data[currentPosition]
                        loadImage(download)//load large bitmap
                        loadVideo(download)
                        viewPager.setOnPageChangeListener(OnPagerListener(data))
                        // Jumps to the opening message without a scroll animation.
                        viewPager.setCurrentItem(currentPosition, false)
                    }
                }
            })
        // Set up outside the query callback, so drag handling exists even while the list is still
        // loading.
        dragCloseHelper = DragCloseHelper(this)
        val screenPoint = DisplayUtils.getScreenPoint(this)
        val rootView = findViewById<RelativeLayout>(R.id.rootView)
        // Deferred with post so the helper is configured after rootView is attached and laid out.
        rootView.post {
            dragCloseHelper?.apply {
                setDragCloseViews(window.decorView, rootView)
                setDragCloseListener(object : DragCloseHelper.DragCloseListener {
                    // Returns true only for an image page that the adapter reports as scaled. A
                    // video page or a missing adapter gives false.
                    override fun intercept(): Boolean {
                        val message = previewAdapter?.data?.get(currentPosition)
                        return message?.type == MessageType.IMAGE.type && previewAdapter?.getPhotoViewIsScale(message)==true
                    }
                    override fun dragStart() {
                        isDrag = true
                        previewAdapter?.setFirstDrag(true)
                    }

                    // Only a close in shared-element mode leaves the screen, through
                    // onBackPressed. Other closes do nothing here.
                    override fun dragClose(isShareElementMode: Boolean) {
                        if (isShareElementMode) {
                            onBackPressed()
                        }
                    }
                    override fun dragCancel() {
                        isDrag = false
                    }

                    override fun dragging(percent: Float) {

                    }

                })
            }
        }
    }

    /** load video
     */
    private fun loadVideo(download: ChatMessage) {
        // The steps run in this order: skip non-videos and downloadState 3, then check an existing
        // local_path instead of downloading, then skip a download already in progress. Only after
        // all of that is the message marked in progress and the job started.
        if (download.type!=MessageType.VIDEO.type){
            return
        }
        if (download.downloadState==3){
            return
        }
        if (!download.local_path.isNullOrEmpty()){
            showFileDialog(download)
            return
        }
        if (download.isUpOrDownLoad) {
            return
        }

        // Setting this flag before the job starts keeps a second tap or page visit from starting
        // another download for the same message object.
        download.isUpOrDownLoad = true

        val ivCover = findViewById<ImageView>(R.id.ivCover)
        ivCover.visibility=View.GONE
        val downloadFileJob = DownloadFileJob(this)
        downloadFileJob.downloadVideo(download)
    }
    private fun showFileDialog(download: ChatMessage) {
        // A null local_path becomes an empty path here. The dialog appears only when the path is a
        // directory or does not exist, and its button finishes the activity.
        val file = File(download.local_path?:"")
        if (file.isDirectory || !file.exists()) {
            val alertDialog = DialogHelper.showSimpleDialog(this,
                getString(R.string.the_original_file_not_exist),
                DialogInterface.OnClickListener { _, _ -> finish() }, false
            )
            alertDialog.show()
        }
    }


    /** load bitmap
     */
    private fun loadImage(download: ChatMessage) {
        // Images with an image_path, or with a transfer in progress, are skipped. An encrypted
        // image downloads only when sendState is 2. A plain image with downloadState 3 is skipped;
        // otherwise it downloads at once or waits for the "full image" button, depending on the
        // photo download setting.
        if (download.type!=MessageType.IMAGE.type){
            return
        }
        if (!download.image_path.isNullOrEmpty()){
            return
        }
        if (download.isUpOrDownLoad){
            return
        }
        if (download.isCrypto) {
            if (download.sendState == 2) {
                val downloadFileJob = DownloadFileJob(this)
                downloadFileJob.downloadFile(download)
            }
        }
        else {
            if (download.downloadState==3){
                return
            }
            // The global download setting record decides whether photos download automatically. If
            // isDownload rejects its photo state, the button is wired to downloadImage instead.
            val downloadSetting=DownloadSettingHelper.downloadSettingRecord
            if (!UpDownloadHelper.isDownload(downloadSetting.photoDownloadState)) {
                val btnShowOrigin = findViewById<Button>(R.id.btn_show_origin)
                btnShowOrigin.text = getString(R.string.full_image)
                findViewById<Button>(R.id.btn_show_origin).setOnClickListener {
                    downloadImage(download)
                }
                return
            }
            downloadImage(download)
        }
    }
    /**
     * The flags are set and written back into the adapter's list before the job starts, so the
     * adapter sees the in-progress, original-requested message.
     */
    private fun downloadImage(download: ChatMessage) {
            download.isUpOrDownLoad = true
            download.isOriginal = true
            setPosition(download)
            val downloadFileJob = DownloadFileJob(this)
            downloadFileJob.downloadImage(download)
    }

    /**
     * Replaces the matching adapter entry, first by equality and then by messageId. If neither
     * matches, the list is left unchanged. The adapter must already exist because of the !!.
     */
    private fun setPosition(download: ChatMessage) {
        val list = previewAdapter?.data
        val index = list!!.indexOf(download)
        if (index == -1) {
            for ((i, entity) in list.withIndex()) {
                if (entity.messageId == download.messageId) {
                    list[i] = download
                    break
                }
            }
        } else {
            list[index] = download
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        try {
            // The drag helper gets each touch first and consumes it by returning true. If anything
            // throws, the trace is printed and the event is dispatched normally.
            if(dragCloseHelper?.handleEvent(ev) == true){
                return true
            }
            return super.dispatchTouchEvent(ev)
        }catch (e:Exception){
                e.printStackTrace()
        }
        return super.dispatchTouchEvent(ev)
    }
    /**
     * Decides which controls the page at position shows. Cover, "full image" container and
     * progress ring are set from the message type, its sender and whether its files exist on disk.
     */
    internal fun updateStatus(list: ArrayList<ChatMessage>,position:Int) {
        val model=list[position]
        val ivCover = findViewById<ImageView>(R.id.ivCover)
        ivCover.visibility=View.GONE
        if (model.type == MessageType.IMAGE.type) {

            // Images sent by the current user never offer the full-image control.
            if (model.sender == AppSharePre.getId()) {
                gone()
                return
            }
            // An image_path that exists on disk means the full image is already present, so the
            // controls are hidden.
            if (!model.image_path.isNullOrEmpty()) {
                val file=File(model.image_path?:"")
                if (file.exists()){
                    gone()
                    return
                }
            }
            // Example: an image with only a local_path whose file is missing, or with no
            // local_path at all, shows the full-image container; an existing local file hides it.
            if (!model.local_path.isNullOrEmpty()) {
                val file=File(model.local_path?:"")
                if (file.exists()){
                    val frameLayout = findViewById<FrameLayout>(R.id.fm_image_show_origin_container)
                    frameLayout.visibility = View.GONE
                }else{
                    val frameLayout = findViewById<FrameLayout>(R.id.fm_image_show_origin_container)
                    frameLayout.visibility = View.VISIBLE
                }
            }else{
                val frameLayout = findViewById<FrameLayout>(R.id.fm_image_show_origin_container)
                frameLayout.visibility = View.VISIBLE
            }
        }
        else if (model.type==MessageType.VIDEO.type){
            // A video in downloadState 0 or 1 whose local file exists shows no cover. Every other
            // video shows the cover, and tapping the cover hides it and calls loadVideo.
            if (model.downloadState==1||model.downloadState==0){
                if (!model.local_path.isNullOrEmpty()){
                        val file=File(model.local_path?:"")
                        if (file.exists()){
                            ivCover.visibility=View.GONE
                            return
                        }
                }
            }
            ivCover.visibility=View.VISIBLE
            ivCover.setOnClickListener {
                ivCover.visibility=View.GONE
                loadVideo(model)
            }
        }
        else{
            gone()
        }

    }
    /**
     * Resets the button label and hides both the full-image container and the progress ring.
     */
    private fun gone() {
        val btnShowOrigin = findViewById<Button>(R.id.btn_show_origin)
        btnShowOrigin.text = getString(R.string.full_image)
        val frameLayout = findViewById<FrameLayout>(R.id.fm_image_show_origin_container)
        frameLayout.visibility = View.GONE
        hideProgress()
    }

    /**
     * Runs on the main thread. Only events targeted at "VideoViewActivity" are handled, and each
     * branch acts only when isCurrentItem matches the event's message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        if (target == "VideoViewActivity") {
            if (behavior != null) {
                when (behavior) {
                    "download_progress" -> {
                        val progress = messageEvent.progress
                        val download = messageEvent.chatMessage
                        if (isCurrentItem(download)) {
                            showProgress(progress)
                            // A value of 100 is drawn once, then the ring is hidden.
                            if (progress == 100) {
                                hideProgress()
                            }
                        }
                    }
                    "download_complete" -> {
                        // On completion the controls are cleared and the updated message is stored
                        // in the adapter list before the adapter loads the original. SendHelper is
                        // then notified with the same message.
                        val download = messageEvent.chatMessage
                        if (isCurrentItem(download)) {
                            gone()
                            setPosition(download)
                            previewAdapter?.loadOrigin(download)
                            SendHelper().notifyChatMessage(download)
                        }
                    }
                    "updateMessage" -> {
                        val download = messageEvent.chatMessage
                        if (isCurrentItem(download)) {
                            setPosition(download)
                            previewAdapter?.notifyDataSetChanged()
                        }
                    }
                    "download_fail" -> {
                        // On failure the button is hidden and a dialog is shown whose button
                        // finishes the activity.
                        val download = messageEvent.chatMessage
                        if (isCurrentItem(download)) {
                            setPosition(download)
                            val btnShowOrigin = findViewById<Button>(R.id.btn_show_origin)
                            btnShowOrigin.visibility = View.GONE
                            val alertDialog = DialogHelper.showSimpleDialog(this,
                                getString(R.string.file_download_failed),
                                DialogInterface.OnClickListener { _, _ -> finish() }, false
                            )
                            alertDialog.show()
                        }
                    }
                }
            }
        }
    }

    /**
     * The first call, made while the ring is hidden, swaps the full-image container and the cover
     * for the ring. Later calls only update its value.
     */
    private fun showProgress(value:Int) {
        val progressView: CircleProgressView = findViewById(R.id.progressView)
        if (progressView.visibility == View.GONE) {
            val frameLayout:FrameLayout = findViewById(R.id.fm_image_show_origin_container)
            frameLayout.visibility=View.GONE
            progressView.visibility = View.VISIBLE
            val ivCover = findViewById<ImageView>(R.id.ivCover)
            ivCover.visibility=View.GONE
        }
        progressView.value = value
    }

    private fun hideProgress() {
        val progressView: CircleProgressView = findViewById(R.id.progressView)
        if (progressView.visibility==View.VISIBLE){
            progressView.visibility=View.GONE

        }
    }

    fun progressGone(){
        val frameLayout:FrameLayout = findViewById(R.id.fm_image_show_origin_container)
        frameLayout.visibility=View.GONE
    }

    /**
     * Matches by backId rather than by object equality, because event messages are separate
     * instances from the adapter's entries.
     */
    private fun isCurrentItem(remoteMessage:ChatMessage?): Boolean {
        val list = previewAdapter?.data
        val download = list?.get(currentPosition)
        return remoteMessage?.backId == download?.backId
    }

    override fun onDestroy() {
        // Unregistering first stops download events from reaching the screen while the adapter is
        // being closed.
        EventBus.getDefault().unregister(this)
        previewAdapter?.apply {
            closePage()
        }
        super.onDestroy()
    }

    internal inner class OnPagerListener(private val list: ArrayList<ChatMessage>) :
        NoPreloadViewPager.OnPageChangeListener {
        fun onPageUnselected(position: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        /**
         * The previous index is reported through onPageUnselected before currentPosition moves to
         * the new page.
         */
        override fun onPageSelected(position: Int) {
            if (currentPosition != position) {
                onPageUnselected(currentPosition)
            }
            currentPosition = position
            val marked = "${position + 1}/${list.size}"
            val tvIndicator = findViewById<TextView>(R.id.tvIndicator)
            tvIndicator.text = marked
            updateStatus(list,position)
            // The !! holds because this listener is attached only after previewAdapter has been
            // assigned.
            val download=previewAdapter?.data?.get(position)!!
            loadImage(download)
        }

        override fun onPageScrollStateChanged(state: Int) {

        }
    }



    companion object {
        private const val EXTRA_CURRENT = "extra_current"
        private const val IS_MUTE_KEY = "is_mute"
        /**
         * With an ImageView the launch uses a shared-element transition named "share_photo";
         * without one it starts plainly. isMute defaults to false.
         */
        fun start(context: Activity, messageId:String, imageView: ImageView?, isMute: Boolean=false
        ) {
            if (imageView != null) {
                val compat: ActivityOptionsCompat =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        context, imageView, "share_photo"
                    )

                context.startActivity(
                    Intent(context, PreviewActivity::class.java)
                        .putExtra(EXTRA_CURRENT, messageId).putExtra(IS_MUTE_KEY,isMute),
                    compat.toBundle()
                )
            } else {
                context.startActivity(
                    Intent(context, PreviewActivity::class.java)
                        .putExtra(EXTRA_CURRENT, messageId).putExtra(IS_MUTE_KEY,isMute)
                )
            }
        }
    }
}
