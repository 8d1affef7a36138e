/*
 * Sizes and fills image views in chat bubbles for pictures, video thumbnails and location
 * snapshots. Each loader sets the view's layout params before starting the load, so the bubble
 * takes its final size while the image arrives. The size comes from the message's measureInfo JSON
 * (a MeasureModel) when it is present. Otherwise it comes from a cached bitmap or from the file's
 * decoded dimensions. The chat image loaders and loadChatVideoImage try an existing local file
 * first, then fall back to the frame named in measureInfo or to a server URL built from sourceId.
 * The location loaders download a missing snapshot and use message.isUpOrDownLoad as an in-flight
 * flag. They then write the new path back into the message and save it.
 */
package com.evnovik.im.helper

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.evnovik.im.R
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.ext.loadUrl
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.PhotoBitmapUtils
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.model.ChatPlace
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.core.utils.MediaFileUtil

import com.google.gson.Gson
import com.lzy.okgo.model.Progress

import java.io.File

object ImageLoadHelper {
    /**
     * Keyed by local file path and only read here. A hit gives width and height from an already
     * decoded bitmap, so the file's bounds are not decoded again.
     */
    private val bitmapCache: HashMap<String, Bitmap> by lazy {
        HashMap()
    }

    /**
     * Loads a local video thumbnail at the px size from this object's getVideoImageLayoutParams.
     * It does nothing at all when measureInfo is null, leaving the view as it was.
     */
    private fun loadChatVideo(measureInfo: String?, imageView: ImageView, crypto: File) {
        measureInfo?.let {
            val model = JSON.parseObject(it, MeasureModel::class.java)
            val bmpWidth = model.width
            val bmpHeight = model.height
            val videoImageLayoutParams = getVideoImageLayoutParams(bmpWidth, bmpHeight)
            // The existing params object is changed in place and assigned back, so its layout type
            // and margins are kept and only the size changes.
            imageView.layoutParams = imageView.layoutParams.apply {
                height = videoImageLayoutParams.height
                width = videoImageLayoutParams.width
            }
            imageView.setImageResource(R.color.colorGray2)
            // override() makes Glide decode at the bubble size rather than the frame's full size.
            // centerCrop fills the box when the rounded box ratio differs slightly from the
            // frame's.
            Glide.with(imageView.context).load(crypto.absolutePath)
                .apply(
                    RequestOptions()
                        .placeholder(R.color.colorGray2).override(
                            videoImageLayoutParams.width,
                            videoImageLayoutParams.height
                        )
                        .centerCrop()
                )
                .into(imageView)
        }
    }

    /**
     * Image fallback when no local file is usable: size from measureInfo, then the frameUrl if
     * set, else the server reduced-image URL for sourceId. Without measureInfo nothing is sized or
     * loaded.
     */
    private fun loadMeasureInfo(message: ChatMessage, imageView: ImageView) {
        val measureInfo = message.measureInfo
        if (!measureInfo.isNullOrEmpty()) {
            val model = JSON.parseObject(measureInfo, MeasureModel::class.java)
            val bmpWidth = model.width
            val bmpHeight = model.height
            imageView.layoutParams = BitmapHelper.getImageLayoutParams(bmpWidth, bmpHeight, imageView)
            imageView.setImageResource(R.color.DarkGray55)
            // With neither frameUrl nor sourceId, the view keeps only the DarkGray55 placeholder.
            if (model.frameUrl.isNullOrEmpty()) {
                if (!message.sourceId.isNullOrEmpty()) {
                    PictureHelper.loadImageFromPath(
                        "https://file.example/file/reduceImage?id=${message.sourceId}",
                        imageView
                    )
                }
            } else {
                PictureHelper.loadImageFromPath(model.frameUrl, imageView)
            }
        }

    }

