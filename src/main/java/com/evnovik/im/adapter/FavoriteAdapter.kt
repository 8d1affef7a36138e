/*
 * Shows favorited chat records as list cards, one layout per record kind. The init block maps each
 * view type to a layout, and convert sends every row to the presenter for that kind. Each
 * presenter first fills the sender name and favorite time through onCommonPresenter, then binds
 * its own fields. Image and video rows tag their ImageView with the record, so a thumbnail that
 * finishes downloading after the row was reused for another record is dropped. Collection rows
 * download a file and open a viewer when tapped, and article rows open a detail screen or the
 * browser.
 */
package com.evnovik.im.adapter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.evnovik.im.R
import com.evnovik.im.activity.ChatCollectionActivity
import com.evnovik.im.activity.SystemNoticeDetailActivity
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.AttachmentManager
import com.evnovik.im.common.utils.DateFormatHelper
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.LogUtils
import com.evnovik.im.common.widget.RoundedCornerCenterCrop
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.model.ArticleMessageModel
import com.evnovik.im.core.model.ChatPlace
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.helper.UpDownloadHelper
import com.evnovik.im.jobs.DownloadFileJob
import com.evnovik.im.kxt.formatFileSize
import com.evnovik.im.kxt.toMessageDate
import java.io.File

/**
 * The list goes straight to the base adapter; the activity is used only to stop image loads once
 * it has been destroyed.
 */
