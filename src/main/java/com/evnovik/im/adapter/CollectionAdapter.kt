/*
 * Shows saved collection messages in a list, with one layout for each kind of message. convert
 * picks a presenter by the item's view type. Each presenter first fills the sender name, time and
 * avatar through onCommonPresenter, then fills its own views. Image, video, audio and
 * nested-collection rows start a download job when their local file is missing or not on storage,
 * and they open or play a file only once it is found there. Audio rows share one lazily created
 * AudioUtil. Each row's audioState drives the play icon and wave view through updateState, and
 * onPausePlay stops the shared player.
 */
package com.evnovik.im.adapter

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.evnovik.im.R
import com.evnovik.im.activity.ChatCollectionActivity
import com.evnovik.im.activity.FileOpenActivity
import com.evnovik.im.activity.SingleImageActivity
import com.evnovik.im.activity.SystemNoticeDetailActivity
import com.evnovik.im.amap.AMapLocationActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.AttachmentManager
import com.evnovik.im.common.utils.DataUtils
import com.evnovik.im.common.utils.DateFormatHelper
import com.evnovik.im.common.utils.FileUtils
import com.evnovik.im.common.utils.LogUtils
import com.evnovik.im.common.utils.MeasureHelper
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.common.utils.ScreenUtils
import com.evnovik.im.common.widget.ImageLogoView
import com.evnovik.im.common.widget.RoundedCornerCenterCrop
import com.evnovik.im.core.database.ChatCollectionMessage
import com.evnovik.im.core.model.ArticleMessageModel
import com.evnovik.im.core.model.ChatPlace
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.utils.MediaFileUtil
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.jobs.DownloadCollectionFileJob
import com.evnovik.im.kxt.formatFileSize
import com.evnovik.im.kxt.toMessageDate
import com.evnovik.im.utils.AudioUtil
import com.evnovik.im.views.WaveView
import q.rorbin.badgeview.DisplayUtil
import java.io.File

/**
 * The view type of each item must be one of the eight constants registered in init, because
 * convert dispatches only on those values.
 */
class CollectionAdapter(list: List<ChatCollectionMessage>) : BaseMultiItemQuickAdapter<ChatCollectionMessage, BaseViewHolder>(list) {

    /**
     * Personal info is read from shared preferences on first access, not when the adapter is
     * built.
     */
    private val userInfo: UserInfo by lazy { AppSharePre.getPersonalInfo() }
    /**
     * A single player serves every audio row and onPausePlay. It is created on the first audio
     * bind and then reused.
     */
    private var audioUtil: AudioUtil? = null

    /**
     * Each view type is mapped to its layout here. A type added here also needs a branch in
     * convert, or its rows will bind nothing.
     */
    init {

        addItemType(CollectionAdapter.Companion.TEXT_VIEW_TYPE, R.layout.item_collection_text)
        addItemType(CollectionAdapter.Companion.IMAGE_VIEW_TYPE, R.layout.item_collection_image)
        addItemType(CollectionAdapter.Companion.VIDEO_VIEW_TYPE, R.layout.item_collection_video)
        addItemType(CollectionAdapter.Companion.LOCATION_VIEW_TYPE, R.layout.item_collection_location)
        addItemType(CollectionAdapter.Companion.FILE_VIEW_TYPE, R.layout.item_collection_file)
        addItemType(CollectionAdapter.Companion.AUDIO_VIEW_TYPE, R.layout.item_collection_audio)
        addItemType(CollectionAdapter.Companion.ARTICLE_VIEW_TYPE, R.layout.item_collection_article)
        addItemType(CollectionAdapter.Companion.COLLECTION_VIEW_TYPE, R.layout.item_collection_collection)
    }

    companion object {
        const val TEXT_VIEW_TYPE = 0
        const val IMAGE_VIEW_TYPE = 1
        const val VIDEO_VIEW_TYPE = 2
        const val LOCATION_VIEW_TYPE = 3
        const val FILE_VIEW_TYPE = 4
        const val AUDIO_VIEW_TYPE = 5
        const val ARTICLE_VIEW_TYPE = 6
        const val COLLECTION_VIEW_TYPE = 7
    }