    /**
     * Same flow as loadMeasureInfo, except that a frameUrl is requested at the crop size and
     * loaded through loadFromPath.
     */
    private fun loadVideoMeasureInfo(message: ChatMessage, imageView: ImageView) {
        val measureInfo = message.measureInfo
        if (!measureInfo.isNullOrEmpty()) {
            val model = JSON.parseObject(measureInfo, MeasureModel::class.java)
            val bmpWidth = model.width
            val bmpHeight = model.height
            imageView.layoutParams = BitmapHelper.getImageLayoutParams(bmpWidth, bmpHeight, imageView)
            imageView.setImageResource(R.color.DarkGray55)
            if (model.frameUrl.isNullOrEmpty()) {
                if (!message.sourceId.isNullOrEmpty()) {
                    PictureHelper.loadImageFromPath(
                        "https://file.example/file/reduceImage?id=${message.sourceId}",
                        imageView
                    )
                }
            } else {
                // The crop size is appended as query parameters, so frameUrl must already contain
                // a query string for the "&" to join correctly.
                val cropImageSize = BitmapHelper.getCropImageSize(model)
                val better = "&height=${cropImageSize.height}&width=${cropImageSize.width}"
                PictureHelper.loadFromPath(model.frameUrl + better, imageView)
            }
        }

    }

    // Scales the video thumbnail into the 50dp/80dp..180dp bounds, keeping its aspect ratio.
    fun getVideoImageLayoutParams(imageWidth: Int, imageHeight: Int): MeasureModel {
        // The dp bounds are converted to px with the application context, because the incoming
        // width and height are in px.
        val context = AppContextWrapper.getApplicationContext()
        var width = imageWidth
        var height = imageHeight
        val widthMin = DisplayUtils.dp2px(context, 50f)
        val heightMin = DisplayUtils.dp2px(context, 80f)
        val widthMax = DisplayUtils.dp2px(context, 180f)

        // Worked at density 2: widthMin=100, heightMin=160, widthMax=360 px. A wide 800x400 is
        // 400dp>180, so height=400/(800/360)=180 and width=360. A wide 80x40 is below widthMin, so
        // height=40/(80/100)=50 and width=100.
        if (width > height) {
            if (DisplayUtils.px2dp(context, width.toFloat()) > 180) {
                height = (height / (width / widthMax.toFloat())).toInt()
                width = widthMax
            } else {
                if (width < widthMin) {
                    height = (height / (width.toFloat() / widthMin)).toInt()
                    width = widthMin
                }
            }
        } else if (width == height) {
            // Squares stay square: 60x60 becomes 100x100 at density 2, and anything above 180dp
            // becomes widthMax on both sides.
            if (DisplayUtils.px2dp(context, width.toFloat()) > 180) {
                width = widthMax
                height = width
            } else {
                if (width < widthMin) {
                    width = widthMin
                }
                height = width
            }

        } else {
            // For tall images the longer side is capped at widthMax too. At density 2, 300x600
            // becomes 180x360.
            if (DisplayUtils.px2dp(context, height.toFloat()) > 180) {
                width = (width / (height / widthMax.toFloat())).toInt()
                height = widthMax
            } else {
                if (height < heightMin) {
                    height = heightMin
                }
                // The width is scaled by the same factor as the height, using the original
                // imageHeight. At density 2, 60x120 has its height raised to 160 and its width
                // becomes 60/(120/160)=80. An unchanged height leaves the width as it was.
                width = (width / (imageHeight.toFloat() / height)).toInt()
            }
        }
        val measureModel = MeasureModel()
        measureModel.width = width
        measureModel.height = height
        return measureModel
    }

