/*
 * Shows a full-screen preview of a trend's images or video, with a drag-to-close gesture. It opens
 * in one of two modes, chosen by the intent's "isPostActivity" flag. In post mode it shows plain
 * upload URLs with no trend controls. In trend mode it also shows the author, the text, a like
 * button, a comment entry and a more-actions sheet for the trend at itemPosition. The "fileType"
 * extra then picks between a paging image viewer and a video player. EventBus events from the
 * action and reply fragments can close the screen or restore the comment draft.
 */
package com.evnovik.im.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat

import cn.jzvd.Jzvd

import com.dragclosehelper.library.DragCloseHelper
import com.smarx.notchlib.NotchScreenManager
import com.vanniktech.emoji.EmojiTextView
import com.evnovik.im.R
import com.evnovik.im.adapter.trends.PreviewTrendsAdapter
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.activity.CommonActivity
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.utils.TrendsUtils
import com.evnovik.im.common.widget.RoundImageView
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.model.trend.TrendLikeModel
import com.evnovik.im.core.model.trend.TrendsModel
import com.evnovik.im.core.model.trend.TrendsUploadModel
import com.evnovik.im.fragment.trends.TrendsMoreActionFragment
import com.evnovik.im.fragment.trends.TrendsReplyInputFragment
import com.evnovik.im.helper.TrendsInterface
import com.evnovik.im.views.MyJzvdStd
import com.evnovik.im.views.NoPreloadViewPager

