/*
 * Shows the signed-in user's trend photos as an album grouped by date. Pages come from
 * photosRequest; raw trends are kept in trendsDataList, while insertGroupData splits each trend
 * into one entry per picture and adds it to the adapter's date groups. The first load starts from
 * onViewCreated through initRv, and every later resume reloads from page one. Tapping a picture
 * maps it back to its trend and picture index for the preview screen, scrolling updates the host
 * activity's time title, and like changes sent from the preview screen are copied into both lists.
 */
package com.evnovik.im.fragment.trends

import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.evnovik.im.R
import com.evnovik.im.activity.MyTrendsActivity
import com.evnovik.im.activity.PreviewTrendsImageActivity
import com.evnovik.im.adapter.trends.MyTrendsAblumAdapter
import com.evnovik.im.base.BaseLateInitFragment
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DataUtils
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.utils.TrendsUtils
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.trend.TrendsAblumModel
import com.evnovik.im.core.model.trend.TrendsModel
import com.evnovik.im.core.response.TrendsPhotoResponse
import com.evnovik.im.helper.TrendsInterface
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.Subscribe

class MyTrendsAblumFragment : BaseLateInitFragment() {

    /**
     * Created in initRv; every later use dereferences it with !!, so callbacks and events depend
     * on initRv having run first.
     */
    private var mAdapter: MyTrendsAblumAdapter? = null
    private val userInfo by lazy {
        AppSharePre.getPersonalInfo()
    }

    /**
     * One entry per trend with its full fileUrl, in server order; the preview screen receives this
     * list, and the tap handler's indices point into it rather than into the adapter's per-picture
     * copies.
     */
    private var trendsDataList: MutableList<TrendsModel> = mutableListOf()

    /**
     * Next page to request; it advances only on a successful response and is reset to 1 before a
     * refresh.
     */
    private var pageNo: Int = 1//页码
    private var pageSize: Int = 15//每页条数栽置

    /**
     * Skips the reload on the first onFragmentResume, since initRv has already requested the first
     * page by then.
     */
    private var isCreate = true