    /**
     * Source priority: an existing image_path file, then an existing local_path file, else a
     * DarkGray color with the size from measureInfo when present.
     */
    fun loadChatCryptoVideoImage(message: ChatMessage, imageView: ImageView) {
        when {
            !message.image_path.isNullOrEmpty() && File(message.image_path).exists() -> {
                val crypto = File(message.image_path)
                val measureInfo = message.measureInfo
                if (measureInfo.isNullOrEmpty()) {
                    val bitmap: Bitmap? = bitmapCache[message.image_path]
                    if (bitmap == null) {
                        // getBitmapSize returns a "<width>x<height>" string. toInt throws
                        // NumberFormatException if either part is not a number, and a missing "x"
                        // makes whs[1] throw.
                        val bitmapSize = PhotoBitmapUtils.getBitmapSize(message.image_path)
                        val whs = bitmapSize.split("x")
                        val widthImage = whs[0].toInt()
                        val heightImage = whs[1].toInt()
                        imageView.layoutParams =
                            BitmapHelper.getVideoImageLayoutParams(widthImage, heightImage, imageView)
                    } else {
                        val widthImage = bitmap.width
                        val heightImage = bitmap.height
                        imageView.layoutParams =
                            BitmapHelper.getVideoImageLayoutParams(widthImage, heightImage, imageView)
                    }
                    // Sized by BitmapHelper's video rules because measureInfo is absent. Otherwise
                    // loadChatVideo sizes the view with this object's px bounds.
                    PictureHelper.loadImageFromPath(crypto.absolutePath, imageView)
                } else {
                    loadChatVideo(measureInfo, imageView, crypto)
                }
            }
            !message.local_path.isNullOrEmpty() && File(message.local_path).exists() -> {
                val crypto = File(message.local_path)
                // If measureInfo is null here, loadChatVideo does nothing, and this call neither
                // sizes nor loads the view.
                loadChatVideo(message.measureInfo, imageView, crypto)
            }
            else -> {
                message.measureInfo?.let {
                    val model = JSON.parseObject(it, MeasureModel::class.java)
                    val bmpWidth = model.width
                    val bmpHeight = model.height
                    imageView.layoutParams =
                        BitmapHelper.getVideoImageLayoutParams(bmpWidth, bmpHeight, imageView)
                }
                PictureHelper.loadImageFromPath(R.color.DarkGray, imageView)
            }
        }
    }

    /**
     * The bubble variant: with measureInfo the ConstraintLayout parent is resized, while without
     * it the imageView itself is sized from the file.
     */
    fun loadChatImage(message: ChatMessage, imageView: ImageView, layout: ConstraintLayout) {
        when {
            !message.local_path.isNullOrEmpty() -> {
                if (File(message.local_path).exists()) {
                    val measureInfo = message.measureInfo
                    if (measureInfo.isNullOrEmpty()) {
                        val bitmap: Bitmap? = bitmapCache[message.local_path]
                        if (bitmap == null) {
                            val bitmapSize = PhotoBitmapUtils.getBitmapSize(message.local_path)
                            val imgSize = bitmapSize.split("x")
                            val widthImage = imgSize[0].toInt()
                            val heightImage = imgSize[1].toInt()
                            imageView.layoutParams =
                                BitmapHelper.getImageLayoutParams(widthImage, heightImage, imageView)
                        } else {
                            val widthImage = bitmap.width
                            val heightImage = bitmap.height
                            imageView.layoutParams =
                                BitmapHelper.getImageLayoutParams(widthImage, heightImage, imageView)
                        }
                        // The placeholder is set before the asynchronous load so that a recycled
                        // view does not show its previous image.
                        imageView.setImageResource(R.color.DarkGray55)
                    } else {
                        val model = JSON.parseObject(measureInfo, MeasureModel::class.java)
                        // A measureInfo that parses to null gives the default size from
                        // getImageLayoutParams(imageView).
                        if (model != null) {
                            layout.layoutParams = BitmapHelper.getImageLayoutParams(
                                model.width,
                                model.height,
                                layout
                            )
                        } else {
                            layout.layoutParams = BitmapHelper.getImageLayoutParams(imageView)
                        }
                        imageView.setImageResource(R.color.DarkGray55)
                    }
                    PictureHelper.loadImageFromPath(message.local_path, imageView)
                } else {
                    // The file is gone, so the view is sized and filled from measureInfo and the
                    // server instead.
                    loadMeasureInfo(message, imageView)
                }
            }
            else -> {
                loadMeasureInfo(message, imageView)
            }
        }
    }

