/*
 * Backs a ViewPager that previews a list of image strings, one page per entry. Each page inflates
 * item_preview, loads its string into the PhotoView through PictureHelper, and wires taps: the
 * PhotoView forwards to the registered OnItemClickListener, while the scale view triggers the
 * activity's back press. destroyItem stops the page's video view and clears its message controller
 * before detaching the page. closePage releases whatever the video and image maps hold.
 */
package adapter.trends

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.chrisbanes.photoview.PhotoView
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.net.UpDownloadInterface
import com.rendara.aillo.common.utils.PictureHelper
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.bluebean.R
import java.util.HashMap
import views.MyVideoView
import views.ViewController
import com.ixdania.contact.R as ContactR

class PreviewTrendsAdapter(private val activity: Activity, private val list: List<String>, private val isMute: Boolean = false) :
	PagerAdapter() {

	private var mOnItemClickListener: OnItemClickListener? = null
	/**
	 * Views keyed by string and read by closePage; they are created lazily, so an adapter that
	 * never touches a map never allocates it.
	 */
	private val imageHashMap by lazy { HashMap<String, PhotoView>() }
	private val scaleImageHashMap by lazy { HashMap<String, SubsamplingScaleImageView>() }
	private val controllerHashMap by lazy { HashMap<String, ViewController>() }
	private val videoHashMap by lazy { HashMap<String, MyVideoView>() }
	var isFirstDrag = false
	var currentItem: ChatMessage? = null
	private var previewCallback: PreviewCallback? = null

	fun getData(): List<String> {
		return list
	}

	interface PreviewCallback {
		fun onFinish()
	}

	fun setPreviewCallback(previewCallback: PreviewCallback) {
		this.previewCallback = previewCallback
	}

	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		if (activity == null) {
			return container
		}
		val itemView = View.inflate(activity, R.layout.item_preview, null)
		val imageView = itemView.findViewById<PhotoView>(R.id.imageView)
		val imageScaleView = itemView.findViewById<SubsamplingScaleImageView>(R.id.imageScaleView)

		// The scale view opens at 1x anchored to its start and can zoom up to 10x.
		imageScaleView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START)
		imageScaleView.setMinScale(1f)
		imageScaleView.setMaxScale(10f)

		// setOnItemClickListener must be called before the first tap, because the non-null
		// assertion throws when no listener is set.
		imageView.setOnClickListener {
			mOnItemClickListener!!.onItemChildClick()
		}

		imageScaleView.setOnClickListener {
			activity.onBackPressed()
		}

		val value = list[position]
		imageView.visibility = View.VISIBLE
		// Values without "http" are image ids resolved to a download url
		if (!value.contains("http")) {
			// The value is trimmed, then parsed, so " 123 " becomes 123; a value with no "http"
			// that is not numeric throws NumberFormatException.
			loadGlide(UpDownloadInterface.getImageUrl(value.trim().toLong()), imageView)
		} else {
			loadGlide(value, imageView)
		}

		// The pager needs the page added to the container and returned as its key object, since
		// isViewFromObject matches pages by equality with this view.
		container.addView(itemView)
		return itemView
	}


	/**
	 * The first callback shows a toast with the missing-file message and the second sets the
	 * loaded bitmap; imageView must be non-null or the assertion throws.
	 */
	private fun loadGlide(imagePath: String?, imageView: PhotoView?) {
		imageView?.visibility = View.VISIBLE
		PictureHelper.loadImageFromPath(imagePath, imageView!!, {
			toast(imageView.context?.getString(ContactR.string.the_original_file_not_exist) ?: "")
		}, {
			imageView.setImageBitmap(it)
		})
	}


	override fun isViewFromObject(view: View, obj: Any): Boolean {
		return view == obj
	}

	override fun getCount(): Int {
		return list.size
	}

	/**
	 * obj is the view returned by instantiateItem, so its root must be a ConstraintLayout holding
	 * vp_media and messageController. The video is stopped and released before the view leaves the
	 * container, and a failed removal is only printed.
	 */
	override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
		val viewHolder = obj as ConstraintLayout
		val videoView = viewHolder.findViewById<MyVideoView>(R.id.vp_media)
		val view = viewHolder.findViewById<ViewController>(R.id.messageController)

		videoView.stop()
		videoView.release()
		view.removeAllMessage()
		try {
			container.removeView(obj as View)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
		super.setPrimaryItem(container, position, obj)
	}


	fun pause(position: Int) {
	}

	/**
	 * Each cached video is left, stopped and released in that order, then each image view drops
	 * its drawing cache, and every map is cleared. Any exception ends the cleanup early and is
	 * only printed.
	 */
	fun closePage() {
		try {
			if (videoHashMap.size > 0) {
				for (entry in videoHashMap.entries) {
					val value = entry.value
					value.leave()
					value.stop()
					value.release()
				}
				videoHashMap.clear()
			}
			if (imageHashMap.size > 0) {
				for (entry in imageHashMap.entries) {
					if (entry.value != null) entry.value.destroyDrawingCache()
				}
				imageHashMap.clear()
			}
			if (scaleImageHashMap.size > 0) {
				for (entry in scaleImageHashMap.entries) {
					if (entry.value != null) entry.value.destroyDrawingCache()
				}
				scaleImageHashMap.clear()
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}

	}

	interface OnItemClickListener {
		fun onItemChildClick()
	}

	fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
		mOnItemClickListener = onItemClickListener
	}

	/**
	 * Returning POSITION_NONE makes the ViewPager destroy and re-create every page on
	 * notifyDataSetChanged, so the pages reflect the list's current contents.
	 */
	override fun getItemPosition(obj: Any): Int {
		return PagerAdapter.POSITION_NONE
	}

	companion object {
		private const val MAX_SCALE = 8
		private const val MAX_SIZE = 4096
	}
}
