/*
 * Shows a square thumbnail for one media item, either a FavoriteRecord or a ChatMessage, with a
 * video icon shown over it when the item is a video. The caller picks a bindMedia overload. That
 * overload stores the item and a pixel size, resolves a source path, and loads the path scaled to
 * that size and center-cropped, with a gray placeholder. Images choose their path by fileKey for
 * favorites and by local_path for chat messages. Other types fall back to the frameUrl inside the
 * measureInfo JSON, or to an empty string.
 */
package com.evnovik.im.views

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.evnovik.im.R
import com.evnovik.im.common.ext.figurePath
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.common.widget.SquareFrameLayout
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.utils.MediaFileUtil

class CommonMediaGrid : SquareFrameLayout {
    private var mThumbnail: ImageView? = null
    private var ivVideoIcon: ImageView? = null
    private var mMedia: FavoriteRecord? = null
    private var mMedia2: ChatMessage? = null
    /**
     * Used as both width and height in the load override. It stays 0 until the first bind, and
     * each bind overwrites it before loading.
     */
    private var reSize : Int=0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Runs from the init block, so both views are looked up before any bind. If an id is missing,
     * its field stays null and later loads or visibility changes on it are skipped.
     */
    private fun init(context: Context?) {
        LayoutInflater.from(context).inflate(R.layout.common_media_grid_content, this, true)
        mThumbnail = findViewById<ImageView>(R.id.media_thumbnail)
        ivVideoIcon = findViewById<ImageView>(R.id.ivVideoIcon)
    }

    private fun setImage() {
        val sourcePath: String
        if (mMedia?.type == MessageType.IMAGE.type) { //Type: image
            // A record with no fileKey gets its path from figurePath. A record with a fileKey uses
            // the stored image_path.
            if (mMedia?.fileKey == null || mMedia?.fileKey!!.isEmpty()) {
                sourcePath = mMedia?.let { figurePath(it) } ?: ""
            } else {
                sourcePath = mMedia?.image_path ?: ""
            }
        }  else {
            // Non-image records use image_path when set. Otherwise they use measureInfo parsed
            // into MeasureModel and take its frameUrl, leaving "" if either is absent.
            if(!mMedia?.image_path.isNullOrEmpty()){
                sourcePath = mMedia?.image_path!!
            }else{
                var path = ""
                val measureInfo = mMedia?.measureInfo
                if (measureInfo != null) {
                    val respLocationData: MeasureModel =
                        JSON.parseObject(measureInfo, MeasureModel::class.java)
                    if (!respLocationData.frameUrl.isNullOrEmpty()) path += respLocationData.frameUrl
                }
                sourcePath=path
            }
        }
        val thumbnailRequest: RequestBuilder<Bitmap> = Glide.with(context).asBitmap()
            .apply(RequestOptions().placeholder(R.color.colorGray).override(reSize, reSize).centerCrop())
            .load(sourcePath)
        // Returns without loading when the thumbnail view was not found.
        thumbnailRequest.into(mThumbnail ?: return)
    }

    private fun setImage2() {

        Log.e("CommonMedia",JSON.toJSONString(mMedia2))
        val sourcePath: String
        if (mMedia2?.type == MessageType.IMAGE.type) { //Type: image
            // A chat image prefers local_path and falls back to image_path when local_path is null
            // or empty.
            if (mMedia2?.local_path == null || mMedia2?.local_path!!.isEmpty()) {
                sourcePath=  mMedia2?.image_path ?: ""
            } else {
                sourcePath=  mMedia2?.local_path ?: ""
            }
        }  else {
            if(!mMedia2?.image_path.isNullOrEmpty()){
                sourcePath = mMedia2?.image_path!!
            }else{
                var path = ""
                val measureInfo = mMedia2?.measureInfo
                if (measureInfo != null) {
                    val respLocationData: MeasureModel =
                        JSON.parseObject(measureInfo, MeasureModel::class.java)
                    if (!respLocationData.frameUrl.isNullOrEmpty()) path += respLocationData.frameUrl
                }
                sourcePath=path
            }
        }
        // GIF paths go through PictureHelper, and the drawable is set in its callback. All other
        // paths load through Glide as a bitmap.
        if(MediaFileUtil.isImageGifFileType(sourcePath)){
            PictureHelper.loadImageGifFromPath(sourcePath, mThumbnail ?: return, reSize, reSize,
                { }, { mThumbnail?.setImageDrawable(it) })
        }else {
            val thumbnailRequest: RequestBuilder<Bitmap> = Glide.with(context).asBitmap()
                .apply(RequestOptions().placeholder(R.color.colorGray).override(reSize, reSize).centerCrop())
                .load(sourcePath)
            thumbnailRequest.into(mThumbnail ?: return)
        }
    }

    /**
     * Reads only the favorite record, so the chat overload sets the icon itself.
     */
    private fun setVideoDuration() {
        if (mMedia?.type == MessageType.VIDEO.type) {
            ivVideoIcon?.visibility= View.VISIBLE
        } else {
            ivVideoIcon?.visibility= View.GONE
        }
    }

    /**
     * reSize must be assigned before setImage, because the load reads it.
     */
    fun bindMedia(mMedia: FavoriteRecord?, reSize: Int) {
        this.reSize=reSize
        this.mMedia = mMedia
        setImage()
        setVideoDuration()
    }
    fun bindMedia(mMedia2: ChatMessage?, reSize: Int) {
        this.reSize=reSize
        this.mMedia2 = mMedia2
        setImage2()
        ivVideoIcon?.visibility = if (mMedia2?.type == MessageType.VIDEO.type) View.VISIBLE else View.GONE
    }
    init {
        init(context)
    }
}