    /**
     * Prefers local_path, then image_path, and otherwise returns an empty string. For example,
     * local_path "" with image_path "/a.jpg" gives "/a.jpg", and both null gives "".
     */
    private fun getFilePath(entity: ChatCollectionMessage): String {
        return if (entity.local_path == null || entity.local_path!!.isEmpty()) if (entity.image_path == null || entity.image_path!!.isEmpty()) "" else entity.image_path!! else entity.local_path!!
    }

    /**
     * Parses the measure JSON and fills a zero side from the other, so 0x300 becomes 300x300.
     * MeasureHelper then turns this into a display size, which is written into the view's
     * layoutParams. The same size is returned so that callers load the image at the size the view
     * now has. If both sides are 0, both stay 0.
     */
    private fun getMeasureLayout(thumbnailView: ImageView, measureInfo: String): MeasureModel {
        val measureModel = JSON.parseObject(measureInfo, MeasureModel::class.java)
        var imgMeasureWidth = measureModel.width
        var imgMeasureHeight = measureModel.height
        if (imgMeasureHeight == 0) {
            imgMeasureHeight = imgMeasureWidth
        }
        if (imgMeasureWidth == 0) {
            imgMeasureWidth = imgMeasureHeight
        }
        val imageLayoutParams = MeasureHelper.getImageLayoutParams(imgMeasureWidth, imgMeasureHeight)
        val prm = thumbnailView.layoutParams
        prm.width = imageLayoutParams.width
        prm.height = imageLayoutParams.height
        thumbnailView.layoutParams = prm
        return imageLayoutParams
    }

    /**
     * Image rows always load from the server URL built from sourceId, never from the local file.
     * GIF or static loading is chosen from the file name. Video rows are sized and given a frame
     * image only when measureInfo is non-empty.
     */
    private fun loadImageByMeasureInfo(thumbnailView: ImageView, message: ChatCollectionMessage) {
        val isGif = MediaFileUtil.isImageGifFileType(message.fileName)
        if (message.type.equals(MessageType.IMAGE.type)) {
            val imageMeasure = message.measureInfo
            val measureLayout = getMeasureLayout(thumbnailView, imageMeasure)
            val sourceId = message.sourceId
            // sourceId must be numeric text, because toLong throws on anything else.
            val imagePath = UpDownloadInterface.getImageUrl(sourceId.toLong())
            if (isGif) {
                PictureHelper.loadImageGifFromPath(imagePath, thumbnailView, measureLayout.width, measureLayout.height,
                    {
                    },
                    {
                        thumbnailView.setImageDrawable(it)
                    },
                    imagePath
                )
            } else {
                PictureHelper.loadImageFromPath(imagePath, thumbnailView, measureLayout.width, measureLayout.height,
                    {
                    },
                    {
                        thumbnailView.setImageBitmap(it) },
                    imagePath, false
                )
            }
        } else if (message.type.equals(MessageType.VIDEO.type)) {// 视频
            // The same zero-side fallback as getMeasureLayout is applied here. For example, width
            // 0 with height 240 becomes 240x240 before MeasureHelper sizes it.
            if (message.measureInfo != null && !message.measureInfo!!.isEmpty()) {

                val videoMeasure = JSON.parseObject(message.measureInfo, MeasureModel::class.java)

                var videoMeasureWidth = videoMeasure.width
                var videoMeasureHeight = videoMeasure.height
                if (videoMeasureHeight == 0) {
                    videoMeasureHeight = videoMeasureWidth
                }
                if (videoMeasureWidth == 0) {
                    videoMeasureWidth = videoMeasureHeight
                }
                val imageLayoutParams = MeasureHelper.getImageLayoutParams(videoMeasureWidth, videoMeasureHeight)
                val prm = thumbnailView.layoutParams
                prm.width = imageLayoutParams.width
                prm.height = imageLayoutParams.height
                thumbnailView.layoutParams = prm

                // The frame is requested only when frameUrl is non-empty, with colorGray2 as the
                // placeholder. Otherwise the view keeps whatever it showed before.
                if (videoMeasure.frameUrl.isNotEmpty()) {
                    PictureHelper.loadImageFromPath(videoMeasure.frameUrl, thumbnailView, imageLayoutParams.width
                        , imageLayoutParams.height, R.color.colorGray2, false)
                }

            }
        }
    }



