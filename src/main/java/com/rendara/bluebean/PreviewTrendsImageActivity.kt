/*
 * Shows a trend's media full screen, opened by start() with a shared-element transition from a
 * tapped image. The intent picks one of two modes. In post mode it shows the URLs of the passed
 * upload models and hides the bottom bar and the more button. Otherwise it shows the trend at
 * itemPosition with its author, text and like state, and wires the like, reply and more-actions
 * controls. Images page through a pager with an "n/total" indicator, while a video plays in a Jzvd
 * player; DragCloseHelper sees every touch first, and EventBus carries delete and draft-reply
 * events back from the dialogs.
 */
package com.rendara.bluebean

import adapter.trends.PreviewTrendsAdapter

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

import androidx.core.app.ActivityOptionsCompat

import application.MyApplication

import cn.jzvd.Jzvd

import com.dragclosehelper.library.DragCloseHelper
import com.smarx.notchlib.NotchScreenManager
import com.rendara.aillo.common.activity.CommonActivity
import com.rendara.aillo.common.ext.loadAvatar
import com.rendara.aillo.common.net.UpDownloadInterface
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.Theme
import com.rendara.aillo.common.utils.TrendsUtils
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.model.UserInfo
import com.rendara.aillo.core.model.trend.TrendLikeModel
import com.rendara.aillo.core.model.trend.TrendsModel
import com.rendara.aillo.core.model.trend.TrendsUploadModel

import fragment.trends.TrendsMoreActionFragment
import fragment.trends.TrendsReplyInputFragment

import helper.TrendsInterface

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_trends_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import views.NoPreloadViewPager

class PreviewTrendsImageActivity : CommonActivity() {

    /**
     * Created in onCreate but given its views and listener only inside rootView.post, so touches
     * arriving before that still reach an unconfigured helper.
     */
    var dragCloseHelper: DragCloseHelper? = null
    /**
     * Index into trendsList of the trend on screen; it is read from the intent only outside post
     * mode.
     */
    private var itemPosition: Int = 0
    /**
     * Current page, seeded from the intent and kept in step by OnPagerListener; it is passed to
     * the more-actions dialog.
     */
    private var imagePosition: Int = 0
    var previewAdapter: PreviewTrendsAdapter? = null
    /**
     * Set by updateNowTrendsInfo. It stays null in post mode, where the controls that dereference
     * it are never wired.
     */
    var currentData: TrendsModel? = null
    private val trendsList: MutableList<TrendsModel> by lazy { mutableListOf<TrendsModel>() }
    private val photoList: MutableList<TrendsUploadModel> by lazy { mutableListOf<TrendsUploadModel>() }
    private var userInfo: UserInfo? = null
    /**
     * Rereads the stored profile on every call and caches it in userInfo, so a changed profile is
     * picked up the next time it is used.
     */
    fun getUserInfo(): UserInfo? {
        userInfo = AppSharePre.getPersonalInfo()
        return userInfo
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotchScreenManager.getInstance().setDisplayInNotch(this)
        // These flags let the layout run under the status and navigation bars and hide the status
        // bar; the black decor background fills what the media does not cover.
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
        // Registration has to be matched by the unregister in onDestroy, or the bus keeps a
        // reference to the finished activity.
        EventBus.getDefault().register(this)
        // The requested orientation is reset to unspecified only on API level 26; on other levels
        // it is left as already requested.
        if (Build.VERSION.SDK_INT == 26) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        initView()
        dragCloseHelper = DragCloseHelper(this)
        // The post delays setup until the root view has been attached and laid out, so the decor
        // view and contenter have their sizes when they are handed to the helper.
        rootView.post {
            dragCloseHelper?.setDragCloseViews(window.decorView, contenter)
            dragCloseHelper?.setDragCloseListener(object : DragCloseHelper.DragCloseListener {
                override fun dragClose(isShareElementMode: Boolean) {
                    // A drag close in shared-element mode goes through onBackPressed, so the video
                    // player still gets its chance to consume the back press; in the other mode
                    // nothing happens here.
                    if (isShareElementMode) {
                        onBackPressed()
                    }
                }

                override fun dragCancel() {
                    isDrag = false
                }

                override fun dragging(percent: Float) {
                }

                override fun intercept(): Boolean {
                    Log.e("intercept", "intercept")
                    return false
                }

                // isDrag stays true from here until dragCancel. The adapter is told that a drag
                // has begun.
                override fun dragStart() {
                    isDrag = true
                    previewAdapter?.setFirstDrag(true)

                }
            })
        }

    }

    /**
     * Not reset on dragClose, only on dragCancel.
     */
    var isDrag: Boolean = false
    private var posY: Float = 0.0f