import java.io.Serializable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PreviewTrendsImageActivity : CommonActivity() {
    /**
     * Filled only by getUserInfo, which reloads it from AppSharePre each time it is called.
     */
    private var userInfo: UserInfo? = null

    /**
     * Index into trendsList of the trend being previewed; it must be a valid index whenever trend
     * mode is used.
     */
    private var itemPosition: Int = 0
    /**
     * Index of the page on screen. It starts from the intent and is kept current by
     * PageChangeListener, so the more-actions sheet gets the page the user is viewing.
     */
    private var imagePosition: Int = 0

    private val trendsList: MutableList<TrendsModel> by lazy {
        mutableListOf()
    }
    private val photoList: MutableList<TrendsUploadModel> by lazy {
        mutableListOf()
    }

    var previewAdapter: PreviewTrendsAdapter? = null
    /**
     * Holds the trendsList entry at itemPosition. The like handler changes this object in place,
     * and the same object is sent out in the "updateLike" event.
     */
    var currentData: TrendsModel? = null

    /**
     * Set true by dragStart and false by dragCancel; it is never reset after a drag that closes
     * the screen.
     */
    var isDrag = false

    private var posY: Float = 0F
    internal var dragCloseHelper: DragCloseHelper? = null


    companion object {
        /**
         * The lists travel as Serializable extras and are added only when non-null. The receiving
         * mode must still find its list, or the cast in initView fails. imageView is the shared
         * element of the "share_photo" scene transition, so the target layout needs a view with
         * that transition name.
         */
        fun start(
            context: Activity,
            imageView: ImageView,
            trendsList: List<TrendsModel>?,
            itemPosition: Int,
            imagePosition: Int,
            isPostActivity: Boolean? = false,
            photoList: List<TrendsUploadModel>?,
            fileType: Int
        ) {
            val intent = Intent(context, PreviewTrendsImageActivity::class.java)
            intent.putExtra(
                "itemPosition",
                itemPosition
            ).putExtra("imagePosition", imagePosition)
                .putExtra("isPostActivity", isPostActivity).putExtra("fileType", fileType)
            if (trendsList != null) {
                intent.putExtra("trendsList", trendsList as Serializable)
            }
            if (photoList != null) {
                intent.putExtra("photoList", photoList as Serializable)
            }

            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                context,
                imageView,
                "share_photo"
            )
            context.startActivity(intent, options.toBundle())
        }
    }

    fun getUserInfo(): UserInfo? {
        userInfo = AppSharePre.getPersonalInfo()
        return userInfo
    }

    /**
     * The pager must be set up after imagePosition is read, because the page is selected without
     * animation and the indicator is built from it. For example, imagePosition 2 with five URLs
     * shows page three and "3/5".
     */
    private fun initViewPager(list: List<String>) {
        previewAdapter =
            PreviewTrendsAdapter(this@PreviewTrendsImageActivity, list, false)
        previewAdapter!!.setOnItemClickListener(object : PreviewTrendsAdapter.OnItemClickListener {
            override fun onItemChildClick() {
                Log.e("onItemChildClick", "onItemChildClick")
                // trendsList stays empty in post mode, so a tap there never shows or hides the top
                // and bottom bars.
                if (trendsList.size != 0) {
                    if (findViewById<ConstraintLayout>(R.id.cl_top).visibility == View.VISIBLE) {
                        findViewById<ConstraintLayout>(R.id.cl_top).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.cl_bottom).visibility = View.GONE
                    } else {
                        findViewById<ConstraintLayout>(R.id.cl_top).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.cl_bottom).visibility = View.VISIBLE
                    }
                }
            }

        })

        // Asks the no-preload pager to build no pages beyond the one on screen.
        findViewById<NoPreloadViewPager>(R.id.viewPager).offscreenPageLimit = 0

        findViewById<NoPreloadViewPager>(R.id.viewPager).adapter = previewAdapter

        findViewById<NoPreloadViewPager>(R.id.viewPager).setOnPageChangeListener(
            PageChangeListener(
                list
            )
        )

        findViewById<NoPreloadViewPager>(R.id.viewPager).setCurrentItem(imagePosition, false)

        findViewById<TextView>(R.id.tvIndicator).text =
            ((imagePosition + 1).toString() + "/" + list.size)
    }


    /**
     * Only page selection is handled. It updates both the shared imagePosition and the "n/total"
     * indicator, counted against the list the pager was built with.
     */
    private inner class PageChangeListener internal constructor(private val pageUrls: List<String>) :
        NoPreloadViewPager.OnPageChangeListener {

        override fun onPageSelected(position: Int) {
            imagePosition = position
            findViewById<TextView>(R.id.tvIndicator).text =
                ((position + 1).toString() + "/" + pageUrls.size)
        }

        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }
    }

    /**
     * Needs currentData with a non-null likeTag; otherwise the forced unwrap throws. A liked trend
     * uses the blue icon only when Theme.themePosition is 1, and the default liked icon in every
     * other theme.
     */
    internal fun updateLikeDrawable() {
        val changeDrawableAble = currentData?.likeTag
        val drawable = if (changeDrawableAble!!) {
            if (Theme.themePosition != 1) {
                getDrawable(R.drawable.ic_like_27dp)
            } else {
                getDrawable(R.drawable.ic_like_27dp_blue)
            }
        } else {
            getDrawable(R.drawable.ic_like_normal_27dp)
        }
        findViewById<ImageView>(R.id.iv_favor).setImageDrawable(drawable)
    }

    private fun updateNowTrendsInfo() {
        // Reads trendsList directly, so it throws if itemPosition is outside the list.
        currentData = trendsList[itemPosition]
        findViewById<RoundImageView>(R.id.iv_avater).loadAvatar(currentData!!.avatar ?: "")
        findViewById<TextView>(R.id.tv_name).text = currentData!!.userName
        findViewById<TextView>(R.id.tv_content).text = currentData!!.content
        updateLikeDrawable()
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun initView() {
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            onBackPressed()
        }

        val photoImagePath: MutableList<String> = mutableListOf()

        // Read before either mode branch, so initViewPager can open on this page.
        imagePosition = intent.getIntExtra("imagePosition", 0)

        if (intent.getBooleanExtra("isPostActivity", false)) {
            // Every upload model must have a non-null url, or the forced unwrap throws while the
            // path list is built.
            photoList.addAll(intent.getSerializableExtra("photoList") as List<TrendsUploadModel>)
            photoList.forEach {
                val url = it.url!!
                photoImagePath.add(url)
            }
            findViewById<ConstraintLayout>(R.id.cl_bottom).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_more).visibility = View.GONE
        } else {
            // In trend mode the intent must carry "trendsList"; a missing extra makes this cast
            // fail.
            trendsList.addAll(intent.getSerializableExtra("trendsList") as List<TrendsModel>)
            itemPosition = intent.getIntExtra("itemPosition", 0)

            updateNowTrendsInfo()

            // fileUrl is split into entries by TrendsUtils.getUrlList. Entries containing "http"
            // are skipped. The rest are trimmed and parsed as Long ids for
            // UpDownloadInterface.getImageUrl, so a non-numeric entry throws
            // NumberFormatException.
            for (photoUrl in TrendsUtils.getUrlList(currentData?.fileUrl)) {
                if (!photoUrl.contains("http")) {
                    photoImagePath.add(UpDownloadInterface.getImageUrl(photoUrl.trim().toLong()))
                }
            }

            //更多
            findViewById<ImageView>(R.id.iv_more).setOnClickListener {


                val fragment =
                    TrendsMoreActionFragment.start(this@PreviewTrendsImageActivity)

                // The sheet gets send, delete and cancel. A save action is put first only for
                // fileType 0 (pictures) or 1 (video); any other type gets no save action.
                val actionList = mutableListOf(
                    com.rendara.bluebean.R.id.tv_send_to_friend,
                    com.rendara.bluebean.R.id.tv_delete,
                    com.rendara.bluebean.R.id.tv_cancel,
                )
                if (currentData!!.fileType == 0) {
                    actionList.add(0, com.rendara.bluebean.R.id.tv_save_pictures)
                } else if (currentData!!.fileType == 1) {
                    actionList.add(0, com.rendara.bluebean.R.id.tv_save_video)
                }

                val bundle = Bundle()
                bundle.putInt("itemPosition", itemPosition)
                bundle.putSerializable("trendData", currentData!!)
                bundle.putInt("imagePosition", imagePosition)
                bundle.putSerializable("actionList", actionList as Serializable)
                fragment.arguments = bundle
                fragment.show(
                    supportFragmentManager,
                    TrendsMoreActionFragment::class.java.simpleName
                )
            }

            findViewById<ImageView>(R.id.iv_favor).setOnClickListener {
                // Like and unlike use the same request, with type 0. Which one the request means
                // is not shown here; this screen only flips its own flag after success.
                val trendsLike = TrendLikeModel()
                trendsLike.receiver = currentData?.sender
                trendsLike.sender = getUserInfo()?.id
                trendsLike.type = 0
                trendsLike.fid = currentData?.id
                TrendsInterface.trendLikeRequest(trendsLike, object : BaseRequestCallback<Any>() {
                    override fun onSuccess(t: Any) {
                        // The toggle uses the local flag, not the response. For example, likeTag
                        // true with likeNum 5 becomes false with 4, and the other state goes from
                        // false with 4 back to true with 5.
                        val likeTag = currentData?.likeTag
                        if (likeTag!!) {
                            currentData?.likeTag = false
                            currentData!!.likeNum--
                        } else {
                            currentData?.likeTag = true
                            currentData!!.likeNum++
                        }

                        val bundle = Bundle()

                        bundle.putSerializable("item", currentData!!)

                        // Other screens that show this trend can pick up the changed likeTag and
                        // likeNum from this event, which carries the whole updated model.
                        EventBus.getDefault()
                            .post(
                                MessageEvent(
                                    "PreviewTrendsImageActivity",
                                    "updateLike",
                                    true,
                                    bundle
                                )
                            )
                        updateLikeDrawable()
                    }
                })
            }

            //评论按钮
            findViewById<EmojiTextView>(R.id.tv_chat).setOnClickListener {
                run {

                    val bundle = Bundle()
                    // The current tv_chat text goes along as "hasInput" so the reply fragment can
                    // start from the saved draft.
                    bundle.putString("type", TrendsReplyInputFragment.REPLY_TREND)
                    bundle.putString("fid", currentData!!.fid)
                    bundle.putString("receiver", currentData!!.sender)
                    bundle.putString("hasInput", findViewById<EmojiTextView>(R.id.tv_chat).text.toString())
                    TrendsReplyInputFragment.start(
                        this@PreviewTrendsImageActivity,
                        bundle
                    )
                        .show(
                            supportFragmentManager,
                            TrendsReplyInputFragment::class.java.simpleName
                        )

                }
            }


        }



        // fileType defaults to IMG_TYPE when missing. A value matching neither IMG_TYPE nor
        // VIDEO_TYPE leaves both the pager and the player unconfigured.
        if (intent.getIntExtra("fileType", TrendsModel.IMG_TYPE) == TrendsModel.IMG_TYPE) {
            findViewById<NoPreloadViewPager>(R.id.viewPager).visibility = View.VISIBLE
            findViewById<MyJzvdStd>(R.id.videoPlayer).visibility = View.GONE

            initViewPager(photoImagePath)
        } else if (intent.getIntExtra("fileType", TrendsModel.IMG_TYPE) == TrendsModel.VIDEO_TYPE) {
            findViewById<NoPreloadViewPager>(R.id.viewPager).visibility = View.GONE
            findViewById<MyJzvdStd>(R.id.videoPlayer).visibility = View.VISIBLE

            // Needs at least one path. A first entry with "http" is played as it is.
            if (!photoImagePath[0].contains("http")) {
                // The proxy URL is worked out for every non-http path, but it is used only when
                // TrendsUtils.isVideoUrl rejects that path. A path it accepts is played as it is.
                val proxyUrl = MyApplication.getProxy(this).getProxyUrl(photoImagePath[0])
                if (TrendsUtils.isVideoUrl(photoImagePath[0])) {
                    findViewById<MyJzvdStd>(R.id.videoPlayer).setUp(photoImagePath[0], "")
                } else {
                    findViewById<MyJzvdStd>(R.id.videoPlayer).setUp(proxyUrl, "")
                }
                findViewById<MyJzvdStd>(R.id.videoPlayer).startVideo()
            } else {
                findViewById<MyJzvdStd>(R.id.videoPlayer).setUp(photoImagePath[0], "")
                findViewById<MyJzvdStd>(R.id.videoPlayer).startVideo()
            }
        }
    }

    override fun onBackPressed() {
        // If Jzvd.backPress() reports that it handled the press, the activity stays open. Both the
        // close button and a finished drag also go through this check.
        if (Jzvd.backPress()) {
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window setup happens before setContentView: notch display, translucent status and
        // navigation bars, full screen, and a black background behind the preview.
        NotchScreenManager.getInstance()
            .setDisplayInNotch(this)
        val window = window
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.decorView.setBackgroundColor(Color.BLACK)

        setContentView(R.layout.activity_trends_detail)

        // Registered before initView, so events can arrive while the screen is set up. onDestroy
        // removes the registration.
        EventBus.getDefault().register(this)

        // Clears any requested orientation, but only on API 26 (O); other versions keep what the
        // manifest sets.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        initView()


        // The drag views are attached inside post, which runs after the root layout has been laid
        // out. Until then the helper has no views, and dispatchTouchEvent passes touches straight
        // on.
        dragCloseHelper = DragCloseHelper(this)
        findViewById<ConstraintLayout>(R.id.rootView).post {
            dragCloseHelper?.setDragCloseViews(window.decorView, findViewById<ConstraintLayout>(R.id.contenter))
            dragCloseHelper?.setDragCloseListener(object : DragCloseHelper.DragCloseListener {
                override fun dragClose(close: Boolean) {
                    // Only a drag that ends in close leaves the screen. It uses the back path, so
                    // a full-screen video is handled first.
                    if (close) {
                        onBackPressed()
                    }
                }

                override fun intercept(): Boolean {
                    Log.e("intercept", "intercept")

                    // Returning false never blocks a drag from starting.
                    return false
                }

                override fun dragging(percent: Float) {
                }

                override fun dragStart() {

                    isDrag = true

                    // Tells the adapter that a drag has begun; the adapter's handling of that flag
                    // is not shown here.
                    previewAdapter?.isFirstDrag = true
                }

                override fun dragCancel() {

                    isDrag = false
                }
            })
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        if (target == "trendsMoreActionFragment" && behavior == "deleteTrend") {
            val isDelete = messageEvent.bundle.getBoolean("isDelete")
            if (isDelete) {
                finish()
            }
        }
        if (target == "trendsReplyInputFragment" && behavior == "tmpStorage") {
            val hasInput = messageEvent.bundle.getString("hasInput")
            findViewById<EmojiTextView>(R.id.tv_chat).text = hasInput
        }

    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        try {
            // The drag helper sees each touch first. When it uses the touch, the pager and the
            // player never receive it.
            if (dragCloseHelper != null && dragCloseHelper!!.handleEvent(event)) {
                return true
            }
            return super.dispatchTouchEvent(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onPause() {
        super.onPause()
        // Leaving the foreground releases all players, so a video does not keep playing in the
        // background; it is not restarted when the screen resumes.
        Jzvd.releaseAllVideos()
    }
}
