/*
 * Shows the current user's trend photos as an album grouped by date, fetching pages from
 * TrendsInterface.photosRequest whenever the user pulls to load more. Each page's rows are kept
 * unchanged in trendsDataList for the preview screen, and insertGroupData also splits them into
 * one entry per image URL inside the adapter's date groups. Scrolling sets the host
 * MyTrendsActivity's time title from the group at the top, and tapping an image maps it back to
 * its trend and image index before opening PreviewTrendsImageActivity. Like changes posted from
 * the preview are copied into both lists, and every resume after the first reloads from page one.
 */
package fragment.trends

import adapter.trends.MyTrendsAblumAdapter
import android.annotation.SuppressLint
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
import base.BaseLateInitFragment
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.DataUtils
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.common.utils.TrendsUtils
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.model.UserInfo
import com.rendara.aillo.core.model.trend.TrendsAblumModel
import com.rendara.aillo.core.model.trend.TrendsModel
import com.rendara.aillo.core.response.TrendsPhotoResponse
import com.rendara.bluebean.MyTrendsActivity
import com.rendara.bluebean.PreviewTrendsImageActivity
import com.rendara.bluebean.R
import helper.TrendsInterface
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyTrendsAblumFragment : BaseLateInitFragment() {

    private var mAdapter: MyTrendsAblumAdapter? = null
    /**
     * Next page to request; it only advances after a successful response and is set back to 1
     * before a refresh.
     */
    private var pageNo = 1
    private var pageSize = 15

    /**
     * One entry per trend with all its URLs still in fileUrl; the preview screen gets this list,
     * while the adapter groups hold per-image copies.
     */
    private var trendsDataList = mutableListOf<TrendsModel>()

    /**
     * Read once on first use; loadData dereferences it with !!, so missing personal info throws at
     * the first request.
     */
    private val userInfo : UserInfo? by lazy {
        AppSharePre.getPersonalInfo()
    }

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_trends_timeline, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar
            .with(this)
            .statusBarDarkFont(true)
            .statusBarColorInt(Color.WHITE)
            .init()
    }

    fun initView(){
        initRv()
    }


    @SuppressLint("ClickableViewAccessibility")
    fun initRv(){
        mAdapter = MyTrendsAblumAdapter()
        requireView().findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.rv).adapter = mAdapter
        mAdapter!!.notifyDataSetChanged()

        mAdapter!!.setSubRvItemClickListener(object : MyTrendsAblumAdapter.OnSubRvItemClickListener {
            override fun onItemClick(view: View, groupPosition: Int, childPosition: Int) {
                // Matches the tapped copy's fid against each trend's id; if nothing matches,
                // position stays 0 and the preview opens at the first trend.
                var position = 0
                for(p in 0 until trendsDataList.size){
                    if(trendsDataList[p].id == mAdapter!!.data[groupPosition].trendsList[childPosition].fid){
                        position = p
                        break
                    }
                }
                val fileUrlList = trendsDataList[position].let {
                    TrendsUtils.getUrlList(it.fileUrl)
                }
                // The tapped copy holds a single URL, and its index in the parent's split URL list
                // becomes the starting image, e.g. tapping the second of three images gives
                // imagePosition 1.
                var imagePosition = 0
                for(p in 0 until fileUrlList.size){
                    if(fileUrlList[p] == mAdapter!!.data[groupPosition].trendsList[childPosition].fileUrl){
                        imagePosition = p
                        break
                    }
                }
                PreviewTrendsImageActivity.start(requireActivity(), view as ImageView, trendsDataList, position, imagePosition,
                    false,null, TrendsModel.IMG_TYPE)
            }
        })

        requireView().findViewById<RecyclerView>(R.id.rv).addOnScrollListener(object : RecyclerView.OnScrollListener(){
            @SuppressLint("ClickableViewAccessibility")
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager

                // 可见范围第一个条目位置.
                val firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
                // 可见范围最后一个条目位置.
                val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()

                // 最后一个条目位置
                val lastItemPosition = layoutManager.itemCount - 1

                // Uses the date label of the first, possibly partly visible, group; if that view
                // or label is missing, rect stays all zeros and the else branch runs.
                val itemView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition())
                val tv_timeLine = itemView?.findViewById<TextView>(R.id.tv_timeLine)

                val rect = Rect()
                tv_timeLine?.getLocalVisibleRect(rect)
                // A negative visible-rect top puts that group's time in the activity title;
                // otherwise the title is cleared only while the first group is at the top.
                if(rect.top < 0){
                    (requireActivity() as MyTrendsActivity).setTimeTitle(mAdapter!!.data[layoutManager.findFirstVisibleItemPosition()].time)
                }else {
                    if(layoutManager.findFirstVisibleItemPosition() == 0){
                        (requireActivity() as MyTrendsActivity).setTimeTitle("")
                    }
                }
            }
        })

        requireView().findViewById<RecyclerView>(R.id.rv).overScrollMode = View.OVER_SCROLL_NEVER
        // Pull-to-refresh is off, so load-more is the only paging trigger; full reloads come from
        // onFragmentResume.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener { loadData("loadMore") }

        // The first page is requested as "loadMore" because there is nothing to clear yet.
        loadData("loadMore")
    }

    private fun loadData(loadType : String){
        // A loadType of "refresh" clears the adapter map, the groups and the raw list before
        // appending; any other value only appends.
        TrendsInterface.photosRequest(pageNo,pageSize,userInfo!!.id, object : BaseRequestCallback<TrendsPhotoResponse>(){
            override fun onSuccess(t: TrendsPhotoResponse) {
                // The response can arrive after the view is destroyed, and without this check
                // requireView would throw.
                if(view == null) return
                if(loadType == "refresh"){
                    mAdapter!!.adapterMap.clear()
                    mAdapter!!.data.clear()
                    trendsDataList.clear()
                }

                pageNo ++
                trendsDataList.addAll(t.rows!!.toMutableList())
                // New rows may extend the last existing date group, so a day that spans two pages
                // stays in one group.
                insertGroupData(t.rows!!.toMutableList())
                mAdapter!!.notifyDataSetChanged()
                // The tip only becomes clickable after a failed first load, so a success always
                // switches that off.
                requireView().findViewById<TextView>(R.id.tv_tip)?.isClickable = false
                if(mAdapter!!.data.size == 0){
                    requireView().findViewById<TextView>(R.id.tv_tip)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_tip)?.text = getString(com.ixdania.contact.R.string.no_trend_data)
                }else{
                    requireView().findViewById<TextView>(R.id.tv_tip)?.visibility = View.GONE
                }
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(true)
            }

            override fun onFailure(code: Int?, message: String?) {
                super.onFailure(code, message)
                if(view == null) return
                // Items already loaded stay on screen after a failure; the error tip replaces the
                // list only when nothing has loaded yet.
                if(mAdapter!!.data.size == 0){
                    requireView().findViewById<TextView>(R.id.tv_tip)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_tip)?.text = getString(com.ixdania.contact.R.string.network_anomaly)
                    requireView().findViewById<TextView>(R.id.tv_tip)?.isClickable = true
                }
                ToastUtils.getInstance().shortToast(getString(com.ixdania.contact.R.string.network_anomaly))
                // Ends the load-more state and reports it as unsuccessful, whereas onSuccess
                // passes true.
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(false)
            }
        })
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        when(target){
            "PreviewTrendsImageActivity" -> {
                when(behavior){
                    "updateLike" -> {
                        // Matches on fid in both lists, so every per-image copy of the liked trend
                        // receives the new likeTag along with the original row.
                        val trendsModel = messageEvent.bundle.getSerializable("item") as TrendsModel
                        for(i in 0 until trendsDataList.size){
                            if(trendsDataList[i].fid == trendsModel.fid){
                                trendsDataList[i].likeTag = trendsModel.likeTag
                            }
                        }
                        for(i in 0 until mAdapter!!.data.size){
                            for(j in 0 until mAdapter!!.data[i].trendsList.size){
                                if(mAdapter!!.data[i].trendsList[j].fid == trendsModel.fid){
                                    mAdapter!!.data[i].trendsList[j].likeTag = trendsModel.likeTag
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares each item only with the last group, so input must be in date order to merge. For
     * example, dates A, A, B, A give three groups: A, B, A. Each item adds one copy per URL, and
     * an item with no URLs and a new date still adds an empty group.
     */
    fun insertGroupData(dataList : MutableList<TrendsModel>?){
        dataList!!.forEach{item ->
            val fileUrlList = TrendsUtils.getUrlList(item.fileUrl)
            if(mAdapter!!.data.size == 0){
                //第一次插入
                val trendsAblumModel = TrendsAblumModel(DataUtils.dealTimeStr(item.createDate!!))
                for(i in fileUrlList.indices){
                    // copy keeps every field except fileUrl, which lets fid link each image entry
                    // back to its trend.
                    val trendsModel = item.copy(fileUrl = fileUrlList[i])
                    trendsAblumModel.trendsList.add(trendsModel)
                }
                mAdapter!!.data.add(trendsAblumModel)
            }else{
                if(DataUtils.dealTimeStr(item.createDate!!) == mAdapter!!.data[mAdapter!!.data.size - 1].time){
                    for(i in fileUrlList.indices){
                        val trendsModel = item.copy(fileUrl = fileUrlList[i])
                        mAdapter!!.data[mAdapter!!.data.size - 1].trendsList.add(trendsModel)
                    }
                }else{
                    val trendsAblumModel = TrendsAblumModel(DataUtils.dealTimeStr(item.createDate!!))
                    for(i in fileUrlList.indices){
                        val trendsModel = item.copy(fileUrl = fileUrlList[i])
                        trendsAblumModel.trendsList.add(trendsModel)
                    }
                    mAdapter!!.data.add(trendsAblumModel)
                }
            }
        }
    }


    /**
     * Skips the first onFragmentResume because initRv has already requested page one; every later
     * resume resets paging and reloads the whole list.
     */
    private var isCreate = true
    override fun onFragmentResume() {
        super.onFragmentResume()
        if(!isCreate){
            //刷新列表
            pageNo = 1
            loadData("refresh")
        }
        isCreate = false
    }
}
