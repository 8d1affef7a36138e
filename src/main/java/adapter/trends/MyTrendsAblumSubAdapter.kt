/*
 * Fills each photo cell of a grid from a TrendsModel. It registers iv_photo for child clicks and
 * first shows a placeholder colour. It then loads the image with Glide, rounded and sized by
 * requestOptions, from the URL that UpDownloadInterface builds out of the trimmed fileUrl read as
 * a Long.
 */
package adapter.trends

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.rendara.aillo.common.net.UpDownloadInterface
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.core.model.trend.TrendsModel
import com.rendara.bluebean.R

class MyTrendsAblumSubAdapter(layoutResId: Int = R.layout.item_trends_grid_photo) : BaseQuickAdapter<TrendsModel, BaseViewHolder>(layoutResId) {
    override fun convert(helper: BaseViewHolder, item: TrendsModel?) {
        helper.addOnClickListener(R.id.iv_photo)
        helper.setImageResource(R.id.iv_photo,com.ixdania.contact.R.color.color_ececec)
        val requestOptions = RequestOptions.bitmapTransform(RoundedCorners(DisplayUtils.dp2px(mContext,5f))).override(300,300)
        // A null item or fileUrl throws here, and trimmed text that is not a whole number in Long
        // range makes toLong throw NumberFormatException.
        Glide.with(mContext).load(UpDownloadInterface.getImageUrl(item?.fileUrl!!.trim().toLong()))
                .centerCrop()
                .apply(requestOptions)
                .error(com.ixdania.contact.R.color.color_ececec)
                .into(helper.getView<ImageView>(R.id.iv_photo))
    }
}
