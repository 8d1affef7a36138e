/*
 * Binds trend posts into a RecyclerView, using an image-grid row or a video row according to each
 * model's item type, with both layouts registered in the constructor. convert first fills the
 * parts both rows share (name, place, counts, relative time, avatar, like icon). It then fills the
 * image or video section, and finally adds controls that depend on the listType fixed at
 * construction. Tapping an image or a video opens PreviewTrendsImageActivity with the whole data
 * list. convertPayloads redraws only the like or comment counter when the payload is one of the
 * companion constants.
 */
package com.evnovik.im.adapter.trends

import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.evnovik.im.R
import com.evnovik.im.activity.PreviewTrendsImageActivity
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.DataUtils
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.utils.TrendsUtils
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.model.trend.TrendsModel
import com.evnovik.im.views.MyJzvdStd
import com.evnovik.im.views.ninegridimage.NineGridView
import com.evnovik.im.views.ninegridimage.NineImageAdapter

class TrendsAdapter : BaseMultiItemQuickAdapter<TrendsModel, BaseViewHolder> {
    /**
     * Created once in the constructor with default options and passed to every NineImageAdapter
     * that convert builds.
     */
    private var mRequestOptions: RequestOptions? = null
    /**
     * Overwritten on every getUserInfo call; the shown code never reads it directly.
     */
    private var userInfo: UserInfo? = null
    /**
     * Chooses the extra controls in convert's final when block. Only 1 and 3 have branches, so 0,
     * 2 and any other value get just the shared binding.
     */
    private val listType: Int

    /**
     * listType 列表类型 0-普通列表  1-附近列表  2-个人列表 3-动态隐私设置列表
     */
    constructor(list: List<TrendsModel>) : this(list, 0)

    constructor(list: List<TrendsModel>, listType: Int) : super(list) {
        this.listType = listType
        addItemType(TrendsModel.IMG_TYPE, R.layout.item_trends_pic_word)
        addItemType(TrendsModel.VIDEO_TYPE, R.layout.item_trends_video_word)
        mRequestOptions = RequestOptions()
    }

    /**
     * Reads the stored personal info again on every call. convert forces the result with !! for
     * the delete check, so a row cannot bind unless a profile is stored.
     */
    private fun getUserInfo(): UserInfo? {
        userInfo = AppSharePre.getPersonalInfo()
        return userInfo
    }

    /**
     * Takes a data index, not an adapter position, which is why the caller subtracts
     * headerLayoutCount. Index 0 always starts a group. Example: if rows 4 and 5 give the same
     * DataUtils.time9 string, row 5 returns false and its timeline header is hidden. A null
     * createDate on either row throws.
     */
    private fun isDiffToPreData(position: Int): Boolean {
        if (position == 0) return true
        Log.e(
            DataUtils.time9(data[position].createDate!!),
            DataUtils.time9(data[position - 1].createDate!!)
        )
        return DataUtils.time9(data[position].createDate!!) != DataUtils.time9(data[position - 1].createDate!!)
    }

