/*
 * Backs a ViewPager that previews favorited records full-screen, inflating one item_preview page
 * per FavoriteRecord that shows either a still image or a video. Image records whose
 * height-to-width ratio is above 3 go to a SubsamplingScaleImageView, other images go to a
 * PhotoView loaded through Glide, and every non-image record is treated as a video played in
 * MyVideoView with a ViewController overlay. Each created view is stored in a HashMap keyed by
 * messageId, so pause, loadOrigin, getPhotoViewIsScale and closePage can reach the page for a
 * record; destroyItem and closePage remove those entries. Long presses wait 500 ms and check the
 * hosting FavoritePreviewActivity's isDrag and the shared isFirstDrag before offering a save
 * dialog. Because getItemPosition answers POSITION_NONE, notifyDataSetChanged rebuilds every live
 * page.
 */
package com.evnovik.im.adapter

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.chrisbanes.photoview.PhotoView
import com.google.gson.Gson
import com.evnovik.im.activity.FavoritePreviewActivity
import com.evnovik.im.common.ext.localFilePath
import com.evnovik.im.common.ext.netWorkUrl
import com.evnovik.im.common.ext.original as originalFile
import com.evnovik.im.common.ext.thumbnail
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.ext.videoFile
import com.evnovik.im.common.utils.CompatUtil
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.helper.ImageLoadHelper
import com.evnovik.im.views.MyVideoView
import com.evnovik.im.views.ViewController
import com.rendara.bluebean.R

/**
 * The activity is cast to FavoritePreviewActivity inside both long-press handlers, so any other
 * Activity would throw there. The list is held by reference and handed out unchanged through data,
 * and isMute, when true, mutes every video page this adapter creates.
 */