    /**
     * Glide is started only while the host Activity is neither finishing nor destroyed, because
     * Glide refuses to load for a destroyed Activity. The context is cast to Activity, so a view
     * with any other context throws ClassCastException here.
     */
    private fun loadImageFromPath(s: String, thumbnailView: ImageView, @DrawableRes errorResId: Int = 0
                          , cornerRadius: Float, width: Int, height: Int) {
        if (thumbnailView.context != null && !(thumbnailView.context as Activity).isFinishing
            && !(thumbnailView.context as Activity).isDestroyed
        ) {
            Glide.with(thumbnailView.context)
                .load(s)
                .apply(RequestOptions()
                    .placeholder(errorResId)
                    .override(width, height)
                    .centerCrop()
                    .transform(RoundedCornerCenterCrop(cornerRadius.toInt())))
                .into(thumbnailView)
        }

    }

    private fun onTextPresenter(helper: BaseViewHolder, entity: ChatCollectionMessage) {
        onCommonPresenter(helper, entity)
        helper.setText(R.id.tvContent, entity.content)
    }

    /**
     * Starts the download at bind time when no usable file exists. The click handler re-reads the
     * path because the download may finish after bind. Only a file present on storage opens the
     * viewer; otherwise a "downloading" toast is shown.
     */
    private fun onImagePresenter(helper: BaseViewHolder, entity: ChatCollectionMessage) {
        onCommonPresenter(helper, entity)
        //setup thumbnailView
        val thumbnailView = helper.getView<ImageView>(R.id.thumbnailView)
        val path = getFilePath(entity)
        Log.e("collection_Image", "path:$path")
        Log.e("collection_Image", "file:" + File(path).exists())
        // Every bind of a row whose file is still missing starts a new DownloadCollectionFileJob.
        if(path.isEmpty() || !FileUtils.isFileInSd(path)){
            DownloadCollectionFileJob(mContext).downloadFile(entity)
        }
        loadImageByMeasureInfo(thumbnailView, entity)
        thumbnailView.setOnClickListener {

            val path = getFilePath(entity)
            if(path.isNotEmpty() && FileUtils.isFileInSd(path)){
                // Recomputing the measure layout also resets the thumbnail's layoutParams before
                // the viewer is launched.
                val mp = getMeasureLayout(thumbnailView, entity.measureInfo)
                // The cast requires the adapter to be hosted by ChatCollectionActivity; any other
                // context throws ClassCastException.
                SingleImageActivity.launch(mContext as ChatCollectionActivity, thumbnailView, null, path, mp, false)
            }else{
                toast("数据下载中...")
            }
        }
    }


    /**
     * Opens the shared viewer from the thumbnail. It differs from the image launch only by the
     * final flag, which is true here.
     */
    @SingleClick
    private fun startBigVideo(measureModel: MeasureModel, mp4Path: String, imageView: ImageView) {
        SingleImageActivity.launch(mContext as ChatCollectionActivity, imageView, null, mp4Path, measureModel, true)
    }