    /**
     * Shows pb until the downloaded bitmap arrives. sourceId must be numeric because toLong throws
     * otherwise.
     */
    fun loadChatReceiver(message: ChatMessage, imageView: ImageView, pb: ProgressBar) {
        val cropImageSize =
            BitmapHelper.getCropImageSize(JSON.parseObject(message.measureInfo, MeasureModel::class.java))
        val imageGifFileType = MediaFileUtil.isImageGifFileType(message.fileName)
        pb.visibility = View.VISIBLE

        loadChatReceiverPlaceholder(message, imageView)
        imageView.setImageResource(R.color.DarkGray55)

        // GIF files are requested without the height/width query, so the plain image URL is used
        // for them.
        val targetUrl = if (imageGifFileType) {
            UpDownloadInterface.getImageUrl(message.sourceId.toLong())
        } else {
            UpDownloadInterface.getImageUrl(message.sourceId.toLong()) + "&height=${cropImageSize.height}&width=${cropImageSize.width}"
        }
        // Only the second callback hides the progress bar. If it is never called, pb stays
        // visible.
        PictureHelper.loadImageFromPath(targetUrl, imageView, {
        }) { bitmap ->
            pb.visibility = View.GONE
            imageView.setImageBitmap(bitmap)
        }
    }

    /**
     * Sizes the view first, then loads the downloaded local copy.
     */
    fun loadChatReceiverImage(message: ChatMessage, imageView: ImageView) {
        loadChatReceiverPlaceholder(message, imageView)
        PictureHelper.loadImageFromPath(message.local_path, imageView)
    }

    /**
     * Same as loadChatReceiverImage, but loads image_path instead of local_path.
     */
    fun loadChatReceiverOriginalImage(message: ChatMessage, imageView: ImageView) {
        loadChatReceiverPlaceholder(message, imageView)
        PictureHelper.loadImageFromPath(message.image_path, imageView)
    }

    /**
     * Only sets the size and never loads content. It uses measureInfo when present, else the
     * default from getImageLayoutParams(imageView).
     */
    fun loadChatReceiverPlaceholder(message: ChatMessage, imageView: ImageView) {
        val measureInfo = message.measureInfo
        if (!measureInfo.isNullOrEmpty()) {
            val model = JSON.parseObject(measureInfo, MeasureModel::class.java)
            imageView.layoutParams =
                BitmapHelper.getImageLayoutParams(model.width, model.height, imageView)
        } else {
            imageView.layoutParams = BitmapHelper.getImageLayoutParams(imageView)
        }
    }

    /**
     * Source priority: an existing image_path file, else loadVideoMeasureInfo from measureInfo or
     * the server.
     */
    fun loadChatVideoImage(message: ChatMessage, imageView: ImageView) {
        when {
            !message.image_path.isNullOrEmpty() -> {
                val file = File(message.image_path)
                if (file.exists()) {
                    val measureInfo = message.measureInfo
                    if (measureInfo.isNullOrEmpty()) {
                        val bitmap: Bitmap? = bitmapCache[message.image_path]
                        if (bitmap == null) {
                            val bitmapSize = PhotoBitmapUtils.getBitmapSize(message.image_path)
                            val whs = bitmapSize.split("x")
                            val widthImage = whs[0].toInt()
                            val heightImage = whs[1].toInt()
                            imageView.layoutParams =
                                BitmapHelper.getVideoImageLayoutParams(widthImage, heightImage, imageView)
                        } else {
                            val widthImage = bitmap.width
                            val heightImage = bitmap.height
                            imageView.layoutParams =
                                BitmapHelper.getVideoImageLayoutParams(widthImage, heightImage, imageView)
                        }
                        PictureHelper.loadImageFromPath(file.absolutePath, imageView)
                    } else {
                        loadChatVideo(measureInfo, imageView, file)
                    }
                } else {
                    loadVideoMeasureInfo(message, imageView)
                }
            }
            else -> {
                loadVideoMeasureInfo(message, imageView)
            }
        }
    }

