/*
 * Shows a chat message's picture or video still inside a bubble image view, sized from the
 * message's measure-info JSON, with an indeterminate spinner and a circular progress view laid
 * over it. Each loader first sizes the thumbnail, through getMeasureLayout or the same steps
 * inside loadReceiveVideo. It then picks a source by message type, encryption flag and send state:
 * a local path, a server URL built from the source id, or a video frame URL. Image loads go
 * through PictureHelper, whose beforeCall and succeedCall callbacks both hide the spinner; the
 * other loads use the loadUrl extension. Child views are looked up by id on every call, so no view
 * state is kept in fields.
 */
package com.rendara.aillo.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.alibaba.fastjson.JSON
import com.rendara.aillo.common.R
import com.rendara.aillo.common.ext.loadUrl
import com.rendara.aillo.common.net.UpDownloadInterface
import com.rendara.aillo.common.utils.MeasureHelper
import com.rendara.aillo.common.utils.PictureHelper
import com.rendara.aillo.common.widget.progress.CircleProgressView
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.model.MeasureModel
import com.rendara.aillo.core.model.MessageType
import com.rendara.aillo.core.utils.MediaFileUtil
import java.io.File

class ThumbnailView constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {


    init {
        // Attaching the inflated layout to this view is what lets every method below find
        // ivThumbnail, progressView and pb by id.
        LayoutInflater.from(context).inflate(R.layout.thumbnail_layout, this)
    }

    /**
     * Switches the circular transfer progress and the thumbnail shadow on or off together.
     */
    fun setProgressVisible(visible: Boolean) {
        findViewById<BubbleImageView>(R.id.ivThumbnail).showShadow(visible)
        val view = findViewById<CircleProgressView>(R.id.progressView)
        if (visible) {
            // Only a GONE view is switched on; a view that is INVISIBLE stays invisible.
            if (view.visibility == GONE) {
                view.visibility = VISIBLE
            }
        } else {
            // Resetting to 0 before hiding makes the next shown progress start empty instead of at
            // the last transfer's value.
            view.setValue(0f)
            view.visibility = GONE
        }
    }

    /**
     * Shows the spinner together with the shadow; cancelLoading hides the spinner but leaves the
     * shadow as it is.
     */
    fun showLoading() {
        findViewById<BubbleImageView>(R.id.ivThumbnail).showShadow(true)
        val bar = findViewById<ProgressBar>(R.id.pb)
        bar.visibility = VISIBLE
    }

    fun cancelLoading() {
        val bar = findViewById<ProgressBar>(R.id.pb)
        bar.visibility = GONE
    }

    fun setProgressValue(value: Float) {
        // Any positive value means real progress has arrived, so the spinner gives way to the
        // circular view; 0 or negative values leave the spinner showing.
        if (value > 0) {
            cancelLoading()
        }
        val view = findViewById<CircleProgressView>(R.id.progressView)
        view.setValue(value)
    }

    /**
     * Hands out the bubble view typed as a plain ImageView so callers can work with it directly.
     */
    fun getThumbnail(): ImageView {
        return findViewById<BubbleImageView>(R.id.ivThumbnail)
    }