    private fun onVideoPresenter(helper: BaseViewHolder, entity: ChatCollectionMessage) {
        onCommonPresenter(helper, entity)
        var measureModel: MeasureModel
        // Gson returns null for null or empty JSON. Parsing "{}" then gives a model with default
        // fields, so the code below never sees null.
        measureModel = Gson().fromJson(entity.measureInfo, MeasureModel::class.java) ?: Gson().fromJson("{}", MeasureModel::class.java)
        Log.e("collection_Video", "measureInfo:"+entity.measureInfo)
        Log.e("collection_Video", "imagePath:"+entity.image_path)
        Log.e("collection_Video", "Mp4:"+entity.local_path)

        // Height over width. For example, 1920x1080 metadata gives 0.5625, and a missing width
        // gives a square.
        val ration = if (measureModel.width > 0) measureModel.height / measureModel.width.toFloat() else 1f
        // The thumbnail takes three fifths of the screen width. On a 1080-pixel screen that is 648
        // wide, and 364 high at ratio 0.5625.
        val width = ScreenUtils.getScreenWidth(mContext) * 3 / 5

        val item_chat_left_voice_ll_content = helper.getView<ConstraintLayout>(R.id.item_chat_left_voice_ll_content)
        val ivImage = helper.getView<ImageView>(R.id.ivImage)
        ivImage.layoutParams = ConstraintLayout.LayoutParams(width, (width * ration).toInt())

        PictureHelper.loadImagePic(measureModel.frameUrl, ivImage, DisplayUtil.dp2px(mContext, 3f), mContext,
            R.mipmap.ic_video_18dp
        )


        // A tap counts only while the play icon is visible, which means the file was found at the
        // last bind. local_path is still checked again, because the file could be gone by now.
        item_chat_left_voice_ll_content.setOnClickListener {

            val videoPlayerView = helper.getView<View>(R.id.videoPlayer)
            if (videoPlayerView.visibility == View.VISIBLE) {
                (mContext as ChatCollectionActivity).refreshImageItem()
                val path = entity.local_path

                if(path == null || path.isEmpty() || !FileUtils.isFileInSd(path)){
                    toast("数据下载中...")
                }else{
                    startBigVideo(measureModel, path, ivImage)
                }
            }
        }

        // No path, or a path not on storage, shows the progress view, hides the play icon and
        // starts a download. A file present on storage shows the play icon instead.
        if (entity.local_path == null || entity.local_path!!.isEmpty()) {
            val progressBar = helper.getView<View>(R.id.progress)
            progressBar.visibility = View.VISIBLE
            val videoPlayerView = helper.getView<View>(R.id.videoPlayer)
            videoPlayerView.visibility = View.GONE
            DownloadCollectionFileJob(mContext).downloadFile(entity)
        } else {
            val progressBar = helper.getView<View>(R.id.progress)
            progressBar.visibility = View.GONE
            val videoPlayerView = helper.getView<View>(R.id.videoPlayer)
            videoPlayerView.visibility = View.VISIBLE
            if (!FileUtils.isFileInSd(entity.local_path)) {
                val progressBarReal = helper.getView<View>(R.id.progress)
                progressBarReal.visibility = View.VISIBLE
                val videoPlayer = helper.getView<View>(R.id.videoPlayer)

                videoPlayer.visibility = View.GONE
                DownloadCollectionFileJob(mContext).downloadFile(entity)
            } else {
                val progressBarReal = helper.getView<View>(R.id.progress)
                progressBarReal.visibility = View.GONE
                val videoPlayer = helper.getView<View>(R.id.videoPlayer)
                videoPlayer.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fills the map thumbnail and place text only when locationInfo is present. Otherwise the row
     * shows only the common sender fields.
     */
    private fun onLocationPresenter(helper: BaseViewHolder, entity: ChatCollectionMessage) {
        onCommonPresenter(helper, entity)

        if (entity.locationInfo != null) {

            val chatPlace = JSON.parseObject(entity.locationInfo, ChatPlace::class.java)

            val screenWidth = ScreenUtils.getScreenWidth(mContext) * 3 / 5
            val item_chat_left_voice_ll_content = helper.getView<ConstraintLayout>(R.id.item_chat_left_voice_ll_content)
            val ivPhotoView = helper.getView<ImageView>(R.id.ivPhotoView)
            // The thumbnail is square, three fifths of the screen width on each side.
            val photoViewLp = ConstraintLayout.LayoutParams(screenWidth, (screenWidth * 1.0).toInt())
            ivPhotoView.layoutParams = photoViewLp
            loadLocationCrypto_Collection(entity, chatPlace, ivPhotoView)


            val tvPlace = helper.getView<TextView>(R.id.tvPlace)
            // Name and address are joined with no separator. A null part counts as empty.
            tvPlace.text = (chatPlace.name ?: "") + (chatPlace.address ?: "")

            item_chat_left_voice_ll_content.setOnClickListener {
                if (chatPlace != null) {
                    AMapLocationActivity.start(mContext as ChatCollectionActivity, chatPlace)
                }
            }
        }
    }

    /**
     * Prefers the server image for a non-empty sourceId and otherwise uses the place's own
     * locationImg.
     */
    fun loadLocationCrypto_Collection(message: ChatCollectionMessage, chatPlace: ChatPlace, imageView: ImageView) {

        val sourceId = message.sourceId
        if (null != sourceId && !sourceId.isEmpty()) {
            val imageUrl = UpDownloadInterface.getImageUrl(sourceId.toLong())
            PictureHelper.loadImageFromPath(imageUrl, imageView, 0)
        } else
            PictureHelper.loadImageFromPath( chatPlace.locationImg, imageView , 0)

    }

    /**
     * The wave view shows the data from measureInfo, or default data when it is empty. The shared
     * player gets listeners bound to this row when it starts playback, or when a playing row is bound.
     */
    private fun onAudioPresenter(helper: BaseViewHolder, entity: ChatCollectionMessage) {
        onCommonPresenter(helper, entity)
        helper.setText(R.id.item_chat_right_voice_tv_duration, DateFormatHelper.getDuration(entity!!.duration))
        helper.setText(R.id.tvDateTime, DataUtils.formatTimeBase(entity.timestamp))
        val ivPlay = helper.getView<ImageView>(R.id.ivPlay)
        val wv = helper.getView<WaveView>(R.id.waveView)
        val durationTv = helper.getView<TextView>(R.id.item_chat_right_voice_tv_duration)
        // The wave view reports the current play time, which DurationTextUpdater writes into the
        // duration text.
        wv.setOnCurrentTimeListener(DurationTextUpdater(durationTv))
        // Empty measureInfo falls back to the default wave. Otherwise ChatHelper converts the
        // stored data for the wave view.
        if (TextUtils.isEmpty(entity!!.measureInfo)) {
            wv.setNormalData()
        } else {
            wv.addData(ChatHelper.transform(entity!!.measureInfo))
        }

        if (audioUtil == null) {
            audioUtil = AudioUtil(mContext)
        }
        // Only states 1, 2 and 4 count as active. In both callbacks below, the row is set to state
        // 3 and its views are redrawn through updateState.
        if (audioUtil != null && (entity.audioState == 1 || entity.audioState == 2 || entity.audioState == 4)) {
            audioUtil!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener{
                override fun onCompletion(mediaPlayer: MediaPlayer?) {
                    if (entity != null) {
                        entity.setAudioState(3)
                        updateState(entity, wv, durationTv, helper)
                    }
                }
            })
        }

        if (audioUtil != null && (entity.audioState == 1 || entity.audioState == 2 || entity.audioState == 4)) {
            audioUtil!!.setOnStopListener { state ->
                if (entity != null) {
                    entity.setAudioState(3)
                    updateState(entity, wv, durationTv, helper)
                }
            }
        }

        // The old handler is cleared first, so a recycled holder cannot play the previous item.
        // Playback is only attached below when the file exists.
        ivPlay.setOnClickListener(null)
        // Only a null local_path counts as missing here. An empty path falls through to
        // isFileInSd.
        if (entity.local_path == null) {

            Log.e("collection_Audio" ,"语音开始下载")
            DownloadCollectionFileJob(mContext).downloadFile(entity)
        } else {
            if (!FileUtils.isFileInSd(entity!!.local_path)) {
                Log.e("collection_Audio" ,"语音开始下载")
                DownloadCollectionFileJob(mContext).downloadFile(entity)
            } else {
                Log.e("collection_Audio" ,"语音已经存在:"+entity!!.local_path)
                ivPlay.setOnClickListener {
                    // Taps move the state as 3 to 1 (start), 1 or 4 to 2 (pause), and 2 to 4
                    // (resume). For example, three taps from stopped give 1, then 2, then 4. Any
                    // other state, such as 0, has no branch, so the tap does nothing.
                    when (entity.audioState) {
                        1, 4 -> {
                            entity.setAudioState(2)
                            if (audioUtil != null) {
                                audioUtil!!.pausePlay()
                            }
                            updateState(entity, wv, durationTv, helper)
                        }
                        2 -> {
                            // For resume, the wave view restarts before the player.
                            entity.setAudioState(4)
                            updateState(entity, wv, durationTv, helper)
                            if (audioUtil != null) {
                                audioUtil!!.restart()
                            }
                        }
                        3 -> {
                            entity.setAudioState(1)
                            if (audioUtil != null) {
                                audioUtil!!.startPlay(entity.local_path)
                                // Starting playback attaches this row's completion and stop
                                // callbacks, so the end of this clip returns it to state 3.
                                audioUtil!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                                    override fun onCompletion(mediaPlayer: MediaPlayer?) {
                                        entity.setAudioState(3)
                                        updateState(entity, wv, durationTv, helper)
                                    }
                                })
                                audioUtil!!.setOnStopListener { state ->
                                    entity.setAudioState(3)
                                    updateState(entity, wv, durationTv, helper)
                                }
                            }
                            updateState(entity, wv, durationTv, helper)
                        }
                    }
                }
            }
        }
    }

