/*
 * Binds feed posts into a scrolling list that uses two row layouts, an image grid and a video,
 * picked by each item's type as registered in init. convert fills the fields both layouts share
 * (author, place, time, counts, like icon), then the media for the row's type, then extra widgets
 * that depend on listType: a say-hi button for 1, or a day header and privacy label for 3.
 * convertPayloads redraws only the like or comment count, and shares updateLikeDrawable with
 * convert. Taps on the registered child views are routed through the base adapter's child-click
 * listener.
 */
package adapter.trends

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import application.MyApplication

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ctetin.expandabletextviewlibrary.ExpandableTextView
import com.rendara.aillo.common.ext.loadAvatar
import com.rendara.aillo.common.net.UpDownloadInterface
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.DataUtils
import com.rendara.aillo.common.utils.Theme
import com.rendara.aillo.common.utils.TrendsUtils
import com.rendara.aillo.core.model.UserInfo
import com.rendara.aillo.core.model.trend.TrendsModel
import com.rendara.bluebean.PreviewTrendsImageActivity
import com.rendara.bluebean.R

import helper.DataHelper

import views.MyJzvdStd
import views.ninegridimage.NineGridView
import views.ninegridimage.NineImageAdapter

class TrendsAdapter(
        list: MutableList<TrendsModel>,
        private var listType: Int = 0
) : BaseMultiItemQuickAdapter<TrendsModel, BaseViewHolder>(list) {

    /**
     * Holds the last value read by getUserInfo, which reloads it from storage on every call, so it
     * is never read as a cache.
     */
    private var userInfo: UserInfo? = null
    private var mRequestOptions = RequestOptions()

    /**
     * Called during each bind, so a change to the stored personal info shows up on the next bind;
     * with nothing stored, the !! in convert throws.
     */
    private fun getUserInfo(): UserInfo? {
        userInfo = AppSharePre.getPersonalInfo()
        return userInfo
    }

    companion object {
        /**
         * Matched in convertPayloads against the first payload of a partial update; any other
         * payload value changes nothing there.
         */
        const val UPDATE_LIKE_PAYLOAD = 11
        const val UPDATE_COMMENT_NUM_PAYLOAD = 12
    }

    /**
     * Every item's type must be one of these two, and convert branches on the same constants to
     * fill the media views.
     */
    init {
        addItemType(TrendsModel.IMG_TYPE, R.layout.item_trends_pic_word)
        addItemType(TrendsModel.VIDEO_TYPE, R.layout.item_trends_video_word)
    }

    override fun convert(helper: BaseViewHolder, item: TrendsModel?) {

        // setGone shows the view when its flag is true, so the forward layout appears only on
        // posts whose sender differs from the current user. A null place also counts as non-empty
        // and stays visible. createDate must be non-null or the !! throws.
        helper.addOnClickListener(R.id.tv_reply)
                .addOnClickListener(R.id.tv_favor)
                .addOnClickListener(R.id.layout_forward)
                .setText(R.id.tv_name, item?.userName)
                .setText(R.id.tv_place, item?.locationInfo)
                .setText(R.id.tv_reply, item?.commentNum.toString())
                .setText(R.id.tv_favor, item?.likeNum.toString())
                .setText(R.id.tv_time, DataUtils.getTimeAgo(item?.createDate!!))
                .setVisible(R.id.tv_place, item.locationInfo != "")
                .setGone(R.id.layout_forward, item.sender != getUserInfo()!!.id)
        (helper.getView<View>(R.id.iv_avater) as ImageView).loadAvatar(item.avatar ?: "")
        (helper.getView<View>(R.id.content) as ExpandableTextView).setContent(item.content)
        // A null likeTag throws here, and the same holds in convertPayloads.
        updateLikeDrawable(helper.getView(R.id.tv_favor), item.likeTag!!)
        val urlList = TrendsUtils.getUrlList(item.fileUrl)
        if (helper.itemViewType == TrendsModel.IMG_TYPE) {
            //九宫格图片
            helper.getView<NineGridView>(R.id.ninegridview).setOnImageClickListener(object : NineGridView.OnImageClickListener {
                // Hands the preview the whole data list, this row's adapter position and the index
                // of the tapped image, so the preview can find the post.
                override fun onImageClick(position: Int, view: View?) {
                    PreviewTrendsImageActivity.start(mContext as Activity, view as ImageView
                            , mData, helper.position, position, false, null, TrendsModel.IMG_TYPE)
                }
            })
            //为九宫格设置图片加载器
            helper.getView<NineGridView>(R.id.ninegridview).adapter = NineImageAdapter(mContext, mRequestOptions, urlList)
        } else if (helper.itemViewType == TrendsModel.VIDEO_TYPE) {
            val videoPlayer = helper.getView<MyJzvdStd>(R.id.videoPlayer)
            // With no file URL the recycled view's thumbnail is cleared.
            if (urlList.size > 0) {
                // Entries without "http" are treated as numeric file ids. toLong throws on
                // anything else, and entries containing "http" are used as they are.
                run {
                    val videoUrl = if (urlList[0].contains("http")) urlList[0] else UpDownloadInterface.getImageUrl(urlList[0].toLong())
                    // Playback goes through the proxy URL from MyApplication, while the thumbnail
                    // below loads the unproxied URL.
                    videoPlayer.setUp(MyApplication.getProxy(mContext).getProxyUrl(videoUrl), "")
                    videoPlayer.transitionName = "share_photo"
                    Glide.with(mContext).load(videoUrl).into(videoPlayer.thumbImageView)
                    //点击小视频打开预览页
                    videoPlayer.setOnVideoPlayerClickLister(object : MyJzvdStd.setOnVideoPlayerClick {
                        override fun onVideoPlayerClick() {
                            PreviewTrendsImageActivity.start(mContext as Activity, videoPlayer.thumbImageView, mData
                                    , helper.position
                                    , 0
                                    , false
                                    , null, TrendsModel.VIDEO_TYPE)
                        }
                    })

                }
            } else {
                Glide.with(mContext).clear(videoPlayer.thumbImageView)
            }
        }
        // In list type 1 the forward layout is hidden. The say-hi button shows only when the post
        // is from someone else who is not in the friend map, because the second setGone overrides
        // the first.
        if (listType == 1) {
            helper.setGone(R.id.layout_forward, false)
                    .setGone(R.id.iv_say_hi, true)
                    .setGone(R.id.iv_say_hi, item.sender != getUserInfo()?.id && DataHelper.getFriendMap()?.get(item.sender) == null)
                    .addOnClickListener(R.id.iv_say_hi)
                    .addOnClickListener(R.id.iv_say_hi)

        } else if (listType == 3) {
            // Subtracting the header count turns the row position into an index into data. For
            // example, with one header, layoutPosition 1 becomes index 0, so the first post always
            // shows its header.
            helper.setGone(R.id.tv_timeLine, isDiffToPreData(helper.layoutPosition - headerLayoutCount))
            // The text is set only when the header is visible. Hidden rows keep whatever text the
            // recycled view already had.
            if ((helper.getView<View>(R.id.tv_timeLine)).visibility == View.VISIBLE) (helper.getView<View>(R.id.tv_timeLine) as TextView).text = DataUtils.dealTimeStr(item!!.createDate!!)
            var sendType = ""
            var drawable = mContext.getDrawable(R.drawable.ic_private_public_black)
            // A post that is not visible shows the lock icon and the only-self label whatever its
            // privacyType. privacyType 0 and 2 render the same way. Any value not listed keeps the
            // public icon and an empty label.
            if (!item.visible!!) {
                sendType = mContext.getString(R.string.only_self)
                drawable = mContext.getDrawable(R.drawable.ic_private_lock_black)
            } else {
                when (item.privacyType) {
                    0 -> {
                        sendType = mContext.getString(R.string.public_to_all)
                        drawable = mContext.getDrawable(R.drawable.ic_private_public_black)
                    }
                    1 -> {
                        sendType = mContext.getString(R.string.friend_can_see)
                        drawable = mContext.getDrawable(R.drawable.ic_private_friend_black)
                    }
                    2 -> {
                        sendType = mContext.getString(R.string.public_to_all)
                        drawable = mContext.getDrawable(R.drawable.ic_private_public_black)
                    }
                    3 -> {
                        sendType = mContext.getString(R.string.share_to_who)
                        drawable = mContext.getDrawable(R.drawable.ic_private_friend_black)
                    }
                    4 -> {
                        sendType = mContext.getString(R.string.dont_share)
                        drawable = mContext.getDrawable(R.drawable.ic_private_friend_black)
                    }
                }
            }
            helper.setGone(R.id.layout_forward, false)
                    .setGone(R.id.tv_privacy, true)
                    .setText(R.id.tv_privacy, sendType)
                    .addOnClickListener(R.id.tv_privacy)
            // setCompoundDrawables draws with the drawable's current bounds, so without setting
            // bounds the icon would have zero size.
            drawable!!.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight);
            (helper.getView<View>(R.id.tv_privacy) as TextView).setCompoundDrawables(drawable, null, null, null)
        }
    }

    /**
     * Only payloads[0] is examined, so when several payloads are merged into one bind, the later
     * ones are ignored.
     */
    override fun convertPayloads(holder: BaseViewHolder, item: TrendsModel?, payloads: MutableList<Any>) {
        super.convertPayloads(holder, item, payloads)
        when (payloads[0]) {
            UPDATE_LIKE_PAYLOAD -> {
                holder.setText(R.id.tv_favor, item?.likeNum.toString())
                val tv: TextView = holder.getView(R.id.tv_favor)
                updateLikeDrawable(tv, item!!.likeTag!!)
            }
            UPDATE_COMMENT_NUM_PAYLOAD -> {
                holder.setText(R.id.tv_reply, item?.commentNum.toString())
            }
        }
    }

    /**
     * A liked post gets the blue icon when Theme.themePosition is 1 and the default liked icon
     * otherwise. A post that is not liked gets the mipmap icon.
     */
    private fun updateLikeDrawable(tv: TextView, likeTag: Boolean) {
        val likeDrawable = if (likeTag) {
            if (Theme.themePosition == 1) {
                mContext.getDrawable(R.drawable.ic_like_17dp_blue)
            } else {
                mContext.getDrawable(R.drawable.ic_like_17dp)
            }
        } else {
            mContext.getDrawable(R.mipmap.ic_like)
        }
        likeDrawable!!.setBounds(0, 0, likeDrawable!!.minimumWidth, likeDrawable.minimumHeight);
        tv.setCompoundDrawables(likeDrawable, null, null, null)
    }

    /**
     * currentPosition is an index into data. Index 0 always starts a new group; otherwise the
     * header shows when the time9 strings of this post and the previous one differ. Both values
     * are logged at error level on every call.
     */
    private fun isDiffToPreData(currentPosition: Int): Boolean {
        return if (currentPosition == 0) true else {
            Log.e(DataUtils.time9(data[currentPosition].createDate!!), DataUtils.time9(data[currentPosition - 1]
                    .createDate!!))
            DataUtils.time9(data[currentPosition].createDate!!) != DataUtils.time9(data[currentPosition - 1].createDate!!)
        }
    }
}