    /**
     * Sizes the view, then loads path only when measureInfo exists. Without measureInfo the view
     * is sized but left empty.
     */
    fun loadImage(path: String, message: ChatMessage, imageView: ImageView) {
        loadChatReceiverPlaceholder(message, imageView)

        val measureInfo = message.measureInfo
        if (!measureInfo.isNullOrEmpty()) {
            val model = JSON.parseObject(measureInfo, MeasureModel::class.java)
            // The ratio is height over width, so 400x1200 gives 3 > 2.5 and takes the readBitmap
            // branch. A zero width gives Infinity when height is positive and NaN when both are
            // zero, and NaN fails the comparison.
            val ratio = model.height.toFloat() / model.width
            if (ratio > 2.5f) {
                // Very tall images are read at the 80dp/180dp target instead of going through
                // PictureHelper.
                val readBitmap = BitmapHelper.readBitmap(
                    path,
                    DisplayUtils.dp2px(imageView.context, 80f),
                    DisplayUtils.dp2px(imageView.context, 180f)
                )
                imageView.setImageBitmap(readBitmap)
            } else {
                PictureHelper.loadImageFromPath(path, imageView)
            }
        }
    }

    /**
     * Does nothing when measureInfo is null. Otherwise it sizes the view and picks a source from
     * isCryptoMessage and sourceId.
     */
    fun loadImageInfo(message: ChatMessage, imageView: ImageView) {
        message.measureInfo?.run {
            val model = JSON.parseObject(this, MeasureModel::class.java)
            val bmpWidth = model.width
            val bmpHeight = model.height
            imageView.layoutParams = BitmapHelper.getImageLayoutParams(bmpWidth, bmpHeight, imageView)
            when (message.isCryptoMessage) {
                1 -> {
                    // For isCryptoMessage == 1 the local file is loaded through Glide with
                    // DiskCacheStrategy.DATA, which caches the source data rather than transformed
                    // results.
                    Glide.with(imageView.context).load(message.local_path)
                        .apply(
                            RequestOptions()
                                .diskCacheStrategy(
                                    DiskCacheStrategy.DATA
                                )
                        )
                        .into(imageView)
                }
                else -> {
                    when {
                        // Without a sourceId there is no server URL to build, so local_path is
                        // tried.
                        message.sourceId.isNullOrEmpty() -> {
                            PictureHelper.loadImageFromPath(message.local_path, imageView)
                        }
                        bmpHeight.toFloat() / bmpWidth > 2.5f -> {
                            imageView.setImageBitmap(
                                BitmapHelper.readBitmap(
                                    UpDownloadInterface.getImageUrl(message.sourceId.toLong()),
                                    DisplayUtils.dp2px(imageView.context, 80f),
                                    DisplayUtils.dp2px(imageView.context, 180f)
                                )
                            )
                        }
                        else -> {
                            PictureHelper.loadImageFromPath(
                                UpDownloadInterface.getImageUrl(message.sourceId.toLong()),
                                imageView
                            )
                        }
                    }
                }
            }
        }
    }