    // Audio states: 1 playing, 2 paused, 3 stopped, 4 resumed
    private fun updateState(entity: ChatCollectionMessage, wv: WaveView, durationTv: TextView, helper: BaseViewHolder) {
        // Selects the play icon for states 1 and 4. State 1 starts the wave for duration seconds
        // converted to milliseconds, so 12 becomes 12000. State 3 resets the duration text and
        // stops the wave, 2 pauses it, and 4 restarts it. Any other state leaves the views
        // unchanged.
        val ivPlay = helper.getView<ImageView>(R.id.ivPlay)
        when (entity.audioState) {
            1 -> {
                ivPlay.isSelected = true
                durationTv.text = DateFormatHelper.getDuration(entity.duration)
                ivPlay.isSelected = true
                wv.start((entity.duration.toLong() * 1000))
            }
            3 -> {
                durationTv.text = DateFormatHelper.getDuration(entity.duration)
                ivPlay.isSelected = false
                wv.stop()
            }
            2 -> {
                ivPlay.isSelected = false
                wv.pause()
            }
            4 -> {
                ivPlay.isSelected = true
                wv.restart()
            }
        }
    }

    /**
     * A null fileSize is written back into the entity as "0" before formatting. The shown name
     * prefers measureInfo over fileName, and that name also picks the type icon. A click opens the
     * file screen by messageId, and no download is started here.
     */
    private fun onFilePresenter(helper: BaseViewHolder, entity: ChatCollectionMessage) {
        onCommonPresenter(helper, entity)

        if (entity.fileSize == null) {
            entity.fileSize = "0"
        }
        val fileName = if (entity.measureInfo != null && !entity.measureInfo!!.isEmpty()) entity.measureInfo else entity.fileName
        helper.setText(R.id.tvChatFileName, fileName)
            .setText(R.id.tvChatFileSize, entity.fileSize.formatFileSize())
            .setImageResource(R.id.ivChatFileType, AttachmentManager.getFileTypeResource(fileName))
        helper.getView<ConstraintLayout>(R.id.item_chat_left_voice_ll_content).setOnClickListener {
            FileOpenActivity.start(mContext, entity.messageId, true)
        }
    }

