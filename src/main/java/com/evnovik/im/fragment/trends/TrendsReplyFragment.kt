/*
 * Shows, in a bottom sheet, the replies to one trend, with each reply's sub-replies nested under
 * it, paged in from TrendsInterface. onViewCreated reads fid and sender from the arguments and
 * seeds the adapter with an optional reply passed in. It then calls loadData, which fetches
 * top-level replies five at a time using the last loaded reply's id as a cursor. Expanding a reply
 * or tapping "look more" calls loadSubReplyData, which fetches sub-replies ten at a time. Writing
 * is handed to TrendsReplyInputFragment, which reports back through EventBus events that
 * onMessageEvent applies to the adapter; totalNum and nowReplyInedex are the state shared between
 * these paths.
 */
package com.evnovik.im.fragment.trends

import com.evnovik.im.adapter.trends.TrendsSubReplyListAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.R as DexterR
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.ixdania.contact.R as ContactR
import com.vanniktech.emoji.EmojiEditText
import com.vanniktech.emoji.EmojiTextView
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.model.trend.TrendsReplyModel
import com.evnovik.im.core.model.trend.TrendsReplySubModel
import com.evnovik.im.core.response.TrendsReplyResponse
import com.evnovik.im.core.response.TrendsSubReplyResponse
import com.rendara.bluebean.R
import de.hdodenhof.circleimageview.CircleImageView
import com.evnovik.im.helper.TrendsInterface
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TrendsReplyFragment : BottomSheetDialogFragment(){

    /**
     * Root inflated in onCreateView; it is kept only so its background can be cleared.
     */
    private var contentView:View?=null
    private var mAdapter: TrendsSubReplyListAdapter? = null

    /**
     * Captured after layout in onStart; hideable is turned off so the sheet cannot be dragged into
     * the hidden state.
     */
    private var mBottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var userInfo : UserInfo? = null
    /**
     * Id of the trend, set from the "fid" argument in onViewCreated; loadData and loadSubReplyData
     * dereference it with !!, so they must not run before that.
     */
    var fid : String?=null
    /**
     * Author of the trend, sent as "receiver" for top-level replies and as "replied" for replies
     * to a comment.
     */
    var sender :String?=null
    /**
     * Group position of the last reply button tapped; the next "insertSubReply" event adds its
     * item to this group, and nothing else updates the index.
     */
    var nowReplyInedex : Int = 0

    /**
     * Next page of top-level replies to request; it starts at 1 and is advanced only on a
     * successful load, so a failed load retries the same page.
     */
    private var pageNo: Int = 1
    private val pageSize: Int = 5
    /**
     * Count shown in the header: replaced by the server total on each loaded page, raised by 1 per
     * inserted reply and lowered by 1 per deleted top-level reply; deleting a sub-reply leaves it
     * unchanged.
     */
    var totalNum :Int = 0

    companion object{
        var TAG:String = "TrendsReplyFragment"

        /**
         * Ignores the context and returns a bare instance; the caller must attach arguments with
         * "fid" and "sender", because onViewCreated reads the arguments with !!.
         */
        fun start(context: Context):TrendsReplyFragment{
            return TrendsReplyFragment()
        }
    }

    /**
     * Re-reads the personal info from AppSharePre on every call and caches it in userInfo; callers
     * dereference the result with !!.
     */
    fun getUserInfo():UserInfo?{
        userInfo = AppSharePre.getPersonalInfo()
        return userInfo
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as BottomSheetDialog
        // Both the activity window and the dialog window use SOFT_INPUT_ADJUST_NOTHING, so the
        // keyboard opened by the input fragment neither resizes nor pans this sheet.
        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        if (dialog != null){
            // design_bottom_sheet is the container that BottomSheetDialog wraps the content in;
            // wrap-content height lets the sheet size itself to the list.
            val bottomSheet = dialog.delegate.findViewById<View>(DexterR.id.design_bottom_sheet)!!
            bottomSheet.layoutParams.height =
                ViewGroup.LayoutParams.WRAP_CONTENT
        }
        val rootView = view!!
        // Posted so it runs after the content view is attached to the sheet container, whose
        // CoordinatorLayout params carry the BottomSheetBehavior being cast out here.
        rootView.post(object : Runnable{
            override fun run() {
                var parent = rootView.parent as View
                parent.setBackgroundColor(Color.TRANSPARENT)
                var params = parent.layoutParams as CoordinatorLayout.LayoutParams
                mBottomSheetBehavior = params.behavior as BottomSheetBehavior<View>
                mBottomSheetBehavior!!.setHideable(false)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so onMessageEvent can receive events
        // across the whole lifetime of the fragment.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        contentView = inflater.inflate(R.layout.fragment_reply_list,container,false)
        // Together with the parent background cleared in onStart, only the layout's own drawables
        // show through the sheet.
        contentView!!.setBackgroundColor(Color.TRANSPARENT)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every entry point reads these two values, so they are taken from the arguments before
        // the first load or click can happen.
        fid = arguments!!.getString("fid")
        sender = arguments!!.getString("sender")

        //输入框默认为隐藏
        requireView().findViewById<EmojiEditText>(R.id.chatInput).visibility = View.GONE
        // Typing happens in TrendsReplyInputFragment; this field stays hidden and unfocusable, and
        // tv_chat only shows the saved draft.
        requireView().findViewById<EmojiEditText>(R.id.chatInput).isFocusable = false

        // A missing avatar is passed as an empty string instead of null.
        requireView().findViewById<CircleImageView>(R.id.iv_avater).loadAvatar(getUserInfo()!!.avatar ?: "")

        // Opens the input as a top-level reply to the trend; the current draft in tv_chat is
        // passed as "hasInput" so the input can restore it, and a "tmpStorage" event writes it
        // back.
        requireView().findViewById<View>(R.id.layout_input).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                var bundle = Bundle()
                bundle.putString("type",TrendsReplyInputFragment.REPLY_TREND)
                bundle.putString("fid", fid)
                bundle.putString("receiver", sender)
                var tmpInputStr = requireView().findViewById<EmojiTextView>(R.id.tv_chat).text.toString()
                bundle.putString("hasInput",tmpInputStr)
                startInputFragment(bundle)
            }
        })

        //朋友圈下栏评论列表
        val adapterList = mutableListOf<TrendsReplyModel>()
        // Optional reply passed in by the caller. If it carries feedReplyModel, that sub-reply is
        // appended to its list, the group is marked expanded and replyNum is recounted from the
        // list: 2 loaded rows plus the feed reply gives replyNum 3.
        if(arguments!!.getSerializable("trendsReply")!=null){
            val item = arguments!!.getSerializable("trendsReply") as TrendsReplyModel
            if(item.feedReplyModel!=null){
                item.hasExpand = true
                item.replyList!!.rows!!.add(item.feedReplyModel!!)
                item.replyNum = item.replyList!!.rows!!.size
            }
            adapterList.add(item)
        }
        // The adapter must exist before initExpandableListView, which attaches it and sets its
        // listener through mAdapter!!.
        mAdapter = TrendsSubReplyListAdapter(adapterList,activity!!)
        initExpandableListView()

        // Shows "(0)" until the first page replaces totalNum with the server total.
        setTotalNum()
        loadData()

        //刷新按钮监听
        requireView().findViewById<TextView>(R.id.tv_tip).setOnClickListener(object :View.OnClickListener{
            // Retry tap; tv_tip is made clickable only after a failed load that left the list
            // empty.
            override fun onClick(v: View?) {
                requireView().findViewById<TextView>(R.id.tv_tip).setVisibility(View.GONE)
                loadData()
            }
        })
    }

    /**
     * Attaches the adapter with a vertical layout, routes group and child clicks and long clicks,
     * and wires load-more to loadData.
     */
    private fun initExpandableListView() {
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = RecyclerView.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.rv_reply).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_reply).adapter = mAdapter
        // Local copy captured by the listener callbacks below.
        var adapter = mAdapter
        mAdapter!!.setOnItemClickListener(object : TrendsSubReplyListAdapter.OnItemClickListener{
            override fun onGroupItemClick(view: View, groupPosition: Int, item: TrendsReplyModel) {
                when (view.id){
                    // Reply to a comment: REPLY_COMMENT with cid set to this reply's id and the
                    // commenter as receiver; the group position is remembered for the later
                    // "insertSubReply" event.
                    R.id.tv_reply->{
                        var bundle = Bundle()
                        bundle.putString("type",TrendsReplyInputFragment.REPLY_COMMENT)
                        bundle.putString("fid", fid)
                        bundle.putString("replied", sender)
                        bundle.putString("receiver", item.sender)
                        bundle.putString("receiverName", item.userName)
                        bundle.putString("cid",item.id)
                        startInputFragment(bundle)
                        nowReplyInedex = groupPosition
                    }
                    // Toggles the group, swapping the label and turning the indicator to 0 or 180
                    // degrees; sub-replies are fetched only when expanding an empty list, with
                    // pageNo reset to 1 so loadSubReplyData replaces rather than appends.
                    R.id.cl_read_reply -> {
                        //展开收起回复内容评论
                        if(adapter!!.isExpand(groupPosition)){
                            adapter!!.collapseGroup(groupPosition);
                            (view.findViewById<View>(R.id.tv_look_reply) as TextView).setText(getString(ContactR.string.read_reply))
                            (view.findViewById<View>(R.id.iv_indicator) as ImageView).setRotation(0f)
                        }else{
                            adapter!!.expandGroup(groupPosition);
                            (view.findViewById<View>(R.id.tv_look_reply) as TextView).setText(getString(ContactR.string.hide_reply))
                            (view.findViewById<View>(R.id.iv_indicator) as ImageView).setRotation(180f)

                            if(item.replyList!!.rows!!.size == 0){
                                item.replyList!!.pageNo = 1
                                loadSubReplyData(groupPosition, item.id!!,null)
                            }
                        }
                    }
                }
            }

            override fun onGroupLongClick(view: View, groupPosition: Int, item: TrendsReplyModel) {
                // Copy is always offered; delete is added only when the current user sent the
                // reply, so any `which` other than 0 means delete.
                var ss = arrayOf<String>(getString(ContactR.string.copy))
                if(item.sender==getUserInfo()!!.id){
                    ss = arrayOf<String>(getString(ContactR.string.copy),getString(ContactR.string.delete))
                }
                DialogHelper.showItemsChooseDialog(activity!!, ss, object : DialogInterface.OnClickListener{
                    override fun onClick(di: DialogInterface?, which: Int) {
                        when(which){
                            0->{
                                val cmb = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                // The comment text is used both as the clip label and as the clip
                                // content.
                                cmb.setPrimaryClip(ClipData.newPlainText(item.content, item.content))
                                di!!.cancel()
                                toast(getString(ContactR.string.successful_copy))
                            }
                            else ->{
                                DialogHelper.showSimpleDialog(activity!!, getString(ContactR.string.sure_delete_comment),object : DialogInterface.OnClickListener{
                                    override fun onClick(di: DialogInterface?, which: Int) {
                                        // On success the count event carries num = sub-reply total
                                        // + 1, covering the reply itself plus its sub-replies: a
                                        // total of 3 sends 4. The group is then removed and
                                        // totalNum lowered by one.
                                        TrendsInterface.deleteReplyRequest(item.fid!!,item.id!!,
                                        object : BaseRequestCallback<Any>(){
                                            override fun onSuccess(t: Any) {
                                                var bundle: Bundle = Bundle()
                                                bundle.putString("action","reduce")
                                                bundle.putInt("num",item.replyList!!.total!!+1)
                                                EventBus.getDefault().post(MessageEvent("trendsReplyInputFragment","updateCommentNum",true,bundle))
                                                adapter!!.deleteGroupData(groupPosition)

                                                totalNum -= 1
                                                setTotalNum()
                                            }

                                            // A failure only goes to the base callback; the list
                                            // and the counts stay as they were.
                                            override fun onFailure(code: Int?, message: String?) {
                                                super.onFailure(code, message)
                                            }
                                        })
                                    }
                                }).show()
                            }
                        }
                    }

                }).show()
            }

            override fun onChildItemClick(view: View, groupPosition: Int,item: TrendsReplySubModel, childPosition: Int) {
                when(view.id){
                    // Loads the next page of sub-replies for the group, keyed by the parent
                    // comment id in cid, with the tapped child's position as the insertion point.
                    R.id.tv_look_more->{
                        loadSubReplyData(groupPosition, item.cid!!, childPosition)
                    }
                    // Same as replying to a top-level reply, but the receiver comes from this
                    // sub-reply; cid still names the parent comment.
                    R.id.tv_reply->{
                        var bundle = Bundle()
                        bundle.putString("type",TrendsReplyInputFragment.REPLY_COMMENT)
                        bundle.putString("fid", fid)
                        bundle.putString("replied", sender)
                        bundle.putString("receiver", item.sender)
                        bundle.putString("receiverName", item.senderName)
                        bundle.putString("cid",item.cid)
                        startInputFragment(bundle)
                        nowReplyInedex = groupPosition
                    }
                }
            }

            override fun onChildLongClick(
                view: View,
                groupPosition: Int,
                item: TrendsReplySubModel,
                childPosition: Int
            ) {
                // Same copy or delete choice as for groups, limited to the current user's own
                // sub-replies.
                var ss = arrayOf<String>(getString(ContactR.string.copy))
                if(item.sender==getUserInfo()!!.id){
                    ss = arrayOf<String>(getString(ContactR.string.copy),getString(ContactR.string.delete))
                }
                DialogHelper.showItemsChooseDialog(activity!!, ss, object : DialogInterface.OnClickListener{
                    override fun onClick(di: DialogInterface?, which: Int) {
                        when(which){
                            0->{
                                val cmb = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cmb.setPrimaryClip(ClipData.newPlainText(item.content, item.content))
                                di!!.cancel()
                                toast(getString(ContactR.string.successful_copy))
                            }
                            else ->{
                                DialogHelper.showSimpleDialog(activity!!, getString(ContactR.string.sure_delete_reply),object : DialogInterface.OnClickListener{
                                    override fun onClick(di: DialogInterface?, which: Int) {
                                        // Deleting a sub-reply removes just that child and posts
                                        // "reduce" without a num; totalNum, which counts top-level
                                        // replies, is left alone.
                                        TrendsInterface.deleteCommentRequest(item.fid!!,item.id!!,
                                            object : BaseRequestCallback<Any>(){
                                                override fun onSuccess(t: Any) {
                                                    adapter!!.deleteChildData(groupPosition,childPosition)

                                                    var bundle: Bundle = Bundle()
                                                    bundle.putString("action","reduce")
                                                    EventBus.getDefault().post(MessageEvent("trendsReplyInputFragment","updateCommentNum",true,bundle))
                                                }

                                                override fun onFailure(code: Int?, message: String?) {
                                                    super.onFailure(code, message)
                                                }
                                            })
                                    }
                                }).show()
                            }
                        }
                    }

                }).show()
            }
        })

        // Each load-more gesture requests the page in pageNo.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener(object : OnLoadMoreListener{
            override fun onLoadMore(it: RefreshLayout) {
                loadData()
            }
        })
    }

    /**
     * Shows the input as a child dialog, tagged with its class's simple name.
     */
    @SingleClick
    fun startInputFragment(bundle: Bundle) {
        TrendsReplyInputFragment.start(context!!,bundle).show(childFragmentManager,TrendsReplyInputFragment::class.java.simpleName)
    }

    /**
     * Cursor paging: from page 2 on, the id of the last group in the adapter is sent as lastId.
     * For example, after page 1 loads 5 groups, pageNo is 2 and lastId is the id of group 4.
     */
    private fun loadData() {
        var lastId: String? = null
        if(pageNo > 1){
            lastId = mAdapter!!.getData().get(mAdapter!!.groupCount - 1).id
        }
        TrendsInterface.getReplyRequest(fid!!, pageNo, pageSize,lastId,
            object : BaseRequestCallback<TrendsReplyResponse>(){
                override fun onSuccess(t: TrendsReplyResponse) {
                    // The response can arrive after the view is destroyed; returning early keeps
                    // requireView from throwing.
                    if (this@TrendsReplyFragment.view == null) return
                    pageNo += 1
                    mAdapter!!.insertGroupData(t.rows!!.toMutableList())

                    // The server total overrides any local adjustments made since the last page.
                    totalNum = t.total!!.toInt()
                    setTotalNum()

                    // A successful load makes the tip non-clickable and shows it only when the
                    // list is still empty.
                    requireView().findViewById<TextView>(R.id.tv_tip).isClickable = false
                    if(mAdapter!!.groupCount == 0){//暂无数据
                        requireView().findViewById<TextView>(R.id.tv_tip)?.visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tv_tip)?.setText(getString(ContactR.string.no_trend_data))
                    }else{
                        requireView().findViewById<TextView>(R.id.tv_tip)?.visibility = View.GONE
                    }

                    // finishLoadMore(true) ends the load-more spinner as a success; the failure
                    // path passes false.
                    requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore(true)
                }

                override fun onFailure(code: Int?, message: String?) {
                    super.onFailure(code, message)
                    if (this@TrendsReplyFragment.view == null) return
                    // The network error tip and its retry tap are shown only when nothing is
                    // loaded; with rows already present, only the spinner stops.
                    if(mAdapter!!.groupCount == 0){//暂无数据
                        requireView().findViewById<TextView>(R.id.tv_tip)?.visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tv_tip)?.setText(getString(ContactR.string.network_anomaly))

                        requireView().findViewById<TextView>(R.id.tv_tip).isClickable = true
                    }
                    requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore(false)
                }
            }
        )
    }

    /**
     * Pages the sub-replies of one group ten at a time. From page 2 on, lastId is the id of the
     * group's last loaded child. On success, page 1 replaces the children and later pages are
     * inserted at childPosition, so childPosition must be non-null unless pageNo is 1; pageNo
     * advances after each success.
     */
    fun loadSubReplyData(groupPosition: Int, cid :String,childPosition: Int?){
        val item = mAdapter!!.getData()!![groupPosition]
        var lastId:String? = null
        if(item.replyList!!.pageNo!! > 1){
            lastId = item.replyList!!.rows!![item.replyList!!.rows!!.size-1].id
        }
        // The reply list object is captured so the callback updates the same group's page counter.
        var pastReplyList: TrendsReplyModel.ReplyList = item!!.replyList!!
        TrendsInterface.getReplyCommentRequest(fid!!,cid, pastReplyList.pageNo, 10,lastId,
            object : BaseRequestCallback<TrendsSubReplyResponse>(){
                override fun onSuccess(t: TrendsSubReplyResponse) {
                    if(pastReplyList.pageNo == null || pastReplyList.pageNo!=1){
                        mAdapter!!.loadMoreChildData(groupPosition, childPosition!!,t.rows!!)
                    }else{
                        mAdapter!!.refreshNewChildData(groupPosition, t.rows!!)
                    }
                    pastReplyList.pageNo = pastReplyList.pageNo!!+1
                }
            }
        )
    }

    /**
     * Header label is the reply string followed by the count in parentheses, e.g. totalNum 12
     * gives reply(12).
     */
    fun setTotalNum(){
        requireView().findViewById<TextView>(R.id.tv_comment_count)?.setText(getString(ContactR.string.reply)+"("+totalNum+")")
    }

    /**
     * 处理回复输入框发来的事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        // Only events whose target is "trendsReplyInputFragment" are acted on; any other behavior
        // with that target, such as updateCommentNum, falls through unchanged.
        var target = messageEvent.target
        var behavior = messageEvent.behavior
        if (target == "trendsReplyInputFragment") {
            // A new top-level reply goes to position 0 and the list scrolls to it. The count rises
            // by one, and the empty tip is refreshed.
            if(behavior == "insertReply"){
                var item = messageEvent.bundle!!.getSerializable("item") as TrendsReplyModel
                mAdapter!!.addGroupData(0,item)
                requireView().findViewById<RecyclerView>(R.id.rv_reply).scrollToPosition(0)
                totalNum+=1
                setTotalNum()
                isDataEmpty()
            }else if(behavior == "insertSubReply"){
                var item = messageEvent.bundle!!.getSerializable("item") as TrendsReplySubModel
                mAdapter!!.getData().get(nowReplyInedex).hasExpand = true
                if(mAdapter!!.getData().get(nowReplyInedex).replyList!!.rows!!.size == 0){
                    mAdapter!!.expandGroup(nowReplyInedex,true)
                }
                mAdapter!!.addChildData(nowReplyInedex,item)
            }
        }
        // Mirrors the draft kept by the input fragment into tv_chat, so the next layout_input tap
        // passes it back as "hasInput".
        if (target == "trendsReplyInputFragment" && behavior == "tmpStorage") {
            requireView().findViewById<EmojiTextView>(R.id.tv_chat)?.setText(messageEvent.bundle!!.getString("hasInput"))
        }
    }

    /**
     * Shows the no_reply_data tip when the adapter holds no groups and hides the tip otherwise.
     */
    fun isDataEmpty(){
        if (mAdapter!!.getData().size == 0) {
            requireView().findViewById<TextView>(R.id.tv_tip).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_tip).setText(getString(ContactR.string.no_reply_data))
        } else {
            requireView().findViewById<TextView>(R.id.tv_tip).visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate.
        EventBus.getDefault().unregister(this)
    }
}