    /**
     * Source priority: an existing local_path file, an existing chatPlace.locationImg file, then a
     * download. It returns early if sourceId is empty, or if locationImg is empty once no local
     * file was found.
     */
    fun loadLocationCrypto(
        activity: Activity,
        message: ChatMessage,
        chatPlace: ChatPlace,
        imageView: ImageView,
    ) {
        if (message.sourceId.isNullOrEmpty()) return
        if (!message.local_path.isNullOrEmpty()) {
            val file = File(message.local_path)
            if (file.exists()) {
                PictureHelper.loadImageFromPath(file.absolutePath, imageView, 0)
                return
            }
        }

        if (chatPlace.locationImg.isNullOrEmpty()) return
        val locationImgFile = File(chatPlace.locationImg)
        if (locationImgFile.exists()) {
            PictureHelper.loadImageFromPath(locationImgFile.absolutePath, imageView, 0)
            return
        }
        // The in-flight flag on the message stops a second bind of the same message from starting
        // another download. Both callbacks clear it, so a later bind after a failure can retry.
        if (message.isUpOrDownLoad) return
        message.isUpOrDownLoad = true
        imageView.setImageResource(R.color.color_DDD)
        UpDownloadHelper.downloadFile(message, object : UpDownloadInterface.OnDownloadCallback {
            override fun onSuccess(file: File?) {
                message.isUpOrDownLoad = false
                // On success the path is written to chatPlace, re-serialized into locationInfo,
                // copied to local_path and saved with replaceSave, so later binds find the file
                // locally.
                chatPlace.locationImg = file?.absolutePath
                message.locationInfo = Gson().toJson(chatPlace)
                message.local_path = file?.absolutePath
                message.replaceSave()
                // The image is not loaded when the activity is finishing. The message is still
                // saved.
                if (!activity.isFinishing) PictureHelper.loadImageFromPath(
                    file?.absolutePath,
                    imageView,
                    0
                )
            }

            // Failure only clears the flag, so the view keeps the color_DDD placeholder.
            override fun onFailure(error: String?) {
                message.isUpOrDownLoad = false
            }

            override fun onProgress(d: Progress?) {
            }

        })
    }

    /**
     * Group variant: it does not look at local_path, does not check the activity, and does not set
     * local_path after a download. An empty locationImg returns before any download starts.
     */
    fun loadLocationGroupCrypto(message: ChatMessage, chatPlace: ChatPlace, imageView: ImageView) {
        if (message.sourceId.isNullOrEmpty()) return
        if (chatPlace.locationImg.isNullOrEmpty()) return
        val locationImgFile = File(chatPlace.locationImg)
        if (locationImgFile.exists()) {
            PictureHelper.loadImageFromPath(locationImgFile.absolutePath, imageView, 0)
            return
        }
        if (message.isUpOrDownLoad) return
        message.isUpOrDownLoad = true
        imageView.setImageResource(R.color.color_DDD)
        UpDownloadHelper.downloadFile(message, object : UpDownloadInterface.OnDownloadCallback {
            override fun onSuccess(file: File?) {
                message.isUpOrDownLoad = false
                chatPlace.locationImg = file?.absolutePath
                // Here the image load starts before the message is saved, whereas
                // loadLocationCrypto saves first.
                PictureHelper.loadImageFromPath(file?.absolutePath, imageView, 0)
                message.locationInfo = Gson().toJson(chatPlace)
                message.replaceSave()
            }

            override fun onFailure(error: String?) {
                message.isUpOrDownLoad = false
            }

            override fun onProgress(d: Progress?) {
            }

        })
    }

    /**
     * Treats frameUrl as a local file path. If the file is missing, the view keeps the colorGray2
     * fill at the computed video size.
     */
    fun loadVideoCryptoMeasureInfo(message: ChatMessage, imageView: ImageView) {
        val measureInfo = message.measureInfo
        if (!measureInfo.isNullOrEmpty()) {
            val model = JSON.parseObject(measureInfo, MeasureModel::class.java)
            val videoImageLayoutParams =
                getVideoImageLayoutParams(model.width, model.height)
            imageView.layoutParams = imageView.layoutParams.apply {
                height = videoImageLayoutParams.height
                width = videoImageLayoutParams.width
            }
            imageView.setImageResource(R.color.colorGray2)
            if (!model.frameUrl.isNullOrEmpty()) {
                val file = File(model.frameUrl)
                if (file.exists()) {
                    Glide.with(imageView.context).load(file.absolutePath)
                        .apply(
                            RequestOptions()
                                .placeholder(R.color.colorGray2)
                                .centerCrop()
                        )
                        .into(imageView)
                }
            }
        }
    }