    private fun onArticlePresenter(helper: BaseViewHolder, entity: ChatCollectionMessage) {
        onCommonPresenter(helper, entity)
        val tvContent = helper.getView<TextView>(R.id.tvContent)
        val mConstraintJournalArticleLayout = helper.getView<ConstraintLayout>(R.id.constraintLayout)
        val measureInfo: String = entity.measureInfo
        // The click handler is attached only when measureInfo holds article JSON. Its title
        // becomes the row text.
        if (!TextUtils.isEmpty(measureInfo)) {
            val mArticle = Gson().fromJson(measureInfo, ArticleMessageModel::class.java)
            tvContent.text = mArticle.title
            mConstraintJournalArticleLayout.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    onArticleClick(mArticle)
                }
            })
        }
    }

    /**
     * Type 0 opens an http or www link in the browser; any other type opens the notice detail page.
     */
    private fun onArticleClick(mArticle: ArticleMessageModel) {
        val type = mArticle.type
        if (type == 0) {

            if (mArticle!!.url == null || mArticle!!.url!!.length == 0) {
                return
            }
            if (!mArticle!!.url!!.startsWith("http") && !mArticle!!.url!!.startsWith("www")) {
                return
            }
            val uri = Uri.parse(if (mArticle.url!!.startsWith("www")) "http://" + mArticle.url else mArticle.url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            mContext.startActivity(intent)

        } else {
            SystemNoticeDetailActivity.start(mContext, mArticle!!.url!!, mArticle!!.title!!)
        }
    }

    /**
     * measureInfo is shown as the title and content as the body. A missing or absent file starts a
     * download at bind. The click handler is attached only when the file is present.
     */
    private fun onCollectionPresenter(helper: BaseViewHolder, entity: ChatCollectionMessage) {
        onCommonPresenter(helper, entity)

        val title = helper.getView<TextView>(R.id.tvTitle)
        val content = helper.getView<TextView>(R.id.tvContent)
        val linearLayout = helper.getView<ConstraintLayout>(R.id.item_chat_left_voice_ll_content)
        title.text = entity.measureInfo
        content.text = entity.content

        linearLayout.setOnClickListener(null)
        if (entity.local_path == null || entity.local_path!!.isEmpty()) {
            DownloadCollectionFileJob(mContext).downloadFile(entity)
        } else {
            if (!FileUtils.isFileInSd(entity!!.local_path)) {
                DownloadCollectionFileJob(mContext).downloadFile(entity)
            } else {
                linearLayout.setOnClickListener {
                    // image_path serves as a status mark here. A usable file sets it to "done",
                    // saves the row and opens the nested collection. Otherwise an empty mark
                    // becomes "downing", the row is saved and a download starts. A second tap
                    // while it is "downing" does nothing.
                    if (entity!!.local_path != null && !entity!!.local_path!!.isEmpty() && FileUtils.isFileInSd(entity!!.local_path)) {
                        entity!!.setImage_path("done")
                        entity!!.replaceSave()
                        ChatCollectionActivity.start(mContext, entity!!.local_path, entity!!.roomid, entity!!.messageId, entity!!.measureInfo, ChatCollectionActivity.COLLECTION_TYPE)
                    }
                    else if(entity!!.image_path!!.isEmpty()){
                        entity!!.setImage_path("downing")
                        entity!!.replaceSave()
                        DownloadCollectionFileJob(mContext).downloadFile(entity)
                    }

                }
            }
        }
    }

    /**
     * The avatar prefers senderAvatar and falls back to the avatar field when senderAvatar is null
     * or empty.
     */
    private fun onCommonPresenter(helper: BaseViewHolder, entity: ChatCollectionMessage) {
        Log.e("collection_head" ,entity.senderName.toString())
        helper.setText(R.id.tvChatName, entity.senderName).setText(R.id.tvDateTime, entity.timestamp.toMessageDate());

        if (!(entity.senderAvatar.isNullOrEmpty())) {

            loadImageAvatar(entity.senderAvatar, helper.getView<ImageLogoView>(R.id.logoView).getImageAvatar())
        } else {
            loadImageAvatar(entity.avatar, helper.getView<ImageLogoView>(R.id.logoView).getImageAvatar())
        }
    }

    /**
     * A null URL is replaced by an empty string. The avatar drawable is used both as the
     * placeholder and on error. DiskCacheStrategy.DATA caches only the original source data, not
     * transformed copies.
     */
    fun loadImageAvatar(avatarUrl: String?, imageView: ImageView) {
        try {
            imageView.scaleType = ImageView.ScaleType.FIT_XY
        } catch (e: IllegalArgumentException) {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        }
        if (imageView.context == null) {
            LogUtils.i("loadImageAvatar", "Picture loading failed,context is null")
            return
        }
        Glide.with(imageView.context).load(avatarUrl ?: "")
            .skipMemoryCache(false)
            .dontAnimate()
            .apply(RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(R.drawable.ic_avatar)
                .error(R.drawable.ic_avatar))
            .into(imageView)
    }


    /**
     * Only the shared player is stopped. No item state is changed here, so a row changes only if
     * the stop listener set in onAudioPresenter is called.
     */
    fun onPausePlay() {
        if (audioUtil != null) {
            audioUtil!!.stopPlay()
        }
    }

    /**
     * Each registered view type goes to its presenter. A type with no branch leaves the holder
     * unbound.
     */
    override fun convert(helper: BaseViewHolder, item: ChatCollectionMessage) {

        when (helper.getItemViewType()) {
            CollectionAdapter.Companion.TEXT_VIEW_TYPE -> onTextPresenter(helper, item)
            CollectionAdapter.Companion.IMAGE_VIEW_TYPE -> onImagePresenter(helper, item)
            CollectionAdapter.Companion.VIDEO_VIEW_TYPE -> onVideoPresenter(helper, item)
            CollectionAdapter.Companion.LOCATION_VIEW_TYPE -> onLocationPresenter(helper, item)
            CollectionAdapter.Companion.FILE_VIEW_TYPE -> onFilePresenter(helper, item)
            CollectionAdapter.Companion.AUDIO_VIEW_TYPE -> onAudioPresenter(helper, item)
            CollectionAdapter.Companion.ARTICLE_VIEW_TYPE -> onArticlePresenter(helper, item)
            CollectionAdapter.Companion.COLLECTION_VIEW_TYPE -> onCollectionPresenter(helper, item)
        }
    }
}
