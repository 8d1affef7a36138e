/*
 * Shows a paged list of trend posts in a RecyclerView with pull-to-refresh and load-more. The
 * request it sends depends on listType: 0 is the follow feed, 1 is discover, 2 is another user's
 * feed by friendId and 3 is the current user's own feed. Callers must set listType and friendId
 * before the view is created, because initRv creates the lazy adapter and sends the first load.
 * loadData picks the request, and loadDataSuccess or loadDataFailure then append or replace rows,
 * move pageNo, finish the refresh layout and switch between the list and tv_tip. Row clicks and
 * EventBus messages from other screens edit rows in place, and video playback is released when a
 * playing row scrolls away or the fragment pauses.
 */
package fragment.trends

import adapter.trends.TrendsAdapter
import android.app.Activity
import android.content.DialogInterface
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
import base.BaseLateInitFragment
import cn.jzvd.Jzvd
import com.gyf.immersionbar.ImmersionBar
import com.rendara.aillo.common.aop.SingleClick
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.DataUtils
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.model.UserInfo
import com.rendara.aillo.core.model.trend.TrendLikeModel
import com.rendara.aillo.core.model.trend.TrendsModel
import com.rendara.aillo.core.response.FeedTimeLineResponse
import com.rendara.bluebean.ChatActivity
import com.rendara.bluebean.MyTrendsActivity
import com.rendara.bluebean.R
import helper.TmpBoxHelper
import helper.TrendsInterface
import java.io.Serializable
import kotlinx.android.synthetic.main.fragment_trends_timeline.view.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 动态区，个人主页，动态页面的推荐或者关注列表
 */
class TrendsTimeLineFragment : BaseLateInitFragment() {

    /**
     * Cached copy of the stored personal info; getUserInfo overwrites it on every call.
     */
    private var userInfo: UserInfo? = null
    /**
     * Host activity captured in initView; the scroll-driven time title is only installed when it
     * is a MyTrendsActivity.
     */
    private var activity: Activity? = null
    /**
     * Decides which request loadData sends and which empty text isDataEmpty shows; value 3 also
     * disables pull-to-refresh.
     */
    private var listType = 0
    /**
     * Only read by the listType 2 request.
     */
    private var friendId = ""
    /**
     * Next page for load-more: after a load-more it becomes the response's pageNo + 1, and after a
     * refresh it becomes 2. For example, a load-more answered with pageNo 2 sets it to 3.
     */
    private var pageNo = 1
    private var pageSize = 15
    /**
     * Built lazily on first access in initRv, so it receives listType as it stands then; a later
     * setListType does not reach the adapter.
     */
    private val mAdapter by lazy {
        TrendsAdapter(mutableListOf(), listType)
    }

    private var currentIndex = 0 //当前点击评论的动态下标,用来刷新该条动态的评论数