    fun loadThumbnail(message: ChatMessage?) {
        if (message == null) return
        // Videos use the image path and every other type the local path; a null result becomes ""
        // so File below always gets a non-null argument.
        val localPath: String = when {
            message.getType() == MessageType.IMAGE.type -> message.getLocal_path()
            message.getType() == MessageType.VIDEO.type -> message.getImage_path()
            else -> message.getLocal_path()
        } ?: ""
        val measureInfo = message.getMeasureInfo()
        // Without measure info there is no size to lay out, so nothing is loaded and the view
        // keeps its previous image and size.
        if (measureInfo.isNullOrEmpty()) return
        val layoutParams = getMeasureLayout(message)
        val file = File(localPath)
        // Only unencrypted images go through PictureHelper with the spinner; encrypted images and
        // every other type are loaded straight from the local file via loadUrl.
        if (message.getType() == MessageType.IMAGE.type) {
            if (!message.isCrypto) {
                var url = ""
                val srcId = message.getSourceId()
                // The server URL stays empty when there is no source id; otherwise the id must
                // parse as a Long, or toLong throws NumberFormatException.
                if (!srcId.isNullOrEmpty()) {
                    url = UpDownloadInterface.getImageUrl(srcId.toLong())
                }
                val bar = findViewById<ProgressBar>(R.id.pb)
                // Either callback passed below hides this spinner again.
                bar.visibility = VISIBLE
                // GIFs use the drawable loader and are set with setImageDrawable; other images
                // arrive as a Bitmap.
                if (!MediaFileUtil.isImageGifFileType(message.fileName)) {
                    PictureHelper.loadImageFromPath(
                        file.absolutePath
                        , findViewById(R.id.ivThumbnail)
                        , layoutParams.width
                        , layoutParams.height
                        , beforeCall = {
                            val bar = findViewById<ProgressBar>(R.id.pb)
                            bar.visibility = GONE
                        }
                        , succeedCall = {
                            val bar = findViewById<ProgressBar>(R.id.pb)
                            bar.visibility = GONE
                            findViewById<BubbleImageView>(R.id.ivThumbnail).setImageBitmap(it)
                        }
                        , url
                    )
                } else {
                    PictureHelper.loadImageGifFromPath(
                        file.absolutePath
                        , findViewById(R.id.ivThumbnail)
                        , layoutParams.width
                        , layoutParams.height
                        , beforeCall = {
                            val bar = findViewById<ProgressBar>(R.id.pb)
                            bar.visibility = GONE
                        }
                        , succeedCall = {
                            val bar = findViewById<ProgressBar>(R.id.pb)
                            bar.visibility = GONE
                            findViewById<BubbleImageView>(R.id.ivThumbnail).setImageDrawable(it)
                        }
                        , url
                    )
                }
            } else {
                // Encrypted images skip the spinner and load from the local file path.
                findViewById<BubbleImageView>(R.id.ivThumbnail).loadUrl(
                    file.absolutePath,
                    layoutParams.width,
                    layoutParams.height
                )
            }
        } else {
            // Here the path is the video's image path, or the local path for any non-image,
            // non-video type.
            findViewById<BubbleImageView>(R.id.ivThumbnail).loadUrl(
                file.absolutePath,
                layoutParams.width,
                layoutParams.height
            )
        }
    }


    /**
     * Loads an incoming image: it shows the spinner over a DarkGray55 placeholder, then reads
     * encrypted images from a local path and plain ones from the server URL for the source id.
     */
    fun loadReceiveImage(message: ChatMessage?) {
        if (message == null) return
        val measureInfo = message.getMeasureInfo()
        if (measureInfo.isNullOrEmpty()) return
        val layoutParams = getMeasureLayout(message)
        // 判断是不是图片gif类型
        val isGif = MediaFileUtil.isImageGifFileType(message.fileName)
        val bar = findViewById<ProgressBar>(R.id.pb)
        bar.visibility = VISIBLE
        findViewById<BubbleImageView>(R.id.ivThumbnail).setImageResource(R.color.DarkGray55)
        if (message.isCrypto) {
            // Example: send state 1 with an image path uses that path; otherwise a non-empty local
            // path is used; with neither, the path is "".
            val imagePath =
                if (message.getSendState() == 1 && !message.getImage_path()
                        .isNullOrEmpty()
                ) message.getImage_path() else if (!message.getLocal_path()
                        .isNullOrEmpty()
                ) message.getLocal_path() else ""
            // For send states other than 1 and 2 nothing is loaded, so the placeholder and spinner
            // stay as set above.
            if (message.getSendState() == 1 || message.getSendState() == 2) {
                if (isGif) {
                    PictureHelper.loadImageGifFromPath(
                        imagePath
                        , findViewById(R.id.ivThumbnail)
                        , layoutParams.width
                        , layoutParams.height
                        , beforeCall = {
                            val bar = findViewById<ProgressBar>(R.id.pb)
                            bar.visibility = GONE
                        }
                        , succeedCall = {
                            val bar = findViewById<ProgressBar>(R.id.pb)
                            bar.visibility = GONE
                            findViewById<BubbleImageView>(R.id.ivThumbnail).setImageDrawable(it)
                        }
                    )
                } else {
                    PictureHelper.loadImageFromPath(
                        imagePath
                        , findViewById(R.id.ivThumbnail)
                        , layoutParams.width
                        , layoutParams.height
                        , beforeCall = {
                            val bar = findViewById<ProgressBar>(R.id.pb)
                            bar.visibility = GONE
                        }
                        , succeedCall = {
                            val bar = findViewById<ProgressBar>(R.id.pb)
                            bar.visibility = GONE
                            findViewById<BubbleImageView>(R.id.ivThumbnail).setImageBitmap(it)
                        }
                    )
                }
            }
        } else {
            val source = message.getSourceId()
            // Without a source id there is no URL to build, so the spinner is hidden and the
            // placeholder stays.
            if (source.isNullOrEmpty()) {
                bar.visibility = GONE
                return
            }
            val url = UpDownloadInterface.getImageUrl(source.toLong())
            // The same server URL is passed both as the load path and as PictureHelper's trailing
            // url argument.
            if (isGif) {
                PictureHelper.loadImageGifFromPath(
                    url
                    , findViewById(R.id.ivThumbnail)
                    , layoutParams.width
                    , layoutParams.height
                    , beforeCall = {
                        val bar = findViewById<ProgressBar>(R.id.pb)
                        bar.visibility = GONE
                    }
                    , succeedCall = {
                        val bar = findViewById<ProgressBar>(R.id.pb)
                        bar.visibility = GONE
                        findViewById<BubbleImageView>(R.id.ivThumbnail).setImageDrawable(it)
                    }
                    , url
                )
            } else {
                PictureHelper.loadImageFromPath(
                    url
                    , findViewById(R.id.ivThumbnail)
                    , layoutParams.width
                    , layoutParams.height
                    , beforeCall = {
                        val bar = findViewById<ProgressBar>(R.id.pb)
                        bar.visibility = GONE
                    }
                    , succeedCall = {
                        val bar = findViewById<ProgressBar>(R.id.pb)
                        bar.visibility = GONE
                        findViewById<BubbleImageView>(R.id.ivThumbnail).setImageBitmap(it)
                    }
                    , url
                )
            }

        }
    }