class FavoritePreviewAdapter(
    private val activity: Activity,
    private val list: ArrayList<FavoriteRecord>,
    private val isMute: Boolean = false) :
    PagerAdapter() {

    companion object {
        private const val MAX_SIZE = 4096
        private const val MAX_SCALE = 8
    }
    /**
     * Each map holds at most one view per messageId; instantiateItem removes and then re-puts the
     * key, so a rebuilt page replaces the entry of the page it supersedes.
     */
    private val imageHashMap by lazy { HashMap<String, PhotoView>() }
    private val scaleImageHashMap by lazy { HashMap<String, SubsamplingScaleImageView>() }
    /**
     * Read by pause, which pauses the controller of the record at a given position.
     */
    private val controllerHashMap by lazy { HashMap<String, ViewController>() }
    /**
     * Walked by closePage, which stops and releases every registered player.
     */
    private val videoHashMap by lazy { HashMap<String, MyVideoView>() }
    private val progressBarHashMap by lazy { HashMap<String, ProgressBar>() }
    /**
     * Shared by all pages: when it is true a long press shows no dialog and only resets it to
     * false, so one long press after it is set is swallowed.
     */
    var isFirstDrag = false
    /**
     * The record whose video should start by itself once its player is prepared; the matching page
     * clears it after starting, so only that one preparation auto-plays.
     */
    var currentItem: FavoriteRecord? = null
    /**
     * Tears down every registered page: players are left, stopped and released, image views drop
     * their drawing caches, and all three maps are emptied. Any exception is printed and
     * swallowed, so a failure part-way leaves the later maps uncleared.
     */
    fun closePage() {
        try {
            if (videoHashMap.size > 0) {
                val iterator = videoHashMap.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    val videoView = entry.value
                    // Order per player is leave, then stop, then release; a released player is not
                    // used again because the map is cleared right after.
                    videoView.leave()
                    videoView.stop()
                    videoView.release()
                }
                // Clearing here means a later pause call finds no controller for this record
                // unless the page is instantiated again.
                videoHashMap.clear()
            }

            if (imageHashMap.size > 0) {
                val iterator = imageHashMap.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (entry.value != null) {
                        val photoView = entry.value
                        photoView.destroyDrawingCache()
                    }
                }
                imageHashMap.clear()
            }

            if (scaleImageHashMap.size > 0) {
                val iterator = scaleImageHashMap.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (entry.value != null) {
                        val subsamplingScaleImageView = entry.value
                        subsamplingScaleImageView.destroyDrawingCache()
                    }
                }
                scaleImageHashMap.clear()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The page object is the inflated ConstraintLayout returned by instantiateItem, so the casts
     * and view lookups assume that layout. The video player is stopped and released for every
     * page, image or not, before the view is detached.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val viewGroup = obj as ConstraintLayout
        val videoView = viewGroup.findViewById<MyVideoView>(R.id.videoView)
        val controller = viewGroup.findViewById<ViewController>(R.id.viewController)
        videoView.stop()
        videoView.release()
        controller.removeAllMessage()
        // The video, controller and progress maps are pruned by value rather than by messageId
        // because the page itself carries no record; remove on the values view drops the first
        // entry holding that exact view.
        videoHashMap.values.remove(videoView)
        controllerHashMap.values.remove(controller)
        progressBarHashMap.values.remove(viewGroup.findViewById<ProgressBar>(R.id.progressBar))
        try {
            container.removeView(obj as View?)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // Reading the record by position throws if the position is outside the list; the catch
            // prints it and leaves the image maps as they are.
            val chatMessage = list[position]

            // Only image records have entries in the two image maps, so other types need no lookup
            // here.
            if (chatMessage.type == MessageType.IMAGE.type) {

                if (imageHashMap[chatMessage.messageId] != null) {
                    imageHashMap[chatMessage.messageId]?.destroyDrawingCache()
                    imageHashMap.remove(chatMessage.messageId)
                }
                if (scaleImageHashMap[chatMessage.messageId] != null) {
                    scaleImageHashMap[chatMessage.messageId]?.destroyDrawingCache()
                    scaleImageHashMap.remove(chatMessage.messageId)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getCount(): Int {
        return list.size
    }

    val data: ArrayList<FavoriteRecord> get() {
        return list
    }

    /**
     * Answers true when the record's PhotoView is zoomed past 1.0, or whenever the record is shown
     * in the subsampling view regardless of its zoom. A null record or messageId answers false; a
     * PhotoView at scale 1.0 or less also answers false without checking the subsampling map.
     */
    fun getPhotoViewIsScale(chatMessage: FavoriteRecord?): Boolean {
        val messageId = chatMessage?.messageId ?: return false
        if (imageHashMap.containsKey(messageId)) {
            val photoView = imageHashMap[messageId]
            if (photoView != null && photoView.getScale() > 1.0f) {
                return true
            }
        } else if (scaleImageHashMap[messageId] != null) {
            return true
        }
        return false
    }

    /**
     * Inflates a fresh page, fills it according to the record at position, adds it to the
     * container and returns the root view itself, which isViewFromObject then matches by identity.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        if (activity == null) {
            return container
        }
        val itemView = View.inflate(activity, R.layout.item_preview, null)
        val ivPhotoView: PhotoView = itemView.findViewById(R.id.ivPhotoView)
        val scaleImageView: SubsamplingScaleImageView = itemView.findViewById(R.id.scaleImageView)
        // The subsampling view starts at the top-left at scale 1.0 and allows zoom up to 10x,
        // which suits images much taller than they are wide.
        scaleImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START)
        scaleImageView.minScale = 1.0f
        scaleImageView.maxScale = 10.0f
        // A single tap on either image view closes the preview through the activity's back
        // handling.
        ivPhotoView.setOnClickListener(View.OnClickListener {
            activity?.onBackPressed()
        })
        scaleImageView.setOnClickListener(View.OnClickListener {
            activity?.onBackPressed()
        })
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        val videoView: MyVideoView = itemView.findViewById(R.id.videoView)
        val supportVideoView: ViewController = itemView.findViewById(R.id.viewController)
        val data: FavoriteRecord = list.get(position)
        // Image sizing and the width and height passed to copyFileToAlbum all come from the
        // record's measureInfo JSON.
        val measureModel =
            Gson().fromJson(data.measureInfo, MeasureModel::class.java)

        if (data.type == MessageType.IMAGE.type) {
            progressBar.visibility = View.GONE
            // Example: height 4000 and width 1000 give 4.0, above 3, so the subsampling view is
            // used; height 3000 and width 1000 give 3.0, not above 3, so the PhotoView is used.
            val maxHeight3Width = (measureModel.height / measureModel.width).toFloat()

            if (maxHeight3Width > 3) {
                scaleImageView.visibility = View.VISIBLE
                ivPhotoView.visibility = View.GONE

                // Registering the visible view under the record's messageId lets loadOrigin and
                // getPhotoViewIsScale find the view later.
                scaleImageHashMap.remove(data.messageId)
                scaleImageHashMap[data.messageId] = scaleImageView
            } else {
                scaleImageView.visibility = View.GONE
                ivPhotoView.visibility = View.VISIBLE

                imageHashMap.remove(data.messageId)
                imageHashMap[data.messageId] = ivPhotoView
            }
            // With a local path, the original file is shown if it exists, otherwise the thumbnail
            // file; the save dialog is wired only in this branch.
            if (!data.localFilePath().isNullOrEmpty()) {
                progressBar.visibility = View.GONE
                if (data.originalFile().exists()) {
                    if (maxHeight3Width > 3) {
                        scaleImageView.setImage(ImageSource.uri(data.originalFile().absolutePath))
                    } else {
                        loadGlide(data.originalFile().absolutePath, ivPhotoView)
                    }
                } else {
                    progressBar.visibility = View.GONE
                    if (maxHeight3Width > 3) {
                        scaleImageView.setImage(ImageSource.uri(data.thumbnail().absolutePath))
                    } else {
                        loadGlide(data.thumbnail().absolutePath, ivPhotoView)
                    }
                }
                // The long-press dialog is attached to the PhotoView only, so tall images shown in
                // the subsampling view get no save option.
                ivPhotoView.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        val previewActivity = activity as FavoritePreviewActivity
                        if (!isFirstDrag) {
                            // The 500 ms delay lets a drag that began with this press set the
                            // activity's isDrag before deciding whether to show the dialog.
                            ivPhotoView.postDelayed(object : Runnable {
                                override fun run() {
                                    if (!previewActivity.isDrag) {
                                        // The dialog is skipped if isFirstDrag was set during the
                                        // wait or the activity is closing, in which case the flag
                                        // is reset for the next press.
                                        if (!isFirstDrag && !activity.isFinishing()) {
                                            DialogHelper.showItemsChooseDialog(
                                                activity,
                                                arrayOf(
                                                    activity.getString(R.string.save),
                                                    activity.getString(R.string.cancel)
                                                ),
                                                DialogInterface.OnClickListener { dialog, which ->
                                                    when (which) {
                                                        // Choosing save copies the original file when
                                                        // present, otherwise the thumbnail, into the album
                                                        // and shows the result of the copy inside the
                                                        // saved_to_unit string.
                                                        0 -> {
                                                            if (data.originalFile().exists()) {
                                                                val originalPic =
                                                                    data.originalFile().absolutePath
                                                                ToastUtils.getInstance().shortToast(
                                                                    activity.getString(
                                                                        R.string.saved_to_unit,
                                                                        CompatUtil.copyFileToAlbum(
                                                                            originalPic,
                                                                            measureModel?.width,
                                                                            measureModel?.height
                                                                        )
                                                                    )
                                                                )
                                                            } else if (data.thumbnail().exists()) {
                                                                val originalPic =
                                                                    data.thumbnail().absolutePath
                                                                ToastUtils.getInstance().shortToast(
                                                                    activity.getString(
                                                                        R.string.saved_to_unit,
                                                                        CompatUtil.copyFileToAlbum(
                                                                            originalPic,
                                                                            measureModel?.width,
                                                                            measureModel?.height
                                                                        )
                                                                    )
                                                                )
                                                            } else {
                                                                // Neither file exists on disk, so only a
                                                                // file_does_not_exist toast is shown.
                                                                val string =
                                                                    activity.getString(R.string.file_does_not_exist)
                                                                toast(string)
                                                            }
                                                        }
                                                        // Choosing cancel just dismisses the dialog.
                                                        1 -> {
                                                            dialog?.dismiss()
                                                        }
                                                    }
                                                }).show()
                                        } else {
                                            isFirstDrag = false
                                        }
                                    } else {
                                        isFirstDrag = false
                                    }
                                }
                            }, 500)
                        } else {
                            // A press while isFirstDrag is set consumes the flag instead of
                            // scheduling the dialog.
                            isFirstDrag = false
                        }
                        // Returning true consumes the long press so no click is also delivered for
                        // it.
                        return true
                    }
                })
            } else {
                // Without a local path the image is loaded from netWorkUrl; an empty URL leaves
                // the page blank with its progress bar hidden.
                if (data.netWorkUrl().length > 0) {
                    progressBar.visibility = View.GONE
                    if (maxHeight3Width > 3) {
                        scaleImageView.setImage(ImageSource.uri(data.netWorkUrl()))
                    } else {
                        loadGlide(data.netWorkUrl(), ivPhotoView)
                    }
                } else {
                    progressBar.visibility = View.GONE
                }
            }
        } else {
            // Every record type other than IMAGE takes the video path and registers its player,
            // controller and progress bar under its messageId.
            videoHashMap.remove(data.messageId)
            videoHashMap.put(data.messageId, videoView)
            controllerHashMap.remove(data.messageId)
            controllerHashMap.put(data.messageId, supportVideoView)

            progressBarHashMap.remove(data.messageId)
            progressBarHashMap.put(data.messageId, progressBar)
            // A playable local video file shows the player and controller; otherwise a still frame
            // is shown instead.
            if (data.videoFile().exists()) {
                progressBar.visibility = View.GONE
                videoView.visibility = View.VISIBLE
                supportVideoView.visibility = View.VISIBLE

                // Same delayed, drag-aware save flow as the image page, but the dialog is attached
                // to the controller overlay.
                supportVideoView.setOnLongClickListener(View.OnLongClickListener {
                    val previewActivity = activity as FavoritePreviewActivity
                    if (!isFirstDrag) {
                        supportVideoView.postDelayed(object : Runnable {
                            override fun run() {
                                if (!previewActivity.isDrag) {
                                    if (!isFirstDrag && !activity.isFinishing()) {
                                        DialogHelper.showItemsChooseDialog(
                                            activity,
                                            arrayOf(
                                                activity.getString(R.string.save),
                                                activity.getString(R.string.cancel)
                                            ),
                                            object : DialogInterface.OnClickListener {
                                                override fun onClick(
                                                    dialog: DialogInterface?,
                                                    which: Int
                                                ) {
                                                    when (which) {
                                                        0 -> {
                                                            // The existence check uses videoFile while the copy
                                                            // uses the record's getLocal_path value.
                                                            if (data.videoFile().exists()) {
                                                                ToastUtils.getInstance()
                                                                    .shortToast(
                                                                        activity.getString(
                                                                            R.string.saved_to_unit,
                                                                            CompatUtil.copyFileToAlbum(
                                                                                data.getLocal_path(),
                                                                                measureModel?.width,
                                                                                measureModel?.height
                                                                            )
                                                                        )
                                                                    )
                                                            } else {
                                                                val string =
                                                                    activity.getString(R.string.file_does_not_exist)
                                                                toast(string)
                                                            }
                                                        }
                                                        1 -> {
                                                            dialog?.dismiss()
                                                        }
                                                    }
                                                }
                                            }).show()
                                    } else {
                                        isFirstDrag = false
                                    }
                                } else {
                                    isFirstDrag = false
                                }
                            }
                        }, 500)
                    } else {
                        isFirstDrag = false
                    }
                    return@OnLongClickListener true
                })

                // Muting is applied before the path is set, so it is in place when the player
                // prepares.
                if (isMute) {
                    videoView.setMute()
                }
                videoView.setVideoPath(data.videoFile().absolutePath)
                // Once prepared, the controller receives the MediaPlayer and duration, and the
                // player is resized to screen width while keeping its aspect ratio.
                videoView.setOnPreparedListener { mediaPlayer ->
                    supportVideoView.setMediaPlayer(mediaPlayer)
                    val params = videoView.layoutParams
                    val displaymetrics = DisplayUtils.getScreenPoint(activity)
                    val videoWidth = videoView.videoWidth
                    // Example: a 1280x720 video on a screen 1080 wide gives scale 1280/1080, about
                    // 1.185, so the height becomes 720/1.185, about 607 pixels.
                    val scale = videoWidth.toFloat() / displaymetrics.x.toFloat()
                    val videoHeight = videoView.videoHeight
                    params.height = (videoHeight / scale).toInt()
                    videoView.layoutParams = params
                    supportVideoView.setDuration(mediaPlayer.duration)
                    supportVideoView.updatePlayTimeAndProgress()

                    // Only the page whose messageId matches currentItem starts playing and arms
                    // the controller's touch handling; every other page shows its finished state
                    // with the controller hidden.
                    if (currentItem != null) {
                        if (currentItem?.messageId == data.messageId) {
                            supportVideoView.setTouchListener()
                            videoView.start()
                            currentItem = null
                        } else {
                            supportVideoView.showPlayFinishView()
                            supportVideoView.hideController()
                        }
                    } else {
                        supportVideoView.showPlayFinishView()
                        supportVideoView.hideController()
                    }
                }

                // When playback ends the controller switches to its finished view so the video can
                // be restarted from there.
                videoView.setOnCompletionListener { supportVideoView.showPlayFinishView() }
                // The close button defers to the registered PreviewCallback; with no callback set,
                // the tap does nothing.
                supportVideoView.getIvVideoClose().setOnClickListener {
                    if (previewCallback != null) {
                        previewCallback?.onFinish()
                    }
                }
            } else {
                // Without a local video file the PhotoView shows a full frame of the video through
                // ImageLoadHelper, and the progress bar stays visible.
                progressBar.visibility = View.VISIBLE
                ivPhotoView.visibility = View.VISIBLE
                videoView.visibility = View.GONE
                supportVideoView.visibility = View.GONE
                ImageLoadHelper.loadVideoFrameFullImage(data, ivPhotoView)
            }
        }
        // The page must be added to the container before returning it, as PagerAdapter expects.
        container.addView(itemView)

        return itemView
    }

    /**
     * Pages are matched by identity because instantiateItem returns the page view itself as its
     * key.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view == o
    }

    /**
    加载原图
     */
    fun loadOrigin(chatMessage: FavoriteRecord) {
        // If the original file exists and the record has a PhotoView, the original is loaded into
        // it in place. Otherwise any subsampling view is pointed at the original and
        // notifyDataSetChanged, combined with POSITION_NONE, rebuilds the live pages from the
        // files now on disk.
        val messageId: String? = chatMessage.messageId
        if (chatMessage.originalFile().exists()) {
            val photoView: PhotoView? = imageHashMap.get(messageId)
            if (photoView != null) {
                loadGlide(chatMessage.originalFile().absolutePath, photoView)
            } else {
                var scale_photoView: SubsamplingScaleImageView? = scaleImageHashMap.get(messageId)
                if (scale_photoView != null) {
                    scale_photoView.setImage(ImageSource.uri(chatMessage.originalFile().absolutePath))
                }
                // This runs even when no subsampling view is registered, so a record with no live
                // view still triggers a rebuild.
                notifyDataSetChanged()
            }

        } else {
            // Without the original on disk, the pages are simply rebuilt to reflect whatever files
            // are now present.
            notifyDataSetChanged()
        }
    }

    /**
     * Makes the PhotoView visible and loads the path through Glide; DiskCacheStrategy.DATA caches
     * the unmodified source data, not the resized result.
     */
    private fun loadGlide(path: String, photoView: PhotoView) {
        photoView.visibility = View.VISIBLE
        Glide.with(activity)
            .load(path)
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
            .into(photoView)
    }

    /**
     * Looks up the controller by the messageId of the record at position; a record with no
     * registered controller, such as an image, makes both calls no-ops, while a position outside
     * the list throws.
     */
    fun pause(position: Int) {
        var controller: ViewController? =
            controllerHashMap[list[position].messageId]
        controller?.videoPause()
        controller?.leave()
    }

    /**
     * Set through setPreviewCallback; until then the video close button has no effect.
     */
    private var previewCallback: PreviewCallback? = null

    interface PreviewCallback {
        fun onFinish()
    }

    fun setPreviewCallback(previewCallback: PreviewCallback) {
        this.previewCallback = previewCallback
    }


    /**
     * Adds nothing beyond the base behavior.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
    }

    /**
     * Reporting every page as changed makes notifyDataSetChanged destroy and re-instantiate all
     * live pages, which loadOrigin depends on to show newly downloaded files.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
