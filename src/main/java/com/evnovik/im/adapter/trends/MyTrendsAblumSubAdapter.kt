/*
 * Shows each TrendsModel as a grid photo cell, loading its image by numeric file id with 5dp
 * rounded corners and making the photo view clickable through the adapter's child-click mechanism.
 */
package com.evnovik.im.adapter.trends

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.evnovik.im.R
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.core.model.trend.TrendsModel

class MyTrendsAblumSubAdapter @JvmOverloads constructor(layoutResId: Int = R.layout.item_trends_grid_photo) : BaseQuickAdapter<TrendsModel, BaseViewHolder>(layoutResId) {

    override fun convert(helper: BaseViewHolder, item: TrendsModel?) {
        helper.addOnClickListener(com.rendara.bluebean.R.id.iv_photo)
        // The grey placeholder is set first so a recycled cell never shows the previous row's
        // picture while the new one loads.
        helper.setImageResource(com.rendara.bluebean.R.id.iv_photo, R.color.color_ececec)
        val roundedCorners = RoundedCorners(DisplayUtils.dp2px(mContext, 5f))
        // The precondition is that fileUrl is non-null and, after trimming, parses as a Long file
        // id; otherwise the !! or toLong() throws.
        Glide.with(mContext).load(UpDownloadInterface.getImageUrl(item?.fileUrl!!.trim().toLong())).centerCrop().transform(CenterCrop(), roundedCorners).error(R.color.color_ececec).into(helper.getView<View>(com.rendara.bluebean.R.id.iv_photo) as ImageView)
    }
}