    /**
     * Parses the measure JSON, fills in a missing side, asks MeasureHelper for the display size,
     * applies it to the thumbnail's layout params and returns it as the loaders' target width and
     * height.
     */
    private fun getMeasureLayout(message: ChatMessage): MeasureModel {
        val model = JSON.parseObject(
            message.getMeasureInfo()
            , MeasureModel::class.java
        )
        val mWidth = model.width
        // A zero height falls back to the width, then a zero width falls back to that height:
        // 400x0 becomes 400x400, 0x300 becomes 300x300, and 0x0 stays 0x0.
        val mHeight = if (model.height == 0) mWidth else model.height
        val imageWidth = if (mWidth == 0) mHeight else mWidth
        val imageHeight = mHeight
        val layoutParams = MeasureHelper.getImageLayoutParams(imageWidth, imageHeight)
        val params = findViewById<BubbleImageView>(R.id.ivThumbnail).layoutParams
        params.width = layoutParams.width
        params.height = layoutParams.height
        // Assigning the params back through the setter makes the view request a new layout;
        // changing the fields alone would not.
        findViewById<BubbleImageView>(R.id.ivThumbnail).layoutParams = params
        return layoutParams
    }

    /**
     * Sizes and loads a video's preview frame; unlike getMeasureLayout it passes width and height
     * on as given, with no fallback for a zero side.
     */
    fun loadReceiveVideo(message: ChatMessage?) {
        if (message == null) return
        val measureInfo = message.getMeasureInfo()
        if (measureInfo.isNullOrEmpty()) return
        val model = JSON.parseObject(
            message.getMeasureInfo()
            , MeasureModel::class.java
        )
        val mWidth = model.width
        val mHeight = model.height
        val layoutParams = MeasureHelper.getImageLayoutParams(mWidth, mHeight)
        val params = findViewById<BubbleImageView>(R.id.ivThumbnail).layoutParams
        params.width = layoutParams.width
        params.height = layoutParams.height
        findViewById<BubbleImageView>(R.id.ivThumbnail).layoutParams = params
        // The placeholder colour goes in first and stays if the measure info carries no frame URL.
        findViewById<BubbleImageView>(R.id.ivThumbnail).setImageResource(R.color.DarkGray55)
        val image = model.frameUrl
        if (!image.isNullOrEmpty()) {
            var url = image
            if (!message.isCrypto) {
                // For unencrypted messages the laid-out size is appended to the frame URL, e.g. a
                // 200x300 layout adds "&height=300&width=200"; encrypted frame URLs are used
                // unchanged.
                url += "&height=" + layoutParams.height + "&width=" + layoutParams.width
            }
            findViewById<BubbleImageView>(R.id.ivThumbnail).loadUrl(
                url,
                layoutParams.width,
                layoutParams.height
            )
        }
    }
}
