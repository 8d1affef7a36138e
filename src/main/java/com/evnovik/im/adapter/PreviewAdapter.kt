/*
 * Builds one ViewPager page per chat message for a full-screen preview: images go into a
 * PhotoView, or into a SubsamplingScaleImageView when height divided by width is above 3, and
 * videos play in MyVideoView driven by a ViewController. instantiateItem inflates item_preview,
 * picks and loads the right view, and registers it in maps keyed by messageId. loadOrigin, pause,
 * updateExpireTime and getPhotoViewIsScale reach live pages through those maps. destroyItem
 * releases a page's player and drops its entries, and closePage tears down all registered players
 * and images. getItemPosition returns POSITION_NONE, so each notifyDataSetChanged rebuilds every
 * page.
 */
package com.evnovik.im.adapter

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import com.alibaba.fastjson.JSON
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.chrisbanes.photoview.PhotoView
import com.evnovik.im.R
import com.evnovik.im.activity.PreviewActivity
import com.evnovik.im.common.ext.loadUrl
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.CompatUtil
import com.evnovik.im.common.utils.DataUtils
import com.evnovik.im.common.utils.DateFormatHelper
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.MeasureHelper
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.utils.MediaFileUtil
import com.evnovik.im.helper.ImageLoadHelper
import com.evnovik.im.views.MyVideoView
import com.evnovik.im.views.ViewController
import java.io.File
import java.util.ArrayList
import java.util.HashMap

/**
 * Several paths cast activity to PreviewActivity, so the host must be one. When isMute is true,
 * each playable video is muted before its path is set.
 */
class PreviewAdapter(private val activity: Activity, private val list: ArrayList<ChatMessage>, private val isMute: Boolean = false) : PagerAdapter() {

    /**
     * Maps keyed by messageId that hold the views of pages that are currently instantiated.
     * instantiateItem fills them, and destroyItem and closePage empty them.
     */
    private val imageHashMap: HashMap<String, PhotoView?> by lazy { HashMap<String, PhotoView?>() }
    private val textHashMap: HashMap<String, TextView?> by lazy { HashMap<String, TextView?>() }
    private val scaleImageHashMap: HashMap<String, SubsamplingScaleImageView?> by lazy { HashMap<String, SubsamplingScaleImageView?>() }
    private val controllerHashMap: HashMap<String, ViewController> by lazy { HashMap<String, ViewController>() }
    private val videoHashMap: HashMap<String, MyVideoView?> by lazy { HashMap<String, MyVideoView?>() }

    /**
     * Public flag read by the long-press handlers: while it is true, a long press only resets it
     * to false and shows no save dialog.
     */
    var isFirstDrag = false
    /**
     * Message whose video should start playing once prepared; the prepared listener clears it to
     * null after starting, so it triggers only one autostart.
     */
    var currentItem: ChatMessage? = null
    private var previewCallback: PreviewCallback? = null

    interface PreviewCallback {
        fun onFinish()
    }

    companion object {
        private const val MAX_SCALE = 8
        private const val MAX_SIZE = 4096
    }