    //加载相册
    private fun loadData(loadType: String) {
        // A loadType of "refresh" clears all lists when the response arrives; any other value
        // appends to them. userInfo!! requires stored personal info.
        TrendsInterface.photosRequest(pageNo, pageSize, userInfo!!.id, object : BaseRequestCallback<TrendsPhotoResponse>() {
            override fun onFailure(code: Int?, msg: String?) {
                super.onFailure(code, msg)
                // The response can arrive after the view is gone; returning here keeps requireView
                // from throwing.
                if (view == null) return
                // The error tip appears only when nothing is displayed yet, so content already
                // loaded stays visible after a failed page.
                if (mAdapter!!.data.size == 0) {
                    requireView().findViewById<TextView>(R.id.tv_tip)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_tip)?.text = getString(R.string.network_anomaly)
                    requireView().findViewById<TextView>(R.id.tv_tip)?.isClickable = true
                }
                ToastUtils.getInstance().shortToast(getString(R.string.network_anomaly))
                // Reports failure so the footer stops its load-more animation.
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(false)
            }

            override fun onSuccess(t: TrendsPhotoResponse) {
                if (view == null) return
                // Clearing only on success keeps the old album on screen until new data replaces
                // it.
                if (loadType == "refresh") {
                    mAdapter!!.adapterMap.clear()
                    mAdapter!!.data.clear()
                    trendsDataList.clear()
                }

                // Advances even when rows is empty, so the next load-more asks for the following
                // page.
                pageNo++
                trendsDataList.addAll(t.rows!!.toList())
                // Uses the adapter's last group, so after a clear the first trend always starts a
                // new group.
                insertGroupData(t.rows!!.toList())
                mAdapter!!.notifyDataSetChanged()
                requireView().findViewById<TextView>(R.id.tv_tip)?.isClickable = false
                if (mAdapter!!.data.size == 0) {
                    requireView().findViewById<TextView>(R.id.tv_tip)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_tip)?.text = getString(R.string.no_trend_data)
                } else {
                    requireView().findViewById<TextView>(R.id.tv_tip)?.visibility = View.GONE
                }
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(true)
            }
        })
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarDarkFont(true).statusBarColorInt(Color.WHITE).init()
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.fragment_trends_timeline, container, false)
    }

    override fun onFragmentResume() {
        super.onFragmentResume()
        // Example: the first resume after creation only flips isCreate to false; every later
        // resume resets pageNo to 1 and reloads with "refresh".
        if (!isCreate) {
            pageNo = 1
            loadData("refresh")
        }
        isCreate = false
    }

    fun initRv() {
        mAdapter = MyTrendsAblumAdapter()
        // activity!! requires the fragment to be attached while the list is set up.
        requireView().findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(activity!!)
        requireView().findViewById<RecyclerView>(R.id.rv).adapter = mAdapter
        mAdapter!!.notifyDataSetChanged()
        mAdapter!!.setSubRvItemClickListener(object : MyTrendsAblumAdapter.OnSubRvItemClickListener {
            override fun onItemClick(
                view: View,
                parentPos: Int,
                childPos: Int
            ) {
                // Finds the first trend whose id equals the tapped picture's fid; if none matches,
                // index 0 is used.
                var indexWorldPos = 0
                for (it in 0 until trendsDataList.size) {
                    if (trendsDataList[it].id == (mAdapter!!.data[parentPos] as TrendsAblumModel).trendsList[childPos].fid) {
                        indexWorldPos = it
                        break
                    }
                }
                // Position of the tapped URL within that trend's URL list, defaulting to 0 when
                // the URL is not found.
                var indexPicPos = 0
                val urlList = TrendsUtils.getUrlList(trendsDataList[indexWorldPos].fileUrl)
                for (it in urlList.indices) {
                    if (urlList[it] == (mAdapter!!.data[parentPos] as TrendsAblumModel).trendsList[childPos].fileUrl) {
                        indexPicPos = it

                        break
                    }
                }
                PreviewTrendsImageActivity.start(
                    activity!!,
                    view as ImageView, trendsDataList, indexWorldPos, indexPicPos,
                    false, null, TrendsModel.IMG_TYPE
                )
            }

        })
        // Casts the host to MyTrendsActivity, so this fragment only works inside that activity.
        requireView().findViewById<RecyclerView>(R.id.rv).addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val manager = recyclerView.layoutManager as LinearLayoutManager
                // If the first visible view or its tv_timeLine is missing, rect stays all zeros
                // and the else branch runs.
                val firstItemView = manager.findViewByPosition(manager.findFirstVisibleItemPosition())
                val tvTimeLine = firstItemView?.findViewById<TextView>(R.id.tv_timeLine)
                val rect = Rect()
                tvTimeLine?.getLocalVisibleRect(rect)
                // A negative top sets the title to the first visible group's time; otherwise the
                // title is cleared, but only while position 0 is first visible.
                if (rect.top < 0) {
                    (activity as MyTrendsActivity).setTimeTitle((mAdapter!!.data[manager.findFirstVisibleItemPosition()] as TrendsAblumModel).time)
                } else {
                    if (manager.findFirstVisibleItemPosition() == 0)
                        (activity as MyTrendsActivity).setTimeTitle("")
                }
            }

        })
        requireView().findViewById<RecyclerView>(R.id.rv).overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        // Pull-to-refresh is off; new data arrives through load-more here and the full reload on
        // resume.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener { loadData("loadMore") }
        // At this point the lists are empty and pageNo is 1, so an append-style load fills the
        // first page.
        loadData("loadMore")
    }

    fun initView() {
        initRv()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Each trend is split into copies that each hold a single picture URL (three URLs give three
     * entries), grouped by dealTimeStr(createDate). Only the last group is checked for a match, so
     * dates A, A, B give groups [A, B], but A, B, A gives a second A group. The list and each
     * createDate must not be null.
     */
    fun insertGroupData(userTrendsDetails: List<TrendsModel>?) {
        for (i in userTrendsDetails!!.indices) {
            val picUrlList = TrendsUtils.getUrlList(userTrendsDetails[i].fileUrl)
            // With no groups yet, there is no last group to compare against, so a new one is
            // always created.
            if (mAdapter!!.data.size == 0) {
                val it = DataUtils.dealTimeStr(userTrendsDetails[i].createDate!!)
                val trendsAblumModel = TrendsAblumModel(it)
                for (tag in picUrlList.indices) {
                    val trendsModel = userTrendsDetails[i].copy(fileUrl = picUrlList[tag])
                    trendsAblumModel.trendsList.add(trendsModel)
                }
                mAdapter!!.data.add(trendsAblumModel)
            } else {
                val it = DataUtils.dealTimeStr(userTrendsDetails[i].createDate!!)
                if (it.equals((mAdapter!!.data[mAdapter!!.data.size-1] as TrendsAblumModel).time)) {
                    for (tag in picUrlList.indices) {
                        val trendsModel = userTrendsDetails[i].copy(fileUrl = picUrlList[tag])
                        (mAdapter!!.data[mAdapter!!.data.size - 1] as TrendsAblumModel).trendsList.add(trendsModel)
                    }

                } else {
                    val it = DataUtils.dealTimeStr(userTrendsDetails[i].createDate!!)
                    val trendsAblumModel = TrendsAblumModel(it)
                    for (tag in picUrlList.indices) {
                        val trendsModel = userTrendsDetails[i].copy(fileUrl = picUrlList[tag])
                        trendsAblumModel.trendsList.add(trendsModel)
                    }
                    mAdapter!!.data.add(trendsAblumModel)
                }
            }
        }
    }

    /**
     * Handles like updates posted by PreviewTrendsImageActivity and ignores all other targets and
     * behaviors.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        if (target.equals("PreviewTrendsImageActivity")) {
            if (behavior.equals("updateLike")) {
                // The "item" extra must be a TrendsModel, or the cast throws.
                val item = messageEvent.bundle.getSerializable("item") as TrendsModel
                // Every trend and every picture copy with a matching fid gets the new likeTag, not
                // only the first match.
                for (it in 0 until trendsDataList.size) {
                    if (trendsDataList[it].fid == item.fid) {
                        trendsDataList[it].likeTag = item.likeTag
                    }
                }
                for (i in 0 until mAdapter!!.data.size) {
                    for (j in 0 until (mAdapter!!.data[i] as TrendsAblumModel).trendsList.size) {
                        if ((mAdapter!!.data[i] as TrendsAblumModel).trendsList[j].fid == item.fid) {
                            (mAdapter!!.data[i] as TrendsAblumModel).trendsList[j].likeTag = item.likeTag
                        }
                    }
                }
            }
        }
    }

}