    /**
     * Loads without changing the view's size: the frameUrl if set, else the server reduced-image
     * URL for sourceId. Nothing is loaded when measureInfo is empty.
     */
    fun loadVideoFrameFullImage(message: ChatMessage, imageView: ImageView) {
        val measureInfo = message.measureInfo
        if (!measureInfo.isNullOrEmpty()) {
            val model = JSON.parseObject(measureInfo, MeasureModel::class.java)
            if (model.frameUrl.isNullOrEmpty()) {
                if (!message.sourceId.isNullOrEmpty()) {
                    imageView.loadUrl("https://file.example/file/reduceImage?id=${message.sourceId}", 0)
                }
            } else {
                imageView.loadUrl(model.frameUrl, 0)
            }
        }
    }

    /**
     * The overload for favorites: when frameUrl is set, a non-empty image_path is preferred over
     * it.
     */
    fun loadVideoFrameFullImage(message: FavoriteRecord, imageView: ImageView) {
        val measureInfo = message.measureInfo
        if (!measureInfo.isNullOrEmpty()) {
            val model = JSON.parseObject(measureInfo, MeasureModel::class.java)
            if (model.frameUrl.isNullOrEmpty()) {
                if (!message.sourceId.isNullOrEmpty()) {
                    imageView.loadUrl("https://file.example/file/reduceImage?id=${message.sourceId}", 0)
                }
            } else {
                imageView.loadUrl(
                    if (message.image_path.isNullOrEmpty()) model.frameUrl else message.image_path,
                    0
                )
            }
        }
    }

    /**
     * No-layout variant. A missing local file falls back to loadImageInfo, and an empty local_path
     * falls back to loadMeasureInfo.
     */
    fun loadChatImage(message: ChatMessage, imageView: ImageView) {
        when {
            !message.local_path.isNullOrEmpty() -> {
                if (File(message.local_path).exists()) {
                    val measureInfo = message.measureInfo

                    if (measureInfo.isNullOrEmpty()) {
                        val bitmap: Bitmap? = bitmapCache[message.local_path]
                        if (bitmap == null) {
                            val bitmapSize = PhotoBitmapUtils.getBitmapSize(message.local_path)
                            val imgSize = bitmapSize.split("x")
                            val widthImage = imgSize[0].toInt()
                            val heightImage = imgSize[1].toInt()
                            imageView.layoutParams =
                                BitmapHelper.getImageLayoutParams(
                                    widthImage,
                                    heightImage,
                                    imageView
                                )
                        } else {
                            val widthImage = bitmap.width
                            val heightImage = bitmap.height
                            imageView.layoutParams =
                                BitmapHelper.getImageLayoutParams(
                                    widthImage,
                                    heightImage,
                                    imageView
                                )
                        }
                        PictureHelper.loadImageFromPath(message.local_path, imageView)
                    } else {
                        val model = JSON.parseObject(measureInfo, MeasureModel::class.java)
                        if (null != model) {
                            imageView.layoutParams = BitmapHelper.getImageLayoutParams(
                                model.width,
                                model.height,
                                imageView
                            )
                            // The same 2.5 height-to-width cut-off as loadImage. For example,
                            // 300x900 gives 3 and is read through readBitmap.
                            if (model.height.toFloat() / model.width > 2.5f) {
                                val readBitmap = BitmapHelper.readBitmap(
                                    message.local_path,
                                    DisplayUtils.dp2px(imageView.context, 80f),
                                    DisplayUtils.dp2px(imageView.context, 180f)
                                )
                                imageView.setImageBitmap(readBitmap)
                            } else {
                                PictureHelper.loadImageFromPath(message.local_path, imageView)
                            }
                        } else {
                            // When measureInfo parses to null, the view gets the default size and
                            // the local file is still loaded.
                            imageView.layoutParams = BitmapHelper.getImageLayoutParams(imageView)
                            PictureHelper.loadImageFromPath(message.local_path, imageView)
                        }
                    }
                } else {
                    loadImageInfo(message, imageView)
                }
            }
            else -> {
                loadMeasureInfo(message, imageView)
            }
        }
    }
}
