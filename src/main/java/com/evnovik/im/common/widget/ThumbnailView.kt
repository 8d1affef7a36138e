/*
 * Renders a chat message's image or video preview inside a bubble thumbnail and tracks its
 * download progress. Each load path resets the overlay icons, shows or hides the video duration,
 * and stops early when the message has no measure info. Otherwise it sizes the thumbnail from the
 * JSON measure info and hands that size to PictureHelper or the loadUrl extension. Image loads
 * show an indeterminate spinner that their callbacks hide. A separate circular progress view
 * tracks download percent, and any positive value also hides the spinner. The view holds no
 * fields: all state lives in child views looked up by id.
 */
package com.evnovik.im.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.evnovik.im.common.R
import com.evnovik.im.common.ext.loadUrl
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.DateFormatHelper
import com.evnovik.im.common.utils.MeasureHelper
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.common.widget.progress.CircleProgressView
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.utils.MediaFileUtil
import java.io.File

class ThumbnailView(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    init {
        // Inflating with this view as root attaches the layout's children to it, so every
        // findViewById below depends on this running first.
        LayoutInflater.from(context).inflate(R.layout.thumbnail_layout, this)
    }

    //加载指定大小，而与图片实际大小关系不大
    private fun getMeasureLayout(message: ChatMessage): MeasureModel {
        // Callers check that measureInfo is not empty before calling this, so parsing always has
        // input.
        val measureModel = JSON.parseObject<MeasureModel>(
            message.measureInfo,
            MeasureModel::class.java
        )
        val width = measureModel.width
        var height = measureModel.height
        // A zero dimension copies the other, so 300x0 becomes 300x300 and 0x200 becomes 200x200;
        // 0x0 stays 0x0.
        if (height == 0) {
            height = width
        }
        val measuredWidth = if (width == 0) height else width
        val measureHeight = height
        // The same computed size is applied to ivThumbnail and returned, so the decoders below
        // load at the size the view is laid out at.
        val imageLayoutParams = MeasureHelper.getImageLayoutParams(measuredWidth, measureHeight)
        val ivThumbnail =  findViewById<BubbleImageView>(R.id.ivThumbnail)
        val layoutParams = ivThumbnail.layoutParams
        layoutParams.width = imageLayoutParams.width
        layoutParams.height = imageLayoutParams.height
        ivThumbnail.layoutParams = layoutParams
        return imageLayoutParams
    }

    /**
     * Every load starts with both overlay icons hidden, so a previous message's icons do not stay
     * on this view; later branches turn them back on when needed.
     */
    private fun initGoneView() {
        findViewById<ImageView>(R.id.ivDisappearing).visibility = View.GONE

        findViewById<ImageView>(R.id.ivVideoCover).visibility = View.GONE
    }

    private fun showVideoTime(message: ChatMessage) {
        if (message.type == MessageType.VIDEO.type) {
            findViewById<TextView>(R.id.tvVideoTime).visibility = View.VISIBLE
            val duration = message.duration
            // The duration is scaled from seconds to milliseconds and formatted with the mm:ss
            // pattern; a null duration is treated as 1 second.
            val time = DateFormatHelper.formatDate((duration?.toLong() ?: 1L) * 1000, "mm:ss")
            findViewById<TextView>(R.id.tvVideoTime).text = time
        } else {
            findViewById<TextView>(R.id.tvVideoTime).visibility = View.GONE
        }
    }

    /**
     * Hides only the indeterminate spinner; setProgressValue calls this once a positive progress
     * arrives.
     */
    fun cancelLoading() {
        findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
    }

    fun getProgressView(): CircleProgressView {
        return findViewById<CircleProgressView>(R.id.progressView)
    }

    fun getThumbnail(): ImageView {
        return  findViewById<BubbleImageView>(R.id.ivThumbnail)
    }

    //显示收到的图片
    fun loadReceiveImage(message: ChatMessage?) {
        if (message == null) return
        // The duration is updated before the measure check, so a message without measure info
        // still gets its duration label.
        initGoneView()
        showVideoTime(message)
        val measureInfo = message.measureInfo
        if (measureInfo.isNullOrEmpty()) {
            return
        }
        val measureLayout = getMeasureLayout(message)
        val isGif = MediaFileUtil.isImageGifFileType(message.fileName)
        // The spinner and dark gray placeholder stay until one of the loader callbacks hides the
        // spinner.
        findViewById<ProgressBar>(R.id.pb).visibility = View.VISIBLE
        findViewById<BubbleImageView>(R.id.ivThumbnail).setImageResource(R.color.DarkGray55)
        if (message.isCrypto) {
            // A sent message (sendState 1) with an image_path uses it; otherwise local_path is
            // used, and an empty string when neither is set.
            var path = if (message.sendState == 1 && !message.image_path.isNullOrEmpty()) {
                message.image_path
            } else if (!message.local_path.isNullOrEmpty()) {
                message.local_path
            } else ""
            // Only sendState 1 or 2 starts a load; any other state leaves the spinner and
            // placeholder showing.
            if (message.sendState == 1 || message.sendState == 2) {
                // Only a GIF with fd equal to 0 is loaded as an animation; any other file,
                // including a GIF with nonzero fd, goes through the bitmap loader.
                if (isGif && message.fd == 0) {
                     // Both callbacks hide the spinner; the second also puts the loaded drawable
                     // into the thumbnail.
                     PictureHelper.loadImageGifFromPath(path,
                         findViewById<BubbleImageView>(R.id.ivThumbnail), measureLayout.width, measureLayout.height, {
                             findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
                         }, { resource ->
                             findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
                             findViewById<BubbleImageView>(R.id.ivThumbnail).setImageDrawable(resource)
                         }
                     )
                } else {
                    // A nonzero fd shows the disappearing icon over the image.
                    findViewById<ImageView>(R.id.ivDisappearing).visibility =
                        if (message.fd == 0) View.GONE else View.VISIBLE
                    PictureHelper.loadImageFromPath(path,
                        findViewById<BubbleImageView>(R.id.ivThumbnail), measureLayout.width, measureLayout.height, {
                            findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
                        }, { resource ->
                            findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
                            findViewById<BubbleImageView>(R.id.ivThumbnail).setImageBitmap(resource)
                        }, fd = message.fd > 0
                    )
                }
            }
        } else {
            val source_id = message.sourceId
            // A missing or empty sourceId loads nothing. A non-numeric sourceId throws
            // NumberFormatException here.
            if (source_id.isNullOrEmpty()) {
                findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
                return
            }
            // Unencrypted images are loaded from the URL built from the numeric sourceId, and the
            // same URL is passed as errUrl.
            val path = UpDownloadInterface.getImageUrl(source_id.toLong())
            if (isGif) {
                PictureHelper.loadImageGifFromPath(path,
                    findViewById<BubbleImageView>(R.id.ivThumbnail), measureLayout.width, measureLayout.height, {
                        findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
                    }, { resource ->
                        findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
                        findViewById<BubbleImageView>(R.id.ivThumbnail).setImageDrawable(resource)
                    },
                    errUrl = path
                )
            } else {
                PictureHelper.loadImageFromPath(path,
                    findViewById<BubbleImageView>(R.id.ivThumbnail), measureLayout.width, measureLayout.height, {
                        findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
                    }, { resource ->
                        findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
                        findViewById<BubbleImageView>(R.id.ivThumbnail).setImageBitmap(resource)
                    },
                    errUrl = path
                )
            }
        }
    }

    //显示收到的视频
    fun loadReceiveVideo(message: ChatMessage?) {
        if (message == null) return
        initGoneView()
        val measureInfo = message.measureInfo
        if (measureInfo.isNullOrEmpty()) {
            return
        }
        // Unlike getMeasureLayout, zero dimensions are passed through unchanged here rather than
        // copying the other side.
        val measureModel = JSON.parseObject(measureInfo, MeasureModel::class.java)
        val width = measureModel.width
        val height = measureModel.height
        val imageLayoutParams = MeasureHelper.getImageLayoutParams(width, height)

        val ivThumbnail = findViewById<BubbleImageView>(R.id.ivThumbnail)
        val layoutParams = ivThumbnail.layoutParams
        layoutParams.width = imageLayoutParams.width
        layoutParams.height = imageLayoutParams.height
        ivThumbnail.layoutParams = layoutParams
        // The placeholder is set before the frameUrl check, so a video with no frame still shows a
        // gray box with its duration.
        ivThumbnail.setImageResource(R.color.DarkGray55)

        val frameUrl = measureModel.frameUrl
        showVideoTime(message)
        if (frameUrl.isNullOrEmpty()) {
            return
        }
        var imgUrl = ""
        if (message.isCrypto) {
            // Encrypted videos prefer the image_path set on the message and fall back to frameUrl.
            imgUrl = if (message.image_path.isNullOrEmpty()) measureModel.frameUrl
            else {
                message.image_path
            }
        } else {
            // For a 240x320 layout this appends "&height=320&width=240" to frameUrl.
            val cropUrl = "&height=" + imageLayoutParams.height + "&width=" + imageLayoutParams.width
            imgUrl = measureModel.frameUrl + cropUrl
        }
        // A positive fd swaps the play cover for the disappearing icon.
        findViewById<ImageView>(R.id.ivVideoCover).visibility = if (message.fd > 0) View.GONE else View.VISIBLE
        findViewById<ImageView>(R.id.ivDisappearing).visibility = if (message.fd > 0) View.VISIBLE else View.GONE
        findViewById<BubbleImageView>(R.id.ivThumbnail).loadUrl(
            imgUrl, imageLayoutParams.width, imageLayoutParams.height,
            fd = message.fd > 0
        )
    }

    fun loadThumbnail(message: ChatMessage?) {
        // Icons are reset before the null check here, so even a null message clears them.
        initGoneView()
        if (message == null) return
        // Images read their thumbnail from local_path, videos from image_path, other types from
        // local_path; a null path becomes "".
        var thumbPath = if (message.type == MessageType.IMAGE.type) {
            message.local_path ?: ""
        } else if (message.type == MessageType.VIDEO.type) {
            message.image_path ?: ""
        } else message.local_path ?: ""
        showVideoTime(message)
        val measureInfo = message.measureInfo
        if (measureInfo.isNullOrEmpty()) {
            return
        }
        val measureLayout = getMeasureLayout(message)
        // With an empty thumbPath, absolutePath resolves to the working directory rather than "",
        // which is why the GIF branch tests thumbPath itself.
        val originFile = File(thumbPath)
        var fileUrl = ""
        if (message.type == MessageType.IMAGE.type) {
            if (!message.isCrypto) {
                val source_id = message.sourceId
                if (!source_id.isNullOrEmpty()) {
                    // fileUrl stays empty when there is no sourceId; it serves only as the errUrl
                    // fallback.
                    fileUrl = UpDownloadInterface.getImageUrl(source_id.toLong())
                }
                findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
                if (!MediaFileUtil.isImageGifFileType(message.fileName)) {
                    findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
                    // The local file is loaded first with fileUrl as errUrl; the first callback is
                    // empty because the spinner is already hidden.
                    PictureHelper.loadImageFromPath(originFile.absolutePath,
                        findViewById<BubbleImageView>(R.id.ivThumbnail), measureLayout.width, measureLayout.height, {
                        }, { resource ->
                            findViewById<BubbleImageView>(R.id.ivThumbnail).setImageBitmap(resource)
                        },
                        errUrl = fileUrl
                    )
                } else {
                    // A GIF loads from the local file when a path is known, otherwise from the
                    // server URL.
                    val thumbUrl = if (thumbPath.isNotEmpty()) {
                        originFile.absolutePath
                    } else {
                        fileUrl
                    }
                    findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
                    PictureHelper.loadImageGifFromPath(thumbUrl,
                        findViewById<BubbleImageView>(R.id.ivThumbnail), measureLayout.width, measureLayout.height, {
                        }, { resource ->
                            findViewById<BubbleImageView>(R.id.ivThumbnail).setImageDrawable(resource)
                        },
                        errUrl = fileUrl
                    )
                }
            } else {
                // Encrypted images have no server fallback, so errUrl is empty and only the local
                // file is used.
                if (!MediaFileUtil.isImageGifFileType(message.fileName)) {
                    findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
                    PictureHelper.loadImageFromPath(originFile.absolutePath,
                        findViewById<BubbleImageView>(R.id.ivThumbnail), measureLayout.width, measureLayout.height, {
                        }, { resource ->
                            findViewById<BubbleImageView>(R.id.ivThumbnail).setImageBitmap(resource)
                        },
                        errUrl = ""
                    )
                } else {
                    // Encrypted GIFs skip PictureHelper and go through the loadUrl extension at
                    // the measured size.
                    findViewById<BubbleImageView>(R.id.ivThumbnail).loadUrl(originFile.absolutePath, measureLayout.width, measureLayout.height)
                }
            }
        } else {
            // A video whose local thumbnail file is missing falls back to loadReceiveVideo, which
            // resets the icons again and sizes the view from the raw measure info.
            if (!originFile.exists() && message.type == MessageType.VIDEO.type) {
                loadReceiveVideo(message)
            } else {
                findViewById<BubbleImageView>(R.id.ivThumbnail).loadUrl(originFile.absolutePath, measureLayout.width, measureLayout.height)
            }
        }
    }

    /** A download's progress (0-100); the indicator hides at 100. */
    fun setDownloadProgress(progress: Int) {
        // At 40 the view is shown, set to 40 and the spinner hidden; at 100 the view is reset to 0
        // and hidden, then still set to 100 while hidden.
        setProgressVisible(progress != 100)
        setProgressValue(progress.toFloat())
    }

    fun setProgressValue(progress: Float) {
        // Only positive values hide the spinner, so a reported 0 leaves it showing.
        if (progress > 0) {
            cancelLoading()
        }
        findViewById<CircleProgressView>(R.id.progressView).setValue(progress.toFloat())
    }

    fun setProgressVisible(isVisible: Boolean) {
        val progressView = findViewById<CircleProgressView>(R.id.progressView)
        if (isVisible) {
            // Only a GONE view is made visible; an INVISIBLE one is left as it is.
            if (progressView.visibility == View.GONE) {
                progressView.visibility = View.VISIBLE
            }
        } else {
            // Resetting before hiding makes the next shown progress start from an empty circle.
            progressView.setValue(0f)
            progressView.visibility = View.GONE
        }
    }

    /**
     * Shows the spinner again until cancelLoading runs or a positive progress arrives.
     */
    fun showLoading() {
        findViewById<ProgressBar>(R.id.pb).visibility = View.VISIBLE
    }
}
