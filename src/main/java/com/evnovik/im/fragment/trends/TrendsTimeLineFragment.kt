/*
 * Shows a paged, pull-to-refresh list of trend posts for one of four list types, fetching each
 * page through TrendsInterface. onViewCreated calls initView, which stores the host activity and
 * calls initRv to wire the adapter, listeners and the first load. loadData picks the request by
 * listType, and its callbacks hand results to loadDataSuccess or loadDataFailure, which advance
 * pageNo, fill the adapter, close the refresh layout and switch between list and empty tip. Item
 * taps open the reply or more-action sheets or send a like, and EventBus messages from other
 * screens insert, update or remove items. Jzvd video playback is released when a playing row
 * scrolls off or the fragment pauses.
 */
package com.evnovik.im.fragment.trends

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.jzvd.Jzvd
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.evnovik.im.R
import com.evnovik.im.activity.MyTrendsActivity
import com.evnovik.im.adapter.trends.TrendsAdapter
import com.evnovik.im.base.BaseLateInitFragment
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.model.trend.TrendLikeModel
import com.evnovik.im.core.model.trend.TrendsModel
import com.evnovik.im.core.response.FeedTimeLineResponse
import com.evnovik.im.helper.TrendsInterface
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.Serializable

class TrendsTimeLineFragment : BaseLateInitFragment() {

    /**
     * Only sent with requests when listType is FRIEND_TYPE; set through setFriendId, which turns
     * null into "".
     */
    private var friendId = ""
    private var userInfo: UserInfo? = null
    private var listType = 0


    /**
     * Page to request on the next load-more. A refresh always asks for page 1 and then sets this
     * to 2.
     */
    private var pageNo = 1
    private var pageSize = 15

    private var activity: Activity? = null

    /**
     * Also recomputed in onMessageEvent from currentTrendId before it is used.
     */
    private var currentIndex: Int = 0

    /**
     * Id of the post whose reply sheet was last opened. Comment-count events use it to find that
     * post again by id.
     */
    private var currentTrendId: String? = null

    /**
     * The adapter reads listType only on first access, so setListType must run before initRv
     * touches mAdapter.
     */
    private val mAdapter by lazy { TrendsAdapter(mutableListOf(), listType) }


    /**
     * Re-reads the stored personal info on every call and caches it in userInfo.
     */
    private fun getUserInfo(): UserInfo? {
        userInfo = AppSharePre.getPersonalInfo()
        return userInfo
    }