    /**
     * Rereads AppSharePre on each call instead of reusing the cached field, so callers always get
     * the currently stored user.
     */
    private fun getUserInfo(): UserInfo? {
        userInfo = AppSharePre.getPersonalInfo()
        return userInfo
    }

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_trends_timeline, container, false)
    }

    /**
     * initView runs here because initRv calls requireView(), which throws before the fragment's
     * view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        Log.e(getUserInfo()!!.id, "user info loaded")
    }

    /**
     * Must be called before onViewCreated, since the lazy adapter and the first loadData both read
     * listType.
     */
    fun setListType(listType: Int) {
        this.listType = listType
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarColorInt(Color.WHITE)
            .init()
    }

    fun initView() {
        activity = getActivity()
        initRv()
    }

    /**
     * Must also be set before the view is created for listType 2, because the first request is
     * sent from initRv.
     */
    fun setFriendId(friendId: String) {
        this.friendId = friendId
    }

    private fun initRv() {
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        requireView().rv.layoutManager = layoutManager
        requireView().rv.adapter = mAdapter
        mAdapter.notifyDataSetChanged()
        // Child-view clicks inside a row are forwarded with the adapter's data position to the
        // private dispatcher below.
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            setOnItemChildClickListener(view, position)
        }
        // Only MyTrendsActivity gets a sticky time title that follows the first visible row.
        if (activity is MyTrendsActivity) {
            requireView().rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val viewitem: View? =
                        layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition())
                    val timeLine =
                        viewitem?.findViewById<TextView>(R.id.tv_timeLine)
                    // If the row has no tv_timeLine, the rect stays all zeros, so only the
                    // position-0 branch below can change the title.
                    val rect = Rect()
                    timeLine?.getLocalVisibleRect(rect)
                    // A negative top sets the title to that row's createDate formatted by
                    // DataUtils.dealTimeStr; otherwise the title is cleared only when the first
                    // visible row is position 0.
                    if (rect.top < 0) {
                        (activity as MyTrendsActivity).setTimeTitle(
                            DataUtils.dealTimeStr(
                                mAdapter.data.get(
                                    layoutManager.findFirstVisibleItemPosition()
                                ).createDate!!
                            )
                        )
                    } else if (layoutManager.findFirstVisibleItemPosition() == 0) {
                        (activity as MyTrendsActivity).setTimeTitle("")
                    }
                }
            })
        }
        // Only the detach callback does work; attach is left empty.
        requireView().rv.addOnChildAttachStateChangeListener(object :
            RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                // Rows without a videoplayer view return null and are skipped.
                val jzvd = view.findViewById<Jzvd>(R.id.videoplayer)
                // 视屏滑出屏幕自动关闭（全屏播放时除外）
                if (jzvd != null && Jzvd.CURRENT_JZVD != null &&
                    jzvd.jzDataSource.containsTheUrl(Jzvd.CURRENT_JZVD.jzDataSource.currentUrl)
                ) {
                    if (Jzvd.CURRENT_JZVD != null && Jzvd.CURRENT_JZVD.screen != 1) {
                        Jzvd.releaseAllVideos()
                    }
                }
            }
        })
        // The tip doubles as a retry button: loadDataFailure makes it clickable when the list is
        // empty, and loadDataSuccess turns that off.
        requireView().tv_tip.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                requireView().tv_tip.visibility = View.GONE
                requireView().rv.visibility = View.VISIBLE
                loadData(1, "refresh")
            }
        })
        // Refresh always restarts from page 1, while load-more continues from pageNo.
        requireView().refreshLayout.setOnRefreshListener { loadData(1, "refresh") }
        requireView().refreshLayout.setOnLoadMoreListener { loadData(pageNo, "loadMore") }
        // The first load is a "loadMore" of pageNo 1 into the empty adapter, so the rows are
        // appended and pageNo then follows the response.
        loadData(pageNo, "loadMore")
        requireView().rv.overScrollMode = View.OVER_SCROLL_NEVER
        if(listType==3){
            requireView().refreshLayout.setEnableRefresh(false)//个人主页不允许刷新
        }
    }

    /**
     * pn 页数
     * loadType loadMore 加载更多 refresh 刷新
     */
    private fun loadData(pn: Int, loadType: String) {
        // Paging cursor: only pages after the first send the last loaded row's id, while page 1 or
        // an empty adapter sends null. For example, pn 3 with 30 rows sends the id at index 29.
        var lastTrendsId: String? = null
        lastTrendsId = if (pn > 1 && mAdapter.data.size > 0) {
            mAdapter.data.get(mAdapter.data.size - 1).id
        } else {
            null
        }
        // All four branches route results to the same two handlers; a listType outside 0–3 sends
        // nothing, so the refresh layout is not finished.
        if (listType == 0) {//关注页面
            TrendsInterface.FeedTimelineRequest(pn,pageSize,lastTrendsId,object : BaseRequestCallback<FeedTimeLineResponse>() {
                override fun onSuccess(t: FeedTimeLineResponse) {
                    loadDataSuccess(t, loadType)
                }

                override fun onFailure(code: Int?, message: String?) {
                    super.onFailure(code, message)
                    loadDataFailure(loadType)
                }
            })

        } else if (listType == 1) {//推荐页面
            TrendsInterface.DiscoverRequest(pn, pageSize, lastTrendsId, object : BaseRequestCallback<FeedTimeLineResponse>() {
                override fun onSuccess(t: FeedTimeLineResponse) {
                    loadDataSuccess(t, loadType)
                }

                override fun onFailure(code: Int?, message: String?) {
                    super.onFailure(code, message)
                    loadDataFailure(loadType)
                }
            })
        } else if (listType == 2) {//他人主页
            TrendsInterface. findUserFeedRequest(pn,pageSize,friendId,lastTrendsId,object : BaseRequestCallback<FeedTimeLineResponse>() {
                override fun onSuccess(t: FeedTimeLineResponse) {
                    loadDataSuccess(t, loadType)
                }

                override fun onFailure(code: Int?, message: String?) {
                    super.onFailure(code, message)
                    loadDataFailure(loadType)
                }
            })
        } else if (listType == 3) {//个人主页
            // The own-feed request needs a stored login, since the `!!` throws when getUserInfo
            // returns null.
            TrendsInterface. findUserFeedRequest(pn,pageSize,getUserInfo()!!.id,lastTrendsId,object : BaseRequestCallback<FeedTimeLineResponse>() {
                override fun onSuccess(t: FeedTimeLineResponse) {
                    loadDataSuccess(t, loadType)
                }

                override fun onFailure(code: Int?, message: String?) {
                    super.onFailure(code, message)
                    loadDataFailure(loadType)
                }
            })

        }
    }

    /**
     * 加载数据成功
     */
    fun loadDataSuccess(data: FeedTimeLineResponse, loadType: String) {
        // Callbacks can arrive after the view is destroyed; returning early keeps the requireView
        // calls below from throwing.
        if (view == null) return
        if (loadType == "loadMore") {
            // The response must carry pageNo and rows, because both are read with `!!`.
            pageNo = data.pageNo!! + 1
            mAdapter.addData(
                mAdapter.data.size,
                data.rows!!
            )
            if (requireView().refreshLayout != null)
                requireView().refreshLayout.finishLoadMore(true)
        } else if (loadType == "refresh") {
            // A refresh replaces every row with page 1, so the next load-more asks for page 2.
            pageNo = 2
            mAdapter.setNewData(data.rows!!)
            if (requireView().refreshLayout != null)
                requireView().refreshLayout.finishRefresh(true)
        }
        // Once data arrives the tip stops acting as a retry button, and isDataEmpty then decides
        // which of the list or the tip is visible.
        if (requireView().tv_tip != null)
            requireView().tv_tip.isClickable = false
        isDataEmpty()
    }

    /**
     * 加载数据失败
     */
    fun loadDataFailure(loadType: String) {
        // The network-error tip appears only when nothing is loaded yet; with rows already
        // showing, a failure just ends the spinner with a false result.
        if (mAdapter.data.size == 0) {
            if (requireView().tv_tip != null)
                requireView().tv_tip.visibility = View.VISIBLE
            if (requireView().rv != null)
                requireView().rv.visibility = View.GONE
            if (requireView().tv_tip != null)
                requireView().tv_tip.text = getString(com.ixdania.contact.R.string.network_anomaly)
            if (requireView().tv_tip != null)
                requireView().tv_tip.isClickable = true
        }
        if (loadType == "loadMore") {
            if (requireView().refreshLayout != null)
                requireView().refreshLayout.finishLoadMore(false)
        } else if (loadType == "refresh") {
            if (requireView().refreshLayout != null)
                requireView().refreshLayout.finishRefresh(false)

        }

    }

    @SingleClick
    private fun setOnItemChildClickListener(view: View, position: Int) {
        // currentIndex is remembered so the later updateCommentNum event knows which row's comment
        // count to change.
        if (view.id == R.id.tv_reply) {
            currentIndex = position
            // The dialog is tagged with its class simple name in childFragmentManager, and the
            // updateCommentNum handler looks it up by that tag.
            TrendsReplyFragment.start(context!!).run {
                arguments = Bundle().apply {
                    var fid = mAdapter.getItem(position)?.id
                    putString("fid", fid)
                    var sender = mAdapter.getItem(position)?.sender
                    putString("sender", sender)
                }
                show(childFragmentManager, TrendsReplyFragment::class.java.simpleName)
            }
        } else if (view.id == R.id.tv_favor) {
            // The post's sender becomes the like receiver and the current user the like sender;
            // the same request is sent whether the user is liking or unliking.
            val model = TrendLikeModel()
            model.receiver = mAdapter.getItem(position)?.sender
            model.sender = getUserInfo()?.id
            model.type = 0
            model.fid = mAdapter.getItem(position)?.id
            TrendsInterface.trendLikeRequest(model, object:BaseRequestCallback<Any>() {
                override fun onSuccess(t: Any) {
                    // The local state flips only after the server succeeds, based on the row's
                    // current likeTag. For example, true with likeNum 5 becomes false with 4.
                    if (mAdapter.getItem(position)?.likeTag!!) {//如果本地点赞状态为true 即取消
                        mAdapter.getItem(position)?.likeTag = false
                        mAdapter.getItem(position)!!.likeNum = mAdapter.getItem(position)!!.likeNum!! - 1
                    } else {
                        mAdapter.getItem(position)!!.likeTag = true
                        mAdapter.getItem(position)!!.likeNum = mAdapter.getItem(position)!!.likeNum!! + 1
                    }
                    // Adapter positions are offset by headerLayoutCount, and 11 is passed through
                    // as the change payload.
                    mAdapter.notifyItemChanged(position + mAdapter.headerLayoutCount,11)
                }
            })
        } else if (view.id == R.id.tv_delete) {
            // Deletion first asks for confirmation, then sends the row's fid, and removes the row
            // only once the request succeeds.
            DialogHelper.showSimpleDialog(activity!!,
                getString(com.ixdania.contact.R.string.sure_delete_trend),
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        TrendsInterface.deleteTrendsRequest(mAdapter.getItem(position)?.fid!!, object:BaseRequestCallback<Any>(){
                            override fun onSuccess(t: Any) {
                                // Later rows are rebound after the removal. With no header, 10
                                // rows and position 3, the row count drops to 9,
                                // notifyItemRemoved(3) runs and the range is 3 with a count of 9 −
                                // 3 − 0 = 6.
                                mAdapter.data.removeAt(position)
                                mAdapter.notifyItemRemoved(position + mAdapter.headerLayoutCount)
                                mAdapter.notifyItemRangeChanged(
                                    position + mAdapter.headerLayoutCount,
                                    mAdapter.data.size - position - mAdapter.headerLayoutCount
                                )
                            }
                        })
                    }
                }).show()
        } else if (view.id == R.id.tv_complaint) {//更多操作中的举报事件
            // The complaint and more branches differ only in the action ids passed; the dialog
            // receives the position, the whole row as a Serializable and that list.
            TrendsMoreActionFragment.start(activity!!).run {
                val actionList = listOf(R.id.tv_complaint, R.id.tv_cancel)
                val bundle = Bundle()
                bundle.putInt("itemPosition", position)
                bundle.putSerializable("trendData", mAdapter.getItem(position) as Serializable)
                bundle.putSerializable("actionList", actionList as Serializable)
                arguments = bundle
                show(childFragmentManager, TrendsMoreActionFragment::class.java.simpleName)
            }
        } else if (view.id == R.id.tv_more) {//更多操作事件
            TrendsMoreActionFragment.start(activity!!).run {
                val actionList = listOf(R.id.tv_lock_view, R.id.tv_delete, R.id.tv_cancel)
                val bundle = Bundle()
                bundle.putInt("itemPosition", position)
                bundle.putSerializable("trendData", mAdapter.getItem(position) as Serializable)
                bundle.putSerializable("actionList", actionList as Serializable)
                arguments = bundle
                show(childFragmentManager, TrendsMoreActionFragment::class.java.simpleName)
            }
        } else if (view.id == R.id.iv_say_hi) {//打个招呼
            // This only asks TmpBoxHelper for a room id; the chat opens later, when a
            // "tmp_chat_box"/"getRoomId" event comes back.
            TmpBoxHelper.getRoomId(mAdapter.getItem(position)?.sender!!)//暂存盒子
        }
    }

    /**
     * Delivered on the main thread; each target is checked independently, and an early return
     * inside one branch ends the whole handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(messageEvent: MessageEvent) {
        var target = messageEvent.target
        var behavior = messageEvent.behavior

        if (target.equals("PostTrendsActivity")) {
            if (behavior.equals("insertTrend")) {
                // A newly posted trend is inserted after any headers at the top, and isDataEmpty
                // then reveals the list if this is its first row.
                var item = messageEvent.bundle.getSerializable("item") as TrendsModel
                mAdapter.addData(0 + mAdapter.headerLayoutCount, item)
                mAdapter.notifyDataSetChanged()
                isDataEmpty()
            }
        }

        //更新赞点击 点赞数或者点赞状态
        if (target.equals("PreviewTrendsImageActivity")) {
            if (behavior.equals("updateLike")) {
                val item = messageEvent.bundle.getSerializable("item") as TrendsModel
                // The row is matched by fid, and the event is ignored when that post isn't loaded
                // in this list.
                var index = -1
                for (i in 0 until mAdapter.data.size) {
                    if (mAdapter.data.get(i).fid.equals(item.fid)) {
                        index = i
                        break
                    }
                }
                if (index < 0) return
                // The whole row is replaced by the event's copy, and 11 is passed as the change
                // payload.
                mAdapter.setData(index, item)
                mAdapter.notifyItemChanged(index + mAdapter.headerLayoutCount, 11)

            }
        }
        if (target == "trendsMoreActionFragment") {
            if (behavior == "deleteTrend") {
                // Nothing happens unless isDelete is true; the row is found by fid and removed in
                // the same way as the tv_delete path.
                if (messageEvent.bundle.getBoolean("isDelete")) {
                    val temp_fid = messageEvent.bundle.getString("fid")
                    var removeIndex = -1
                    for (i in 0 until mAdapter.data.size) {
                        var tempItem = mAdapter.data.get(index = i)
                        if (tempItem.fid.equals(temp_fid)) {//id 相同
                            removeIndex = i
                            break
                        }
                    }
                    if (removeIndex < 0) return
                    mAdapter.data.removeAt(removeIndex)
                    mAdapter.notifyItemRemoved(removeIndex + mAdapter.headerLayoutCount)
                    mAdapter.notifyItemRangeChanged(
                        removeIndex + mAdapter.headerLayoutCount,
                        mAdapter.data.size - removeIndex - mAdapter.headerLayoutCount
                    ) // 刷新item后面的所有item
                }
            } else if (behavior == "unpdatePrivacyType") {
                // The matching row's visible flag is set from the bundle before its position is
                // notified.
                val temp_fid = messageEvent.bundle.getString("fid")
                var removeIndex = 0
                for (i in 0 until mAdapter.data.size) {
                    var tempItem = mAdapter.data.get(index = i)
                    if (tempItem.fid.equals(temp_fid)) {//id 相同
                        removeIndex = i
                        var item = mAdapter.data.get(removeIndex)
                        item.visible = messageEvent.bundle.getBoolean("visible")
                        break
                    }
                }
                mAdapter.notifyItemChanged(removeIndex)
            }
        }
        if (target == "trendsReplyInputFragment") {
            if (behavior == "updateCommentNum") {
                // Only the instance whose reply dialog is still present in its
                // childFragmentManager adjusts the row at currentIndex.
                if (childFragmentManager.findFragmentByTag(TrendsReplyFragment::class.java.simpleName) == null) return
                // "add" adds one comment, and "reduce" subtracts num, or 1 when num is missing or
                // 0. For example, 8 with reduce num 3 gives 5.
                if (messageEvent.bundle.getString("action") == "add") {
                    mAdapter.getItem(currentIndex)!!.commentNum =
                        mAdapter.getItem(currentIndex)!!.commentNum!! + 1
                } else if (messageEvent.bundle.getString("action") == "reduce") {
                    if (messageEvent.bundle.getInt("num", 0) == 0) {
                        mAdapter.getItem(currentIndex)!!.commentNum =
                            mAdapter.getItem(currentIndex)!!.commentNum!! - 1
                    } else {
                        mAdapter.getItem(currentIndex)!!.commentNum =
                            mAdapter.getItem(currentIndex)!!.commentNum!! -
                                    messageEvent.bundle.getInt("num", 0)
                    }
                }

                // 12 is passed as the change payload for this comment-count update.
                mAdapter.notifyItemChanged(currentIndex + mAdapter.headerLayoutCount, 12)
            }
        }

        if (target == "tmp_chat_box") {//暂存盒子回调
            when (behavior) {
                "getRoomId" -> {
                    // Hidden instances ignore the room id, so only the visible list opens the
                    // chat.
                    if (isHidden) {
                        return
                    }
                    // The first row whose sender equals receiver supplies the stranger info, which
                    // is combined with roomId to open ChatActivity.
                    var receiver = messageEvent.bundle.getString("receiver")
                    var senderPosition = -1
                    for (i in 0 until mAdapter.data.size) {
                        if (mAdapter.data.get(i).sender == receiver) {
                            senderPosition = i
                            break
                        }
                    }
                    if (senderPosition < 0) return
                    var bean = TmpBoxHelper.getStrangerInfo(
                        activity!!,
                        mAdapter.data.get(senderPosition).userName,
                        mAdapter.data.get(senderPosition).sender,
                        mAdapter.data.get(senderPosition).sex.toString(),
                        mAdapter.data.get(senderPosition).avatar,
                        mAdapter.data.get(senderPosition).uid.toString(),
                        messageEvent.bundle.getLong("roomId")
                    )
                    startActivity(ChatActivity.initIntent(activity!!, bean, true))
                }
            }
        }
    }

    /**
     * 判断数据是否为空
     *
     */
    fun isDataEmpty() {
        // An empty adapter shows the tip, with the empty text chosen by listType; listType 3 keeps
        // whatever text the tip already has. Any rows hide the tip and show the list.
        if (mAdapter.data.size == 0) {
            if (requireView().rv != null)
                requireView().rv.visibility = View.GONE
            if (requireView().tv_tip != null)
                requireView().tv_tip.visibility = View.VISIBLE
            if (listType == 0 || listType == 1) {
                if (requireView().tv_tip != null)
                    requireView().tv_tip.text = getString(com.ixdania.contact.R.string.no_trend_data)
            } else if (listType == 2) {
                if (requireView().tv_tip != null)
                    requireView().tv_tip.text = getString(com.ixdania.contact.R.string.no_discover_data)
            }
        } else {
            if (requireView().tv_tip != null)
                requireView().tv_tip.visibility = View.GONE
            if (requireView().rv != null)
                requireView().rv.visibility = View.VISIBLE
        }
    }

    override fun onFragmentResume() {
        super.onFragmentResume()
    }

    override fun onFragmentPause() {
        super.onFragmentPause()
        // Jzvd.backPress is called for its effect on the player, and its result is not used.
        if (Jzvd.backPress()) {

        }
    }

    override fun onPause() {
        super.onPause()
        // Every pause releases all video players, whether or not a row is playing.
        Jzvd.releaseAllVideos()
    }
}