class FavoriteAdapter(list: List<FavoriteRecord>, val activity: Activity) :
    BaseMultiItemQuickAdapter<FavoriteRecord, BaseViewHolder>(list) {

    /**
     * The view type each record reports picks its layout here, and these eight pairs must stay in
     * step with the constants in the companion object.
     */
    init {

        addItemType(TEXT_VIEW_TYPE, R.layout.item_favorite_text)
        addItemType(IMAGE_VIEW_TYPE, R.layout.item_favorite_img)
        addItemType(VIDEO_VIEW_TYPE, R.layout.item_favorite_video)
        addItemType(LOCATION_VIEW_TYPE, R.layout.item_favorite_location)
        addItemType(FILE_VIEW_TYPE, R.layout.item_favorite_file)
        addItemType(AUDIO_VIEW_TYPE, R.layout.item_favorite_audio)
        addItemType(ARTICLE_VIEW_TYPE, R.layout.item_favorite_article)
        addItemType(COLLECTION_VIEW_TYPE, R.layout.item_favorite_collection)

    }

    /**
     * A view type not handled below binds nothing, so the inflated layout keeps its default
     * content.
     */
    override fun convert(helper: BaseViewHolder, item: FavoriteRecord) {
        when (helper.itemViewType) {
            TEXT_VIEW_TYPE -> {
                onTextPresenter(helper, item)
            }

            IMAGE_VIEW_TYPE -> {
                onImagePresenter(helper, item)
            }

            VIDEO_VIEW_TYPE -> {
                onVideoPresenter(helper, item)
            }

            LOCATION_VIEW_TYPE -> {
                onLocationPresenter(helper, item)
            }

            FILE_VIEW_TYPE -> {
                onFilePresenter(helper, item)
            }

            AUDIO_VIEW_TYPE -> {
                onAudioPresenter(helper, item)
            }

            ARTICLE_VIEW_TYPE -> {
                onAriticlePresenter(helper, item)
            }

            COLLECTION_VIEW_TYPE -> {
                onCollectionPresenter(helper, item)
            }
        }
    }


    /**
     * measureInfo holds the article as JSON, parsed with Gson; when it is empty, neither the title
     * nor the click listener is set.
     */
    private fun onAriticlePresenter(helper: BaseViewHolder, item: FavoriteRecord) {
        onCommonPresenter(helper, item)
        val tvContent = helper.getView<TextView>(com.rendara.bluebean.R.id.tvContent)
        val constraintLayout: ViewGroup =
            helper.getView<ConstraintLayout>(com.rendara.bluebean.R.id.constraintLayout)
        val measureInfo: String = item.getMeasureInfo()
        if (!TextUtils.isEmpty(measureInfo)) {

            val model =
                Gson().fromJson(measureInfo, ArticleMessageModel::class.java)
            tvContent.text = model.title
            constraintLayout.setOnClickListener {
                onArticleClick(model)
            }
        }
    }

    /**
     * A null or non-zero type opens the in-app detail screen, and url and title must then be
     * non-null because of the !! assertions. Only type 0 tries the external browser.
     */
    private fun onArticleClick(model: ArticleMessageModel) {
        if (model.type == null || model.type != 0) {
            SystemNoticeDetailActivity.start(
                mContext,
                model.url!!,
                model.title!!
            )
            return

        }
        if (model.url != null && model.url!!.isNotEmpty()) {
            if (model.url!!.startsWith("http") || model.url!!.startsWith("www")) {
                val content_url = Uri.parse(if (model.url!!.startsWith("www")) "http://" + model.url else model.url)
                val intent = Intent(Intent.ACTION_VIEW, content_url)
                mContext.startActivity(intent)
            }
        }
    }

    private fun onAudioPresenter(helper: BaseViewHolder, item: FavoriteRecord) {
        onCommonPresenter(helper, item)
        // A missing duration is formatted as "0".
        helper.setText(
            R.id.tvAudioTime,
            DateFormatHelper.getDuration(item.duration ?: "0")
        )

    }

    /**
     * The tap handler is attached only when the local file already exists; otherwise binding just
     * starts a download whose success callback does nothing.
     */
    private fun onCollectionPresenter(helper: BaseViewHolder, item: FavoriteRecord) {
        onCommonPresenter(helper, item)
        val tvTitle = helper.getView<TextView>(com.evnovik.im.base.R.id.tvTitle)
        val tvContent = helper.getView<TextView>(com.rendara.bluebean.R.id.tvContent)
        val llContent: LinearLayout = helper.getView(R.id.llContent)
        // For collections, measureInfo is shown as plain title text rather than parsed as JSON.
        tvTitle.text = item.measureInfo
        tvContent.text = item.content
        if (item.local_path.isNullOrEmpty()) {
            DownloadFileJob(mContext).downloadCollectionType(item, object : DownloadFileJob.FavoriteCallBack {
                override fun onSuccess(message: FavoriteRecord) {

                }
            })
        } else {
            val file = File(item.local_path)
            if (!file.exists()) {
                DownloadFileJob(mContext).downloadCollectionType(item, object : DownloadFileJob.FavoriteCallBack {
                    override fun onSuccess(message: FavoriteRecord) {

                    }
                })
            }else{
                llContent.setOnClickListener {
                    val file = File(item.local_path)
                    // The file is checked again at tap time, since it may have been removed or
                    // left empty after the row was bound; a zero-length file counts as not
                    // downloaded.
                    if (item.local_path != null && item.local_path.isNotEmpty()&&file.exists()&&(file.length() >0)){
                        // The record is marked "done" and saved before the viewer opens.
                        item.image_path = "done"
                        item.replaceSave()
                        ChatCollectionActivity.start(
                            mContext,
                            item.local_path,
                            item.roomId,
                            item.messageId,
                            item.measureInfo, ChatCollectionActivity.FAVORITE_TYPE
                        )
                    }else{
                        // A download starts unless a tap-started one is still running ("downing"
                        // with downloadState 3), so a second tap during it starts nothing.
                        if (item.image_path != "downing" || item.downloadState != 3) {
                            // The "downing" mark is saved before the download starts, so the guard
                            // above sees it on the next tap.
                            item.image_path = "downing"
                            item.replaceSave()
                            DownloadFileJob(mContext).downloadCollectionType(item, object : DownloadFileJob.FavoriteCallBack {
                                override fun onSuccess(message: FavoriteRecord) {
                                    // The viewer gets the path from the record returned by the
                                    // download, because the bound item may still hold the old,
                                    // missing path.
                                    ChatCollectionActivity.start(
                                        mContext,
                                        message.local_path,
                                        item.roomId,
                                        item.messageId,
                                        message.measureInfo, ChatCollectionActivity.FAVORITE_TYPE
                                    )
                                }
                            })
                        }
                    }
                }
            }
        }
    }

    /**
     * The title falls back from userName to groupName, and to an empty string when both are null.
     */
    private fun onCommonPresenter(helper: BaseViewHolder, item: FavoriteRecord) {
        var title = item.userName
        if (title == null) {
            title = item.groupName
        }
        helper.setText(R.id.tvChatName, title ?: "")
            .setText(
                R.id.tvDateTime,
                item.favoriteTimestamp.toMessageDate()
            )

    }

    private fun onFilePresenter(helper: BaseViewHolder, item: FavoriteRecord) {
        onCommonPresenter(helper, item)
        // A null size is written back into the record as "0" before it is formatted, so the record
        // itself changes during binding.
        if (item.fileSize == null) {
            item.fileSize = "0"
        }
        helper.setText(R.id.tvChatFileName, item.fileName)
            .setText(R.id.tvChatFileSize, item.fileSize.formatFileSize())
            .setImageResource(
                R.id.ivChatFileType,
                AttachmentManager.getFileTypeMediumResource(item.fileName)
            )
    }

    private fun onImagePresenter(helper: BaseViewHolder, item: FavoriteRecord) {
        onCommonPresenter(helper, item)
        // This tag ties the ImageView to this record and is checked when an async download
        // returns.
        helper.getView<ImageView>(R.id.ivImage).setTag(R.id.ivImage, item)
        // With no fileKey, the thumbnail is fetched by URL from the sourceId instead of being
        // downloaded to a file.
        if (item.fileKey.isNullOrEmpty()) {
            //没有 fileKey 时按 sourceId 从服务器加载图片
            val url = "${UpDownloadInterface.getImageUrl(item.sourceId?.toLong())}"
            loadImageFromPath(
                url,
                helper.getView(R.id.ivImage),
                R.color.colorGray,
                10F,
                DisplayUtils.dp2px(mContext, 48f)
            )

        } else {
            // A local file is used only if its path is set and the file is still on disk;
            // otherwise the image is downloaded first.
            if (!item.local_path.isNullOrEmpty() && File(item.local_path).exists()) {
                loadImageFromPath(
                    item.local_path,
                    helper.getView(R.id.ivImage),
                    R.color.colorGray,
                    10F,
                    DisplayUtils.dp2px(mContext, 48f)
                )
            } else {
                UpDownloadHelper.downloadImage(
                    item,
                    { file ->
                        if (helper.getView<ImageView>(R.id.ivImage).getTag(R.id.ivImage) === item)
                        loadImageFromPath(
                            file?.absolutePath,
                            helper.getView(R.id.ivImage),
                            R.color.colorGray,
                            10F,
                            DisplayUtils.dp2px(mContext, 48f)
                        )

                    }, {}
                )
            }
        }
    }

    private fun onLocationPresenter(helper: BaseViewHolder, item: FavoriteRecord) {
        onCommonPresenter(helper, item)
        if (item.locationInfo != null) {
            // locationInfo is JSON parsed with fastjson into ChatPlace; when it is null, the title
            // and address views keep whatever they held before.
            val place = JSON.parseObject(item.locationInfo, ChatPlace::class.java)
            helper.setText(R.id.tvLocationTitle, place.name)
                .setText(R.id.tvLocationDetail, place.address)
        }

    }

    private fun onTextPresenter(helper: BaseViewHolder, item: FavoriteRecord) {
        onCommonPresenter(helper, item)
        helper.setText(com.rendara.bluebean.R.id.tvContent, item.content)
    }

    private fun onVideoPresenter(helper: BaseViewHolder, item: FavoriteRecord) {
        onCommonPresenter(helper, item)
        helper.getView<ImageView>(R.id.ivImage).setTag(R.id.ivImage, item)
        // Without measureInfo, nothing past the common fields is bound for a video row.
        val measureInfo = item.measureInfo
        if (measureInfo != null) {
            val measureModel = JSON.parseObject(measureInfo, MeasureModel::class.java)
            if (item.fileKey.isNullOrEmpty()) {
                //带上宽高参数获取视频帧图片
                val url = if (item.image_path.isNullOrEmpty()) measureModel.frameUrl + "&height=" + 100 + "&width=" + 100 else item.image_path
                loadImageFromPath(
                    url,
                    helper.getView(R.id.ivImage),
                    R.color.colorGray,
                    10F,
                    DisplayUtils.dp2px(mContext, 48f)
                )
            } else {
                // When a fileKey is present, image_path is treated as a local frame file and is
                // used only if that file exists.
                if (!item.image_path.isNullOrEmpty() && File(item.image_path).exists()) {
                    loadImageFromPath(
                        item.image_path,
                        helper.getView(R.id.ivImage),
                        R.color.colorGray,
                        10F,
                        DisplayUtils.dp2px(mContext, 48f)
                    )
                } else {
                    // The frame is downloaded, and the same tag check as for images keeps a late
                    // result out of a reused row.
                    UpDownloadHelper.downloadVideoFrame(item,
                        {
                            if (helper.getView<ImageView>(R.id.ivImage).getTag(R.id.ivImage) === item)
                            loadImageFromPath(
                                it?.absolutePath,
                                helper.getView(R.id.ivImage),
                                R.color.colorGray,
                                10F,
                                DisplayUtils.dp2px(mContext, 48f)
                            )
                        }, {}
                    )
                }
            }
        }
    }

    /**
     * @param path              图片地址
     * @param image             控件
     * @param holdingPlaceImage 占位图
     * @param radius            圆角
     * @param imgSize           大小
     */
    private fun loadImageFromPath(
        path: String?,
        image: ImageView,
        @DrawableRes holdingPlaceImage: Int = 0,
        radius: Float,
        imgSize: Int
    ) {
        // Without a context, the load is logged and skipped.
        if (image.context == null) {
            //context为空
            LogUtils.i("loadImageAvatar", "Picture loading failed,context is null")
            return
        }
        // Starting a Glide load for a destroyed activity is avoided by returning early.
        if (activity.isDestroyed) {
            return
        }
        // The image is resized to an imgSize square and center-cropped, then given rounded corners
        // of radius.toInt() pixels; every caller passes 10F, so 10, and 48dp as the size.
        Glide.with(image.context).load(path)
            .apply(
                RequestOptions().placeholder(
                    holdingPlaceImage
                ).override(imgSize, imgSize).centerCrop()
                    .transform(RoundedCornerCenterCrop(radius.toInt()))
            )
            .into(image)
    }



    /**
     * The item types run 0 to 7, one per record kind, and are the keys registered in init and
     * matched in convert.
     */
    companion object {
        const val TEXT_VIEW_TYPE = 0x000 //文本消息
        const val IMAGE_VIEW_TYPE = 0x001 //图片消息
        const val VIDEO_VIEW_TYPE = 0x002 //视频消息
        const val LOCATION_VIEW_TYPE = 0x003 //位置消息
        const val FILE_VIEW_TYPE = 0x004 //文件消息
        const val AUDIO_VIEW_TYPE = 0x005 //音频消息
        const val ARTICLE_VIEW_TYPE = 0x006 //图文消息
        const val COLLECTION_VIEW_TYPE = 0x007 //云收藏消息
    }
}