    override fun initView() {
        iv_close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        val list: MutableList<String> = mutableListOf()
        // Missing extras fall back to the first page.
        imagePosition = intent.getIntExtra("imagePosition", 0)
        if (intent.getBooleanExtra("isPostActivity", false)) {
            photoList.addAll(intent.getSerializableExtra("photoList") as List<TrendsUploadModel>)
            for (item in photoList) {
                // Every upload needs a url; a null one throws here.
                list.add(item.url!!)
            }
            cl_bottom.visibility = View.GONE
            iv_more.visibility = View.GONE
        } else {
            // updateNowTrendsInfo has to run before the URL list is built, because it is the call
            // that sets currentData.
            trendsList.addAll(intent.getSerializableExtra("trendsList") as List<TrendsModel>)
            itemPosition = intent.getIntExtra("itemPosition", 0)
            updateNowTrendsInfo()
            list.addAll(TrendsUtils.getUrlList(currentData?.fileUrl))
            iv_more.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val trendsMoreActionFragment = TrendsMoreActionFragment.start(this@PreviewTrendsImageActivity)
                    // resource ids of the actions offered for every trend
                    val actionList = mutableListOf(
                        2131297583,
                        2131297553,
                        2131297544
                    )
                    // file type 0 is an image, 1 a video
                    if (currentData!!.fileType == 0) {
                        // The type-specific action is inserted at index 0, ahead of the three
                        // shared ones. Any other file type gets only the three shared actions.
                        actionList.add(0, 2131297579)
                    } else if (currentData!!.fileType == 1) {
                        actionList.add(0, 2131297580)
                    }
                    // The fragment reads these keys; trendData is the same object this screen
                    // displays.
                    val bundle = Bundle()
                    bundle.putInt("itemPosition", itemPosition)
                    bundle.putSerializable("trendData", currentData as Serializable)
                    bundle.putInt("imagePosition", imagePosition)
                    bundle.putSerializable("actionList", actionList as Serializable)
                    trendsMoreActionFragment.arguments = bundle
                    trendsMoreActionFragment.show(supportFragmentManager, TrendsMoreActionFragment::class.java.simpleName)
                }
            })
            iv_favor.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val trendLikeModel = TrendLikeModel()
                    // The like goes from the current user (sender) to the trend's author
                    // (receiver), keyed by the trend's id.
                    trendLikeModel.receiver = currentData?.sender
                    trendLikeModel.sender = getUserInfo()?.id
                    trendLikeModel.type = 0
                    trendLikeModel.fid = currentData?.id
                    TrendsInterface.trendLikeRequest(trendLikeModel, object : BaseRequestCallback<Any>() {
                        override fun onSuccess(t: Any) {
                            // The local toggle happens only after the request succeeds, so a
                            // failed request leaves the icon and count unchanged. For example,
                            // likeTag true with likeNum 5 becomes false with 4. A null likeTag
                            // throws.
                            if (currentData?.likeTag!!) {
                                currentData?.likeTag = false
                                currentData!!.likeNum--
                            } else {
                                currentData?.likeTag = true
                                currentData!!.likeNum++
                            }
                            val bundle = Bundle()
                            bundle.putSerializable("item", currentData as Serializable)
                            // This activity receives the event too, but onMessageEventReceiver
                            // ignores this target.
                            EventBus.getDefault().post(
                                MessageEvent(
                                    "PreviewTrendsImageActivity", "updateLike", true, bundle
                                )
                            )
                            updateLikeDrawable()
                        }
                    })

                }
            })
            tv_chat.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val bundle = Bundle()
                    // The current text in tv_chat goes along as hasInput, so the dialog opens with
                    // the earlier draft. The dialog sends the draft back through the tmpStorage
                    // event handled below.
                    bundle.putString("type", TrendsReplyInputFragment.REPLY_TREND)
                    bundle.putString("fid", currentData!!.fid)
                    bundle.putString("receiver", currentData!!.sender)
                    bundle.putString("hasInput", tv_chat.text.toString())
                    TrendsReplyInputFragment.start(this@PreviewTrendsImageActivity, bundle)
                        .show(supportFragmentManager, TrendsReplyInputFragment::class.java.simpleName)
                }
            })
        }

        // The mode comes from the intent's fileType, not from currentData, and defaults to image.
        // Any other value leaves both views as the layout set them.
        if (intent.getIntExtra("fileType", TrendsModel.IMG_TYPE) == TrendsModel.IMG_TYPE) {
            viewPager.visibility = View.VISIBLE
            videoPlayer.visibility = View.GONE
            initViewPager(list)
        } else if (intent.getIntExtra("fileType", TrendsModel.IMG_TYPE) == TrendsModel.VIDEO_TYPE) {
            viewPager.visibility = View.GONE
            videoPlayer.visibility = View.VISIBLE

            // Only the first URL is played, and an empty list throws here. A non-http entry that
            // isVideoUrl accepts is played as given. Any other entry is parsed as a number, turned
            // into a URL by UpDownloadInterface and routed through the app's proxy; for example
            // "12345" becomes getImageUrl(12345) wrapped by getProxyUrl.
            if (!list[0].contains("http")) {
                if (TrendsUtils.isVideoUrl(list[0])) {
                    videoPlayer.setUp(list[0], "")
                } else {
                    var proxyUrl = MyApplication.getProxy(this)
                        .getProxyUrl(UpDownloadInterface.getImageUrl(list[0].toLong()))
                    videoPlayer.setUp(proxyUrl, "")
                }
                videoPlayer.startVideo()
            } else {
                videoPlayer.setUp(list[0], "")
                videoPlayer.startVideo()
            }

        }
    }

    private fun initViewPager(list: MutableList<String>) {
        previewAdapter = PreviewTrendsAdapter(this, list,false)
        previewAdapter!!.setOnItemClickListener(object : PreviewTrendsAdapter.OnItemClickListener {
            // The top and bottom bars are toggled together, and only when trendsList is non-empty,
            // so tapping a page in post mode changes nothing.
            override fun onItemChildClick() {
                Log.e("onItemChildClick","onItemChildClick")
                if (trendsList.size != 0) {
                    if (cl_top.visibility == View.VISIBLE) {
                        cl_top.visibility = View.GONE
                        cl_bottom.visibility = View.GONE
                    } else {
                        cl_top.visibility = View.VISIBLE
                        cl_bottom.visibility = View.VISIBLE
                    }
                }
            }
        })
        viewPager.offscreenPageLimit = 0
        viewPager.adapter = previewAdapter
        viewPager.setOnPageChangeListener(OnPagerListener(list))
        // The indicator text is set here for the starting page as well. For example, imagePosition
        // 2 with five URLs shows "3/5".
        viewPager.setCurrentItem(imagePosition, false)
        tvIndicator.setText("" + (imagePosition + 1) + "/" + list.size)

    }


    /**
     * Keeps imagePosition and the "n/total" indicator in step with the page the user swipes to.
     */
    private inner class OnPagerListener(private val list: MutableList<String>) :
        NoPreloadViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {

        }

        fun onPageUnselected(position: Int) {

        }

        override fun onPageSelected(position: Int) {
            imagePosition = position
            tvIndicator.setText("" + (position + 1) + "/" + list.size)
        }

    }

    private fun updateNowTrendsInfo() {
        // itemPosition has to lie within trendsList, or this throws IndexOutOfBoundsException.
        currentData = trendsList[itemPosition]
        // A null avatar is passed on as an empty string.
        iv_avater.loadAvatar(currentData!!.avatar?:"")
        tv_name.setText(currentData!!.userName)
        tv_content.setText(currentData!!.content)
        updateLikeDrawable()
    }

    fun updateLikeDrawable() {
        // Liked trends show the blue icon when the theme position is 1 and the default liked icon
        // otherwise; unliked trends always show the normal icon. A null currentData or likeTag
        // throws.
        val drawable = if (currentData!!.likeTag!!) {
            if (Theme.getThemePosition() != 1) {
                getDrawable(R.drawable.ic_like_27dp)
            } else {
                getDrawable(R.drawable.ic_like_27dp_blue)
            }
        } else {
            getDrawable(R.drawable.ic_like_normal_27dp)
        }
        iv_favor.setImageDrawable(drawable)
    }

    /**
     * Runs on the main thread, so it can touch views directly. Two events matter: a confirmed
     * deleteTrend closes the screen, and tmpStorage restores the draft reply text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        if (target == "trendsMoreActionFragment" && behavior == "deleteTrend" && messageEvent.bundle.getBoolean("isDelete")) {
            finish()
        }
        if (target == "trendsReplyInputFragment" && behavior == "tmpStorage") {
            tv_chat.setText(messageEvent.bundle.getString("hasInput"))
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        try {
            // While the helper consumes a touch, the pager and player never see it. Exceptions
            // from the helper are printed, and the touch then goes through normal dispatch.
            if (dragCloseHelper != null && dragCloseHelper!!.handleEvent(ev)) {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // When the Jzvd player consumes the back press, for example to leave its full screen, the
        // activity stays open.
        if (Jzvd.backPress()) {
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Playback is released on every pause. startVideo runs only in initView, so returning to
        // this screen does not restart the video.
        Jzvd.releaseAllVideos()
    }

    companion object {
        /**
         * Either list may be null; a null list is simply not put in the intent. isPostActivity is
         * sent as a boxed Serializable. The name "share_photo" has to match the transition name of
         * the view in this activity's layout, or the shared-element animation has nothing to land
         * on.
         */
        fun start(
            context: Activity,
            imageView: ImageView,
            list: MutableList<TrendsModel>?,
            itemPosition: Int,
            imagePosition: Int,
            isPostActivity: Boolean? = false,
            list1: MutableList<TrendsUploadModel>?,
            fileType: Int
        ) {
            val intent = Intent(context, PreviewTrendsImageActivity::class.java)
            intent.putExtra("itemPosition", itemPosition)
                .putExtra("imagePosition", imagePosition)
                .putExtra("isPostActivity", isPostActivity as Serializable?)
                .putExtra("fileType", fileType)
            if (list != null) {
                intent.putExtra("trendsList", list as Serializable)
            }
            if (list1 != null) {
                intent.putExtra("photoList", list1 as Serializable)
            }
            val optionsCompat: ActivityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                context, imageView, "share_photo"
            )
            context.startActivity(intent, optionsCompat.toBundle())
        }
    }

}
