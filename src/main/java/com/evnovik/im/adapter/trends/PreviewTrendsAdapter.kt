/*
 * Pages through a list of image paths, inflating one item_preview page per path and loading it
 * into a PhotoView through PictureHelper. Taps on the photo go to the registered
 * OnItemClickListener, while taps on the subsampling view call the activity's back handling. When
 * a page leaves, destroyItem stops and releases that page's video view and clears its controller's
 * messages. closePage is the bulk teardown: it releases every video view in videoHashMap and
 * clears all three view maps. Because getItemPosition always answers POSITION_NONE, any data-set
 * change rebuilds every page.
 */
package com.evnovik.im.adapter.trends

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.chrisbanes.photoview.PhotoView
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.views.MyVideoView
import com.evnovik.im.views.ViewController
import com.rendara.bluebean.R

class PreviewTrendsAdapter(private val activity: Activity, private val list: List<String>, private val isMute: Boolean = false) : PagerAdapter() {

    private val scaleImageHashMap: HashMap<String, SubsamplingScaleImageView> by lazy { HashMap<String, SubsamplingScaleImageView>() }
    private val controllerHashMap: HashMap<String, ViewController> by lazy { HashMap<String, ViewController>() }
    private val videoHashMap: HashMap<String, MyVideoView> by lazy { HashMap<String, MyVideoView>() }
    private var previewCallback: PreviewCallback? = null
    private var mOnItemClickListener: OnItemClickListener? = null
    private var currentItem: ChatMessage? = null
    private val imageHashMap: HashMap<String, PhotoView> by lazy { HashMap<String, PhotoView>() }
    var isFirstDrag = false

    companion object {

        private const val MAX_SIZE = 4096
        private const val MAX_SCALE = 8

    }

    /**
     * Shows the view, then loads the path asynchronously; on success the bitmap replaces the
     * content, on failure a toast appears (empty text if the view has no context). The view must
     * be non-null because of the !!.
     */
    private fun loadGlide(path: String, view: PhotoView?) {
        view?.visibility = View.VISIBLE
        PictureHelper.loadImageFromPath(
                path,
                view!!,
                error = {
                    toast(view.context?.getString(com.evnovik.im.R.string.the_original_file_not_exist)
                            ?: "")
                },
                ready = {
                    view.setImageBitmap(it)

                })

    }

    /**
     * Order per video is leave, stop, release, then the map is cleared. Image views only drop
     * their drawing cache. Any exception is printed and swallowed, so a failure part-way leaves
     * the remaining maps uncleared.
     */
    fun closePage() {
        try {
            if (videoHashMap.size > 0) {
                for (item in videoHashMap) {
                    val myVideoView = item.value
                    myVideoView.leave()
                    myVideoView.stop()
                    myVideoView.release()
                }
                videoHashMap.clear()
            }
            if (imageHashMap.size > 0) {
                for (item in imageHashMap) {
                    if (item.value != null) {
                        item.value.destroyDrawingCache()
                    }
                }
                imageHashMap.clear()
            }
            if (scaleImageHashMap.size > 0) {
                for (item in scaleImageHashMap) {
                    if (item.value != null) {
                        (item.value as ImageView).destroyDrawingCache()
                    }
                }
                scaleImageHashMap.clear()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The object must be the root ConstraintLayout that instantiateItem returned, and it must
     * contain both a videoView and a viewController. Playback is stopped and released before the
     * page is detached.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val constraintLayout = `object` as ConstraintLayout
        val myVideoView = constraintLayout.findViewById<MyVideoView>(R.id.videoView)
        val viewController = constraintLayout.findViewById<ViewController>(R.id.viewController)

        myVideoView.stop()
        myVideoView.release()
        viewController.removeAllMessage()
        try {
            container.removeView(`object` as View?)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * currentItem is only stored and returned here; paging does not read it.
     */
    fun getCurrentItem(): ChatMessage? {
        return currentItem
    }

    fun setCurrentItem(item: ChatMessage?) {
        currentItem = item
    }

    fun getData(): List<String> {
        return list
    }

    /**
     * Returns the inflated view itself as the page key, which is what isViewFromObject compares
     * against. The subsampling view is limited to scales 1x to 10x, with the start scale type.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        if (activity == null) {
            return container
        }

        val v = View.inflate(activity, com.evnovik.im.R.layout.item_preview, null)

        val previewdrag_pv = v.findViewById<PhotoView>(R.id.ivPhotoView)
        val subscaleview = v.findViewById<SubsamplingScaleImageView>(R.id.scaleImageView)

        subscaleview.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START)
        subscaleview.setMinScale(1.0f)
        subscaleview.setMaxScale(10.0f)

        // The listener must be set before the first tap, or the !! throws.
        previewdrag_pv.setOnClickListener {
            mOnItemClickListener!!.onItemChildClick()
        }

        subscaleview.setOnClickListener {
            activity.onBackPressed()
        }

        // The position is in 0 until list.size, as bounded by getCount.
        val path = list[position]

        previewdrag_pv.visibility = View.VISIBLE
        loadGlide(path, previewdrag_pv)

        container.addView(v)
        return v
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = onItemClickListener
    }

    fun setPreviewCallback(previewCallback: PreviewCallback) {
        this.previewCallback = previewCallback
    }

    fun pause(position: Int) {

    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)

    }

    /**
     * Forces ViewPager to destroy and re-create every page on notifyDataSetChanged rather than
     * reusing existing ones.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    interface OnItemClickListener {
        fun onItemChildClick()
    }

    interface PreviewCallback {
        fun onFinish()
    }

}