    /**
     * A liked post gets the blue icon when the theme position is 1 and the default liked icon
     * otherwise; an unliked post gets the plain mipmap. Bounds must be set by hand because
     * setCompoundDrawables draws nothing for a drawable without bounds.
     */
    private fun updateLikeDrawable(tv: TextView, isLike: Boolean) {
        var drawable: Drawable? = null
        if (isLike) {
            if (Theme.getThemePosition() != 1) {
                drawable = mContext.getDrawable(R.drawable.ic_like_17dp)
            } else {
                drawable = mContext.getDrawable(R.drawable.ic_like_17dp_blue)
            }
        } else {
            drawable = mContext.getDrawable(R.mipmap.ic_like)
        }
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        }
        tv.setCompoundDrawables(drawable, null, null, null)
    }

    override fun convert(helper: BaseViewHolder, model: TrendsModel?) {
        // setGone with true makes a view visible, so tv_delete shows only on the current user's
        // own posts. The createDate!! and getUserInfo()!! in this chain throw when either is null.
        helper.addOnClickListener(R.id.tv_reply)
            .addOnClickListener(R.id.tv_favor)
            .addOnClickListener(com.rendara.bluebean.R.id.tv_delete)
            .setText(com.rendara.bluebean.R.id.tv_name, model?.userName)
            .setText(R.id.tv_place, model?.locationInfo)
            .setText(R.id.tv_reply, model?.commentNum.toString())
            .setText(R.id.tv_favor, model?.likeNum.toString())
            .setText(com.rendara.bluebean.R.id.tv_time, DataUtils.getTimeAgo(model?.createDate!!))
            .setVisible(R.id.tv_place, model?.locationInfo != "")
            .setGone(com.rendara.bluebean.R.id.tv_delete, model?.sender == getUserInfo()!!.id)

        helper.getView<ImageView>(com.rendara.bluebean.R.id.iv_avater).loadAvatar(model?.avatar ?: "")

        // likeTag must be non-null, or this throws.
        updateLikeDrawable(helper.getView(R.id.tv_favor), model?.likeTag!!)
        // Both row types read from this list; the video row uses only its first entry.
        val urlList = TrendsUtils.getUrlList(model?.fileUrl)
        if (helper.getItemViewType() == TrendsModel.IMG_TYPE) {
            helper.getView<NineGridView>(R.id.ninegridview)
                .setOnImageClickListener(object : NineGridView.OnImageClickListener {
                    override fun onImageClick(position: Int, v: View?) {
                        // The preview receives the full list, this row's position and the index of
                        // the tapped image inside the grid.
                        PreviewTrendsImageActivity.start(
                            mContext as Activity,
                            v as ImageView,
                            mData,
                            helper.getPosition(),
                            position,
                            false,
                            null,
                            TrendsModel.IMG_TYPE
                        )
                    }
                })
            helper.getView<NineGridView>(R.id.ninegridview)
                .setAdapter(NineImageAdapter(mContext, mRequestOptions, urlList))
        } else if (helper.getItemViewType() == TrendsModel.VIDEO_TYPE) {
            val videoPlayer: MyJzvdStd = helper.getView(com.rendara.bluebean.R.id.videoPlayer)
            // The video is set up only when the first entry exists and has no "http". That entry
            // is treated as a numeric file id: toLong throws on anything else. The id is turned
            // into a URL by UpDownloadInterface.getImageUrl, played through the app proxy, and
            // also loaded by Glide as the thumbnail.
            if (urlList.size > 0 && !urlList.get(0).contains("http")) {
                videoPlayer.setUp(
                    MyApplication.getProxy(mContext)
                        .getProxyUrl(UpDownloadInterface.getImageUrl(urlList.get(0).toLong())), ""
                )
                videoPlayer.setTransitionName("share_photo")
                Glide.with(mContext)
                    .load(UpDownloadInterface.getImageUrl(urlList.get(0).toLong()))
                    .into(videoPlayer.thumbImageView)
                videoPlayer.setOnVideoPlayerClickLister(object : MyJzvdStd.setOnVideoPlayerClick {
                    override fun onVideoPlayerClick() {
                        // Always opens the preview at index 0, since a video row shows a single
                        // file.
                        PreviewTrendsImageActivity.start(
                            mContext as Activity,
                            videoPlayer.thumbImageView,
                            mData,
                            helper.getPosition(),
                            0,
                            false,
                            null,
                            TrendsModel.VIDEO_TYPE
                        )
                    }
                })
            }
        }
        when (listType) { // 0-普通列表  1-附近列表  2-个人列表 3-动态隐私设置列表
            // Nearby list: this overrides the earlier delete visibility by always hiding delete,
            // and always shows the more button. Say-hi is shown only when the sender is someone
            // else and is missing from DataHelper's friend map.
            1 -> helper.setGone(com.rendara.bluebean.R.id.tv_delete, false).setGone(com.rendara.bluebean.R.id.iv_more, true)
                .setGone(
                    R.id.iv_say_hi,
                    model.sender != getUserInfo()?.id && DataHelper.getFriendMap()
                        ?.get(model.sender) == null
                )
                .addOnClickListener(R.id.iv_say_hi)
                .addOnClickListener(com.rendara.bluebean.R.id.iv_more)
            3 -> {
                // Shows the date header only on the first row of each time9 group. Subtracting
                // headerLayoutCount makes the index match data.
                helper.setGone(
                    R.id.tv_timeLine,
                    isDiffToPreData(helper.getLayoutPosition() - headerLayoutCount)
                )
                // The header text is filled only when the header is shown, so hidden rows skip the
                // date formatting.
                if ((helper.getView(R.id.tv_timeLine) as TextView).visibility == View.VISIBLE) {
                    (helper.getView<View>(R.id.tv_timeLine) as TextView).text =
                        DataUtils.dealTimeStr(model.createDate!!)
                }
                // A post with visible false always shows the lock and "only self", whatever its
                // privacyType. Otherwise privacyType 0 and 2 both map to public, 1 to friends, 3
                // to share-to-who and 4 to don't-share. Any other value keeps the empty label and
                // the public icon. A null visible throws.
                var privacyStr: String? = ""
                var drawable = mContext.getDrawable(R.drawable.ic_private_public_black)
                if (!model.visible!!) {
                    privacyStr = mContext.getString(R.string.only_self)
                    drawable = mContext.getDrawable(R.drawable.ic_private_lock_black)
                } else {
                    when (model.privacyType) {
                        0 -> {
                            privacyStr = mContext.getString(R.string.public_to_all)
                            drawable = mContext.getDrawable(R.drawable.ic_private_public_black)
                        }
                        1 -> {
                            privacyStr = mContext.getString(R.string.friend_can_see)
                            drawable = mContext.getDrawable(R.drawable.ic_private_friend_black)
                        }
                        2 -> {
                            privacyStr = mContext.getString(R.string.public_to_all)
                            drawable = mContext.getDrawable(R.drawable.ic_private_public_black)
                        }
                        3 -> {
                            privacyStr = mContext.getString(R.string.share_to_who)
                            drawable = mContext.getDrawable(R.drawable.ic_private_friend_black)
                        }
                        4 -> {
                            privacyStr = mContext.getString(R.string.dont_share)
                            drawable = mContext.getDrawable(R.drawable.ic_private_friend_black)
                        }
                    }
                }
                helper.setGone(com.rendara.bluebean.R.id.tv_delete, false).setGone(com.rendara.bluebean.R.id.tv_private, true)
                    .setText(com.rendara.bluebean.R.id.tv_private, privacyStr)
                    .addOnClickListener(com.rendara.bluebean.R.id.tv_private)
                // Throws if the drawable lookup returned null; bounds are needed for the same
                // reason as in updateLikeDrawable.
                drawable!!.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                helper.getView<TextView>(com.rendara.bluebean.R.id.tv_private)
                    .setCompoundDrawables(drawable, null, null, null)
            }
        }
    }

    /**
     * Only payloads[0] is examined, so any later payloads in the same batch are ignored.
     */
    override fun convertPayloads(
        helper: BaseViewHolder,
        model: TrendsModel?,
        payloads: MutableList<Any>
    ) {
        super.convertPayloads(helper, model, payloads)
        when (payloads[0]) {
            UPDATE_LIKE_PAYLOAD -> {
                helper.setText(R.id.tv_favor, model?.likeNum.toString())
                // Redraws the count and the icon together so that they stay in step after a like
                // toggle.
                updateLikeDrawable(helper.getView(R.id.tv_favor), model?.likeTag!!)
            }
            UPDATE_COMMENT_NUM_PAYLOAD -> helper.setText(
                R.id.tv_reply,
                model?.commentNum.toString()
            )
        }
    }

    /**
     * Compared against payloads[0] in convertPayloads, so the two values must stay distinct for
     * each update to reach its own branch.
     */
    companion object {
        const val UPDATE_LIKE_PAYLOAD = 11
        const val UPDATE_COMMENT_NUM_PAYLOAD = 12
    }
}