    fun setPreviewCallback(previewCallback: PreviewCallback) {
        this.previewCallback = previewCallback
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it show up in the pager
     * after notifyDataSetChanged.
     */
    val data: ArrayList<ChatMessage> get() {
        return list
    }

    /**
     * Parses measureInfo with fastjson; the result may be null, and the video save action passes
     * null width and height through in that case.
     */
    private fun getMeasure(message: ChatMessage): MeasureModel? {
        return JSON.parseObject(message.measureInfo, MeasureModel::class.java)
    }

    /**
     * Unlike getMeasure, this dereferences the parsed model directly; its only caller first checks
     * that measureInfo is not empty. MeasureHelper turns the raw width and height into the size
     * used for the server URL and for decoding.
     */
    private fun getMeasureLayout(message: ChatMessage): MeasureModel {
        val measure = JSON.parseObject(message.measureInfo, MeasureModel::class.java)
        val width: Int = measure.width
        val height: Int = measure.height
        return MeasureHelper.getImageLayoutParams(width, height)
    }


    /**
     * Makes the view visible, then decodes GIF files through PictureHelper and sets the drawable
     * in its success callback; any other path goes through the loadUrl extension. The GIF branch
     * needs a non-null view.
     */
    private fun loadGlide(s: String, view: PhotoView?) {
        view?.visibility = View.VISIBLE
        if (MediaFileUtil.isImageGifFileType(s)) {
            view!!
            PictureHelper.loadImageGifFromPath(s, view, {

            }, {
                view.setImageDrawable(it)
            })
        } else {
            view?.loadUrl(s)
        }
    }


    /**
     * Each player is left, stopped and released before the maps are cleared. The views are never
     * detached from the pager here. Any exception is printed and ends the teardown at the point
     * where it was thrown.
     */
    fun closePage() {
        try {
            if (videoHashMap.size > 0) {
                for ((_, view) in videoHashMap) {
                    view!!.leave()
                    view.stop()
                    view.release()
                }
                videoHashMap.clear()
            }
            if (imageHashMap.size > 0) {
                for ((_, view) in imageHashMap) {
                    view?.destroyDrawingCache()
                }
                imageHashMap.clear()
            }
            if (scaleImageHashMap.size > 0) {
                for ((_, view) in scaleImageHashMap) {
                    view?.destroyDrawingCache()
                }
                scaleImageHashMap.clear()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every page layout contains a videoView and viewController, so they are stopped and released
     * even for image pages.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as ConstraintLayout
        val videoView = view.findViewById<MyVideoView>(R.id.videoView)
        val viewController = view.findViewById<ViewController>(R.id.viewController)
        videoView.stop()
        videoView.release()
        viewController.removeAllMessage()
        try {
            container.removeView(obj as View?)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // If the list has shrunk and position is out of range, the exception is caught and the
            // map entries stay in place.
            val message = list[position]
            if (message.type == MessageType.IMAGE.type) {
                if (imageHashMap[message.messageId] != null) {
                    imageHashMap[message.messageId]?.destroyDrawingCache()
                    imageHashMap.remove(message.messageId)
                }
                if (scaleImageHashMap[message.messageId] != null) {
                    scaleImageHashMap[message.messageId]?.destroyDrawingCache()
                    scaleImageHashMap.remove(message.messageId)
                }
            }
            if (textHashMap.get(message.messageId) != null) {
                textHashMap.get(message.messageId)?.destroyDrawingCache()
                textHashMap.remove(message.messageId)
            }
            // Video and controller entries are removed only if they still point to this page's
            // views. An entry that a newer instantiateItem registered for the same message is
            // kept.
            if (videoHashMap[message.messageId] === videoView) {
                videoHashMap.remove(message.messageId)
            }
            if (controllerHashMap[message.messageId] === viewController) {
                controllerHashMap.remove(message.messageId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * A registered PhotoView counts as scaled only when zoomed past 1.0 (for example 1.0 gives
     * false and 1.5 gives true). Any tall image held in the scale view counts as scaled. A key
     * mapped to null gives false.
     */
    fun getPhotoViewIsScale(message: ChatMessage?): Boolean {
        if (imageHashMap.containsKey(message?.messageId)) {
            val view = imageHashMap[message?.messageId]
            if (view != null) {
                return view.scale > 1.0
            }
        } else if (scaleImageHashMap[message?.messageId] != null) {
            return true
        }
        return false
    }

    /**
     * instantiateItem returns the inflated page itself as the key object.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    /**
     * Forces ViewPager to destroy and re-instantiate every page on notifyDataSetChanged;
     * loadOrigin relies on this to switch a page to its new source.
     */
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        if (activity == null) {
            return container
        }
        val inflate = View.inflate(activity, R.layout.item_preview, null)
        val photoView = inflate.findViewById<PhotoView>(R.id.ivPhotoView)
        val tvExpiresTime = inflate.findViewById<TextView>(R.id.tvExpiresTime)
        // The PhotoView zooms up to 5x, and the scale view used for tall images ranges from 1x to
        // 10x.
        photoView.maximumScale = 5f
        val scaleImageView = inflate.findViewById<SubsamplingScaleImageView>(R.id.scaleImageView)
        scaleImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START)
        scaleImageView.minScale = 1f
        scaleImageView.maxScale = 10f

        // A tap on either image view acts like Back and leaves the preview.
        photoView.setOnClickListener {
            activity.onBackPressed()
        }
        scaleImageView.setOnClickListener {
            activity.onBackPressed()
        }

        val videoView = inflate.findViewById<MyVideoView>(R.id.videoView)
        val viewController = inflate.findViewById<ViewController>(R.id.viewController)

        val message = list[position]
        val messageId = message.messageId
        // Registers the expiry label even when it stays hidden, so updateExpireTime can reach it
        // later.
        textHashMap[messageId] = tvExpiresTime

        // A positive fd marks a message with a lifetime; the label shows what DataUtils.expires
        // computes from expiresStart and fd.
        if (message.fd > 0) {
            tvExpiresTime.visibility = View.VISIBLE
            tvExpiresTime.text = DateFormatHelper.formatSecond2(DataUtils.expires(message.expiresStart, message.fd))
        }

        if (message.type == MessageType.IMAGE.type) {
            // The ratio height/width chooses the view. For example, 1080x4000 gives 3.7 and uses
            // the scale view, while 1080x1920 gives 1.78 and uses the PhotoView. A missing measure
            // counts as 1 (PhotoView). A zero width with a positive height gives Infinity, which
            // is above 3.
            val measure = com.google.gson.Gson().fromJson(message.measureInfo, MeasureModel::class.java)
            val proportion: Float
            proportion = if (measure != null) {
                measure.height.toFloat() / measure.width
            } else {
                1f
            }
            if (proportion > 3) {
                scaleImageView.visibility = View.VISIBLE
                photoView.visibility = View.GONE
                scaleImageHashMap.remove(message.messageId)
                scaleImageHashMap[message.messageId] = scaleImageView
            } else {
                scaleImageView.visibility = View.GONE
                photoView.visibility = View.VISIBLE
                imageHashMap.remove(message.messageId)
                imageHashMap[message.messageId] = photoView
            }

            // Source order: an existing image_path file first. Next, if local_path is empty,
            // encrypted messages still use image_path, while others download the original by
            // sourceId. Otherwise local_path is used.
            if (!message.image_path.isNullOrEmpty()) {
                if (File(message.image_path).exists()) {
                    if (proportion > 3)
                        scaleImageView.setImage(ImageSource.uri(message.image_path))
                    else
                        loadGlide(message.image_path, photoView)
                } else if (message.local_path.isNullOrEmpty()) {
                    if (message.isCrypto) {
                        if (proportion > 3)
                            scaleImageView.setImage(ImageSource.uri(message.image_path))
                        else
                            loadGlide(message.image_path, photoView)
                    } else {
                        (this.activity as PreviewActivity).progressGone()
                        if (message.sourceId != null) {
                            // Fetches the full original by sourceId; unlike the sized URL further
                            // down, no dimensions are passed to the server.
                            val origin = UpDownloadInterface.getImageUrl(message.sourceId!!.toLong())
                            // A tall image's photoView is hidden and never laid out, so Glide
                            // is given the size instead of waiting for that view.
                            if (proportion > 3)
                                // The decoded bitmap is handed to the scale view, not to the
                                // hidden photoView.
                                PictureHelper.loadImageFromPath(origin, photoView, measure.width, measure.height, {}, {
                                    scaleImageView.setImage(ImageSource.bitmap(it))
                                })
                            else
                                PictureHelper.loadImageFromPath(origin, photoView, {}, {
                                    photoView.setImageBitmap(it)
                                })
                        }
                    }
                } else {
                    if (proportion > 3)
                        scaleImageView.setImage(ImageSource.uri(message.local_path))
                    else
                        loadGlide(message.local_path, photoView)
                }
                // Only pages that have an image_path get this handler. It waits 500 ms and then
                // shows the save/cancel dialog only if the activity is not dragging, isFirstDrag
                // is still false and the activity is not finishing; otherwise it just clears
                // isFirstDrag. Returning true consumes the long press.
                photoView.setOnLongClickListener {
                    val previewActivity = this.activity as PreviewActivity
                    if (!this.isFirstDrag) {
                        photoView.postDelayed({
                            if (!previewActivity.isDrag) {
                                if (!this.isFirstDrag && !this.activity.isFinishing) {
                                    DialogHelper.showItemsChooseDialog(this.activity, arrayOf(this.activity.getString(R.string.save), this.activity.getString(R.string.cancel)), DialogInterface.OnClickListener { dialog, which ->
                                        when (which) {
                                            0 -> {
                                                // Saves image_path when local_path is empty or the
                                                // image_path file exists, and local_path otherwise.
                                                // For example, a missing image_path file with a set
                                                // local_path saves local_path.
                                                val sourcePath = if (message.local_path.isNullOrEmpty() || File(message.image_path).exists()) message.image_path else message.local_path
                                                val savePath = CompatUtil.copyFileToAlbum(sourcePath,
                                                        measure?.width, measure?.height)
                                                ToastUtils.getInstance().shortToast(this.activity.getString(R.string.saved_to_unit, savePath))
                                            }
                                            1 -> dialog?.dismiss()
                                        }
                                    })
                                            .show()
                                } else {
                                    isFirstDrag = false
                                }
                            } else {
                                isFirstDrag = false
                            }
                        }, 500)
                    } else {
                        isFirstDrag = false
                    }
                    true
                }
            } else if (!message.local_path.isNullOrEmpty()) {
                if (proportion > 3)
                    scaleImageView.setImage(ImageSource.uri(message.local_path))
                else
                    loadGlide(message.local_path, photoView)
            } else {
                // With no usable path, the image is fetched at the layout size from MeasureHelper.
                // This needs both a sourceId and measureInfo; without them the page stays empty.
                if (message.sourceId != null && !message.measureInfo.isNullOrEmpty()) {
                    val measureLayout = getMeasureLayout(message)
                    val origin = UpDownloadInterface.getImageUrl(message.sourceId!!.toLong(), measureLayout.width, measureLayout.height)
                    if (proportion > 3)
                        PictureHelper.loadImageFromPath(origin, photoView, measureLayout.width, measureLayout.height, {}, {
                            scaleImageView.setImage(ImageSource.bitmap(it))
                        })
                    else
                        PictureHelper.loadImageFromPath(origin, photoView, {}, {
                            photoView.setImageBitmap(it)
                        })
                }

            }
        } else {
            // Registers this page's player and controller so pause and destroyItem can reach them
            // by messageId.
            videoHashMap.remove(message.messageId)
            videoHashMap[message.messageId] = videoView
            controllerHashMap.remove(message.messageId)
            controllerHashMap[message.messageId] = viewController
            // Only a downloadState of 0 or 1 together with an existing local_path file gives a
            // playable page. Every other case falls through to the still-image fallback below.
            if (message.downloadState == 1 || message.downloadState == 0) {
                if (!message.local_path.isNullOrEmpty() && File(message.local_path).exists()) {
                    videoView.visibility = View.VISIBLE
                    viewController.visibility = View.VISIBLE
                    viewController.setOnLongClickListener {
                        val previewActivity = this.activity as PreviewActivity
                        if (!this.isFirstDrag) {
                            viewController.postDelayed({
                                if (!previewActivity.isDrag) {
                                    if (!this.isFirstDrag && !this.activity.isFinishing) {
                                        DialogHelper.showItemsChooseDialog(this.activity, arrayOf(this.activity.getString(R.string.save), this.activity.getString(R.string.cancel)), DialogInterface.OnClickListener { dialog, which ->
                                            when (which) {
                                                0 -> {
                                                    val measure = getMeasure(message)
                                                    val savePath = CompatUtil.copyFileToAlbum(message.local_path,
                                                            measure?.width, measure?.height)
                                                    ToastUtils.getInstance().shortToast(this.activity.getString(R.string.saved_to_unit, savePath))
                                                }
                                                1 -> dialog?.dismiss()
                                            }
                                        })
                                                .show()
                                    } else {
                                        isFirstDrag = false
                                    }
                                } else {
                                    isFirstDrag = false
                                }
                            }, 500)
                        } else {
                            isFirstDrag = false
                        }
                        true
                    }
                    if (this.isMute) {
                        videoView.setMute()
                    }
                    (this.activity as PreviewActivity).videoMessageId = message.messageId
                    videoView.setVideoPath(message.local_path)
                    // Once prepared, the view's height is scaled to match the screen width at the
                    // video's aspect ratio. For example, a 1920x1080 video on a 1080-wide screen
                    // gives s = 1.78 and a height of about 607.
                    videoView.setOnPreparedListener {
                        viewController.setMediaPlayer(it)
                        val layoutParams = videoView.layoutParams
                        val screenPoint = DisplayUtils.getScreenPoint(this.activity)
                        val s = videoView.videoWidth.toFloat() / screenPoint.x
                        layoutParams.height = (videoView.videoHeight / s).toInt()
                        videoView.layoutParams = layoutParams
                        viewController.setDuration(it.duration)
                        viewController.updatePlayTimeAndProgress()
                        // Only the message chosen as currentItem starts automatically; other pages
                        // show the finished state with the controls hidden.
                        if (this.currentItem != null && this.currentItem?.messageId == message.messageId) {
                            viewController.setTouchListener()
                            videoView.start()
                            this.currentItem = null
                        } else {
                            viewController.showPlayFinishView()
                            viewController.hideController()
                        }
                    }
                    videoView.setOnCompletionListener {
                        viewController.showPlayFinishView()
                    }

                    // The close button hands control to the callback set through
                    // setPreviewCallback; nothing happens if none was set.
                    viewController.ivVideoClose.setOnClickListener {
                        previewCallback?.onFinish()
                    }
                    // Returns early so the thumbnail fallback below does not hide the player it
                    // just set up.
                    container.addView(inflate)
                    return inflate
                }
            }
            // Fallback for videos that are not playable: the player is hidden and a frame is shown
            // in the PhotoView, with encrypted messages loaded through the measure-info loader.
            photoView.visibility = View.VISIBLE
            videoView.visibility = View.GONE
            viewController.visibility = View.GONE
            if (message.isCrypto) {
                ImageLoadHelper.loadVideoCryptoMeasureInfo(message, photoView)
            } else {
                ImageLoadHelper.loadVideoFrameFullImage(message, photoView)
            }
        }
        container.addView(inflate)
        return inflate
    }

    /**
     * Call this once the original has been written to image_path. A PhotoView page reloads in
     * place; a scale-view page gets the new image and then rebuilds all pages. If the file is
     * missing, the rebuild re-runs the source choice in instantiateItem.
     */
    fun loadOrigin(chatMessage: ChatMessage) {
        val messageId = chatMessage.messageId
        val imagePath = chatMessage.image_path
        if (!imagePath.isNullOrEmpty() && File(imagePath).exists()) {
            val photoView = imageHashMap[messageId]
            if (photoView != null) {
                loadGlide(imagePath, photoView)
            } else {
                scaleImageHashMap[messageId]?.setImage(ImageSource.uri(imagePath))
                notifyDataSetChanged()
            }
        } else {
            notifyDataSetChanged()
        }
    }

    /**
     * Pauses through the registered controller; a null or unknown messageId does nothing.
     */
    fun pause(messageId: String?) {
        if (messageId != null) {
            val viewController = controllerHashMap[messageId]
            viewController?.videoPause()
        }
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
    }

    /**
     * Only reaches pages that are currently instantiated. It recomputes the remaining time and
     * hides the label once it reaches 0 or less (for example, 0 gives GONE).
     */
    fun updateExpireTime(chatMessage: ChatMessage) {
        if (textHashMap.containsKey(chatMessage.messageId)) {
            val textView = textHashMap[chatMessage.messageId]
            if (textView != null) {
                val expires = DataUtils.expires(chatMessage.expiresStart, chatMessage.fd)
                textView.text = DateFormatHelper.formatSecond2(expires)
                textView.visibility = if (expires <= 0) View.GONE else View.VISIBLE
            }
        }
    }
}
