/*
 * Shows the chosen upload items as a draggable list of thumbnails. convert registers the delete
 * icon for child clicks and loads each item's url into iv_img with Glide, centre-cropped. A null
 * item or url throws.
 */
package adapter.trends

import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.rendara.aillo.core.model.trend.TrendsUploadModel
import com.rendara.bluebean.R

class PostTrendsPhotoAdapter(list: MutableList<TrendsUploadModel>) : BaseItemDraggableAdapter<TrendsUploadModel, BaseViewHolder>(R.layout.item_post_trends_photo, list) {

    override fun convert(helper: BaseViewHolder, item: TrendsUploadModel?) {
        helper.addOnClickListener(R.id.iv_video_delete)
        loadGlide(item!!.url!!,helper.getView<View>(R.id.iv_img) as ImageView)
    }

    /**
     * Sets the view visible on every bind before starting the load, so the view is shown whatever
     * state it had before.
     */
    fun loadGlide(imagePath: String, imageView: ImageView) {
        imageView.visibility = View.VISIBLE
        Glide.with(mContext)
                .load(imagePath)
                .centerCrop()
                .into(imageView)
    }
}