    private fun initRv() {
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL


        requireView().findViewById<RecyclerView>(R.id.rv).apply {
            this.layoutManager = layoutManager
            adapter = mAdapter
            // Child taps pass the data index (without headers) to the handler below.
            mAdapter.setOnItemChildClickListener { _, view, position -> setOnItemChildClickListener(view, position) }

            // Only when hosted in MyTrendsActivity: once the first row is at adapter position 0
            // and its tv_timeLine top is visible, the activity's time title is cleared. If that
            // row has no tv_timeLine, the Rect stays all zero, so top 0 still passes the check.
            if (activity is MyTrendsActivity) {
                requireView().findViewById<RecyclerView>(R.id.rv)
                        .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                                super.onScrolled(recyclerView, dx, dy)
                                val linearLayoutManager =
                                        recyclerView.layoutManager as LinearLayoutManager
                                val view =
                                        linearLayoutManager.findViewByPosition(
                                                linearLayoutManager.findFirstVisibleItemPosition())
                                val textView = view?.findViewById<TextView>(R.id.tv_timeLine)
                                val timeRect = Rect()
                                textView?.getLocalVisibleRect(timeRect)
                                if (timeRect.top >= 0 && linearLayoutManager
                                                .findFirstVisibleItemPosition() == 0) {
                                    (activity as MyTrendsActivity).setTimeTitle("")
                                }
                            }
                        })
            }

            addOnChildAttachStateChangeListener(object :
                    RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {}

                // When a row leaves the window and its player holds the URL of the current Jzvd,
                // all videos are released, unless that current player is in fullscreen.
                override fun onChildViewDetachedFromWindow(view: View) {
                    val videoPlayer = view.findViewById<Jzvd>(R.id.videoPlayer)

                    if (videoPlayer != null && Jzvd.CURRENT_JZVD != null) {
                        if (videoPlayer.jzDataSource.containsTheUrl(
                                        Jzvd.CURRENT_JZVD.jzDataSource.currentUrl)) {
                            if (Jzvd.CURRENT_JZVD != null && Jzvd.CURRENT_JZVD.screen != Jzvd.SCREEN_FULLSCREEN) {
                                Jzvd.releaseAllVideos()
                            }
                        }
                    }
                }
            })
        }
        requireView().findViewById<TextView>(R.id.tv_tip).apply {

            // The tip doubles as a retry button: tapping it shows the list again and reloads page
            // 1 as a refresh.
            setOnClickListener {
                this.visibility = View.GONE

                requireView().findViewById<RecyclerView>(R.id.rv).visibility = View.VISIBLE

                loadData(1, LOAD_DATA_REFRESH)

            }
        }

        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).apply {
            setOnRefreshListener {
                loadData(1, LOAD_DATA_REFRESH)
            }

            setOnLoadMoreListener {
                // Load-more sends the stored pageNo, which loadDataSuccess updates from the
                // response.
                loadData(pageNo, LOAD_DATA_LOAD_MORE)
            }
        }


        // The first load goes through the load-more path with pageNo 1, so it appends to the empty
        // adapter and sets pageNo from the page the response reports.
        loadData(pageNo, LOAD_DATA_LOAD_MORE)

        requireView().findViewById<RecyclerView>(R.id.rv).overScrollMode = View.OVER_SCROLL_NEVER


        // The personal list gets only the first page and pull-to-refresh, because load-more is
        // turned off.
        if (listType == MY_TRENDS_TYPE) {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        }
    }

    /**
     * Every branch routes success and failure to the same two handlers, carrying loadType through.
     * A listType outside 0..3 sends nothing, so the refresh layout is never finished.
     */
    private fun loadData(page: Int, loadType: String) {
        when (listType) {
            HOME_TYPE -> {
                TrendsInterface.FeedTimelineRequest(page,
                    pageSize,
                    null,
                    object :
                        BaseRequestCallback<FeedTimeLineResponse>() {
                        override fun onSuccess(data: FeedTimeLineResponse) {
                            loadDataSuccess(data, loadType)
                        }

                        override fun onFailure(code: Int?, msg: String?) {
                            super.onFailure(code, msg)

                            loadDataFailure(loadType)
                        }
                    })
            }

            DISCOVER_TYPE -> {
                TrendsInterface.DiscoverRequest(page,
                    pageSize,
                    null,
                    object :
                        BaseRequestCallback<FeedTimeLineResponse>() {
                        override fun onSuccess(data: FeedTimeLineResponse) {
                            loadDataSuccess(data, loadType)
                        }

                        override fun onFailure(code: Int?, msg: String?) {
                            super.onFailure(code, msg)

                            loadDataFailure(loadType)
                        }
                    })
            }

            FRIEND_TYPE -> {
                TrendsInterface.findUserFeedRequest(page,
                    pageSize, friendId,
                    null,
                    object :
                        BaseRequestCallback<FeedTimeLineResponse>() {
                        override fun onSuccess(data: FeedTimeLineResponse) {
                            loadDataSuccess(data, loadType)
                        }

                        override fun onFailure(code: Int?, msg: String?) {
                            super.onFailure(code, msg)

                            loadDataFailure(loadType)
                        }
                    })
            }

            // Uses the stored user's own id instead of friendId; the !! needs stored user info to
            // exist.
            MY_TRENDS_TYPE -> {
                val userInfoQ = getUserInfo()!!
                TrendsInterface.findUserFeedRequest(page,
                    pageSize, userInfoQ.id,
                    null,
                    object :
                        BaseRequestCallback<FeedTimeLineResponse>() {
                        override fun onSuccess(data: FeedTimeLineResponse) {
                            loadDataSuccess(data, loadType)
                        }

                        override fun onFailure(code: Int?, msg: String?) {
                            super.onFailure(code, msg)

                            loadDataFailure(loadType)
                        }
                    })
            }
            else -> {}
        }
    }

    @SingleClick
    private fun setOnItemChildClickListener(view: View, position: Int) {

        // Each case first reads the tapped item by data index from mAdapter.
        when (view.id) {
            R.id.tv_reply -> {
                // Position and id are saved so the comment-count event can update this post after
                // the sheet closes.
                currentIndex = position
                currentTrendId = mAdapter.getItem(position)?.id

                // The sheet is tagged with its simple class name; onMessageEvent checks that tag
                // before applying comment counts.
                TrendsReplyFragment.start(context!!).apply {

                    val bundle = Bundle()
                    bundle.putString("fid", mAdapter.getItem(position)?.id)
                    bundle.putString("sender", mAdapter.getItem(position)?.sender)
                    arguments = bundle
                    show(this@TrendsTimeLineFragment.childFragmentManager, TrendsReplyFragment::class.java.simpleName)
                }
            }

            R.id.tv_favor -> {
                val item = mAdapter.getItem(position)!!
                // The local count changes only after the server call succeeds. For example, a
                // liked post with likeNum 5 becomes 4 with likeTag false; an unliked one goes from
                // 5 to 6 with likeTag true.
                TrendsInterface.trendLikeRequest(TrendLikeModel(item.id, item.sender, getUserInfo()?.id, 0), object : BaseRequestCallback<Any>() {
                    override fun onSuccess(data: Any) {
                        item.likeNum += if (item.likeTag!!) -1 else 1
                        item.likeTag = !item.likeTag!!
                        // Notify calls use data index plus headerLayoutCount because adapter
                        // positions include header rows. The payload tells the adapter which part
                        // of the row changed.
                        mAdapter.notifyItemChanged(position + mAdapter.headerLayoutCount, TrendsAdapter.UPDATE_LIKE_PAYLOAD)
                    }
                })
            }
            // Delete, more and privacy taps all open the same action sheet. It gets the tapped
            // view's id plus tv_cancel as its action list, along with the post.
            R.id.tv_delete, R.id.iv_more, R.id.tv_private -> {
                TrendsMoreActionFragment.start(activity!!).apply {
                    arguments = Bundle().apply {
                        putSerializable("trendData", mAdapter.getItem(position) as Serializable)
                        putSerializable("actionList", arrayListOf(view.id, R.id.tv_cancel))
                    }
                    show(this@TrendsTimeLineFragment.childFragmentManager, TrendsMoreActionFragment::class.java.simpleName)
                }
            }
            else -> {}
        }

    }


    /**
     * Must be called before the view is created, because both the lazy adapter and loadData read
     * it.
     */
    fun setListType(type: Int) {
        listType = type
    }

    fun setFriendId(friendId: String?) {
        this.friendId = if (friendId.isNullOrEmpty()) "" else friendId
    }

    fun loadDataFailure(loadType: String) {
        // Request callbacks can arrive after the view is destroyed; without this guard requireView
        // would throw.
        if (view == null) return

        // Ends the matching refresh-layout state with false so the spinner stops; the adapter data
        // is left as it was.
        if (loadType == LOAD_DATA_LOAD_MORE) {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore(false)
        } else if (loadType == LOAD_DATA_REFRESH) {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh(false)
        }
    }

    fun loadDataSuccess(data: FeedTimeLineResponse, loadType: String) {
        if (view == null) return


        if (loadType == LOAD_DATA_LOAD_MORE) {
            // The next page comes from the server's page number. A response for page 3 sets pageNo
            // to 4 and appends its rows after the current data.
            pageNo = data.pageNo!! + 1
            mAdapter.addData(mAdapter.data.size, data.rows!!)

            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore(true)
        } else if (loadType == LOAD_DATA_REFRESH) {
            // Refresh always requests page 1, so the next load-more asks for page 2, and the list
            // is replaced.
            pageNo = 2
            mAdapter.setNewData(data.rows!!)

            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh(true)
        }
        // After any successful load the empty tip is no longer clickable, so its retry works only
        // before the first success.
        requireView().findViewById<TextView>(R.id.tv_tip)?.isClickable = false
        isDataEmpty()
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_trends_timeline, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()

        // Both lines re-read stored user info and need it to be present.
        val userId = getUserInfo()!!.id
        // 只记录是否有 token, token 本身不写进日志
        val hasToken = !getUserInfo()!!.token.isNullOrEmpty()
        Log.e(userId, "token present: $hasToken")
    }

    override fun onPause() {
        super.onPause()
        // Stops any playing video whenever the fragment pauses.
        Jzvd.releaseAllVideos()
    }

    override fun initImmersionBar() {
        super.initImmersionBar()

        // Sets a white status bar with dark icons while this fragment is shown.
        ImmersionBar.with(this).statusBarDarkFont(true).statusBarColorInt(Color.WHITE).init()
    }

    fun initView() {
        activity = getActivity()
        initRv()
    }

    override fun onFragmentPause() {
        super.onFragmentPause()
        if (Jzvd.backPress()) {
            return
        }
    }

    override fun onFragmentResume() {
        super.onFragmentResume()
    }

    /**
     * Runs on the main thread. Each source screen is matched by its target string, then by
     * behavior.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        val bundle = messageEvent.bundle

        if (target == "PostTrendsActivity") {
            when (behavior) {
                "insertTrend" -> {
                    // A new post goes at data index 0, the list scrolls to the top, and the empty
                    // tip is updated.
                    mAdapter.addData(0, bundle.getSerializable("item") as TrendsModel)
                    requireView().findViewById<RecyclerView>(R.id.rv).scrollToPosition(0)
                    isDataEmpty()
                }
            }
        }
        if (target == "PreviewTrendsImageActivity") {
            when (behavior) {
                "updateLike" -> {
                    val trendsModel = bundle.getSerializable("item") as TrendsModel
                    // Matched by fid; the whole model is replaced with the one from the preview
                    // screen, and only the like part of the row is redrawn.
                    val index = mAdapter.data.indexOfFirst { it.fid == trendsModel.fid }
                    if (index >= 0) {
                        mAdapter.data[index] = trendsModel
                        mAdapter.notifyItemChanged(index + mAdapter.headerLayoutCount, TrendsAdapter.UPDATE_LIKE_PAYLOAD)
                    }
                }
            }
        }
        if (target == "trendsMoreActionFragment") {
            // Matched by fid; an fid not in the list gives -1, and then nothing happens.
            val index = mAdapter.data.indexOfFirst { it.fid == bundle.getString("fid") }
            if (index >= 0 && behavior == "deleteTrend") {
                mAdapter.remove(index)
                isDataEmpty()
            } else if (index >= 0 && behavior == "unpdatePrivacyType") {
                mAdapter.data[index].visible = bundle.getBoolean("visible")
                mAdapter.notifyItemChanged(index + mAdapter.headerLayoutCount)
            }
        }
        // Applies only while the reply sheet opened from this fragment is still attached under its
        // tag.
        if (target == "trendsReplyInputFragment" && behavior == "updateCommentNum" &&
            childFragmentManager.findFragmentByTag(TrendsReplyFragment::class.java.simpleName) != null) {
            // The position is looked up by id instead of reusing the tapped position, so inserts
            // or deletes since then don't point it at another post.
            currentIndex = if (currentTrendId == null) -1 else mAdapter.data.indexOfFirst { it.id == currentTrendId }
            if (currentIndex >= 0 && currentIndex < mAdapter.data.size) {
                // "add" adds 1; any other action subtracts num, where a missing or 0 num counts as
                // 1. So num 3 gives -3, and num 0 gives -1.
                val reduce = bundle.getInt("num", 0).let { if (it == 0) 1 else it }
                mAdapter.data[currentIndex].commentNum += if (bundle.getString("action") == "add") 1 else -reduce
                mAdapter.notifyItemChanged(currentIndex + mAdapter.headerLayoutCount, TrendsAdapter.UPDATE_COMMENT_NUM_PAYLOAD)
            }
        }
    }

    companion object {
        /**
         * loadType values passed through loadData to pick the success and failure handling.
         */
        private const val LOAD_DATA_REFRESH = "refresh" // 刷新数据
        private const val LOAD_DATA_LOAD_MORE = "loadMore" // 加载更多数据

        /**
         * listType values that pick the request in loadData; the numbers are only compared, never
         * ordered.
         */
        private const val HOME_TYPE = 0 // 动态时间线 list
        private const val FRIEND_TYPE = 2 // 指定 好友list
        private const val MY_TRENDS_TYPE = 3 // 个人中心 list
        private const val DISCOVER_TYPE = 1 // 发现
    }

    /**
     * Shows exactly one of the list or the tip, based on whether the adapter data is empty.
     */
    fun isDataEmpty() {
        val empty = mAdapter.data.isEmpty()
        requireView().findViewById<RecyclerView>(R.id.rv).visibility = if (empty) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_tip).visibility = if (empty) View.VISIBLE else View.GONE
    }
}
