/*
 * Shows the call log inside IndexActivity, with an all-calls tab and a missed-calls tab, a
 * multi-select edit mode for deleting entries, and tap-to-call. Tab clicks, resumes and the update
 * message all go through loadData or a tab loader to callLogViewModel.getCallLogs. Results come
 * back through the uiState observer set up in initRv, which fills the adapter and refreshes the
 * empty tip. callsListType is shared state that picks both the query to repeat and the empty-tip
 * text. onViewCreated must run initView first, because it sets the activity field that the toolbar
 * and list setup dereference with !!.
 */
package com.evnovik.im.fragment

import android.animation.AnimatorInflater
import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gyf.immersionbar.ImmersionBar
import com.tbruyelle.rxpermissions2.RxPermissions
import com.evnovik.im.R
import com.evnovik.im.activity.FriendInfoActivity
import com.evnovik.im.activity.IndexActivity
import com.evnovik.im.activity.NewCallsActivity
import com.evnovik.im.activity.SearchCallsActivity
import com.evnovik.im.activity.VoipActivity
import com.evnovik.im.adapter.CallsAdapter
import com.evnovik.im.base.BaseLateInitFragment
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.listener.OnDoubleClickListener
import com.evnovik.im.common.listener.OnUpdateCountListener
import com.evnovik.im.common.utils.CryptoToggle
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.NetworkUtil
import com.evnovik.im.common.utils.PixelUtil
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.CallLog
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.dao.CallLogDao
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.viewmodel.CallLogViewModel
import com.evnovik.im.viewmodel.ViewModelFactory
import com.evnovik.im.views.DividerItemDecoration

import kotlinx.android.synthetic.main.fragment_calls.*

import org.litepal.crud.DataSupport
import org.litepal.crud.callback.FindMultiCallback

class CallsFragment : BaseLateInitFragment() {
    /**
     * 0 means the all-calls tab and 1 means the missed tab. loadData reads it to repeat the
     * current query, and isShowTip reads it to pick the empty text.
     */
    private var callsListType = 0
    /**
     * Set to true by initRv right after its first load, so the next onFragmentResume skips a
     * duplicate load. That resume then clears it, so later resumes reload.
     */
    private var create = false
    internal val callAdapter: CallsAdapter by lazy { CallsAdapter() }
    /**
     * The ViewModel is scoped to this fragment. Being lazy, it is created on first use in initRv.
     */
    private val callLogViewModel: CallLogViewModel by lazy {
        ViewModelProviders.of(this, ViewModelFactory()).get(CallLogViewModel::class.java)
    }

    /**
     * Null until initView casts the host activity. initToolbar and initRv use it with !!, so they
     * must run after that cast.
     */
    private var activity: IndexActivity? = null
    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_calls, container, false)

    private fun initToolbar() {
        ImmersionBar.setTitleBar(this, toolbar)
        toolbar.inflateMenu(R.menu.menu_search_call)
        // The edit entry is an action view, so its TextView is styled and given a click listener
        // directly; the menu click listener below does not handle it.
        val editItem = toolbar.menu?.findItem(R.id.menu_item_edit)?.actionView as TextView
        toolbar.stateListAnimator = AnimatorInflater.loadStateListAnimator(
            context,
            R.animator.appbar_elevation_dp2
        )
        // setPadding takes left, top, right, bottom, so the 20dp value pads the sides and the 10dp
        // value pads the top and bottom.
        val hPad = DisplayUtils.dp2px(context, 10f)
        val vPad = DisplayUtils.dp2px(context, 20f)
        editItem.setPadding(vPad, hPad, vPad, hPad)
        editItem.setOnClickListener { updateMenuState(true) }
        editItem.text = getString(R.string.edit)
        editItem.setBoldText(true)
        editItem.setTextColor(ContextCompat.getColor(context!!, R.color.black))
        editItem.textSize = 15f

        // Only the new-call and search items are handled here. The listener returns false for
        // every item.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_item_call -> NewCallsActivity.start(activity!!)
                R.id.menu_item_search -> SearchCallsActivity.start(activity!!)
            }
            false
        }
        // A double tap on the toolbar smooth-scrolls the list back to the first row.
        val onDoubleClickListener = OnDoubleClickListener()

        onDoubleClickListener.onDoubleClickListener(object :
            OnDoubleClickListener.DoubleClickCallback {
            override fun onDoubleClick() {
                rv.layoutManager?.smoothScrollToPosition(rv, RecyclerView.State(), 0)
            }
        })
        toolbar.setOnTouchListener(onDoubleClickListener)

        tv_all.setBoldText(true)
        tv_missed.setBoldText(true)
        // The all tab starts highlighted, matching the initial callsListType of 0.
        dealTabColor(true)
        // The tab type is set before loading, so later reloads and the empty tip follow the same
        // tab.
        tv_all.setOnClickListener {
            callsListType = 0
            getAllCallsData()
            dealTabColor(true)
        }
        tv_missed.setOnClickListener {
            callsListType = 1
            findMissCall()
            dealTabColor(false)
        }
        tv_cancel.setOnClickListener { updateMenuState(false) }
        tvDelete.setOnClickListener { deleteCalls() }
        tvSelectAll.setOnClickListener { selectText() }
    }

    /**
     * 清空
     */
    private fun clearAdapterData() {
        // Used when the observed list is null or empty, so rows from a previous query do not stay
        // on screen.
        callAdapter.data.clear()
        callAdapter.notifyDataSetChanged()
    }

    private fun selectText() {
        // The label itself holds the toggle state. If it reads "select all", every row is selected
        // and the label flips to "unselect all"; otherwise the selection is cleared and the label
        // flips back.
        if (tvSelectAll.text.toString() == getString(R.string.select_all)) {
            tvSelectAll.text = getString(R.string.unselect_all)
            callAdapter.selectAll()
        } else {
            tvSelectAll.text = getString(R.string.select_all)
            callAdapter.clearSelects2()
        }
        callAdapter.notifyDataSetChanged()
    }

    private fun updateMenuState(isEdit: Boolean) {
        // Switches between the normal and edit layouts and hides all three toolbar items while
        // editing.
        normalLayout.visibility = if (isEdit) View.GONE else View.VISIBLE
        editLayout.visibility = if (isEdit) View.VISIBLE else View.GONE
        toolbar.menu.findItem(R.id.menu_item_search).isVisible = !isEdit
        toolbar.menu.findItem(R.id.menu_item_call).isVisible = !isEdit
        toolbar.menu.findItem(R.id.menu_item_edit).isVisible = !isEdit

        //底部栏跟随普通布局显示或隐藏
        activity?.bottomVisible(normalLayout.visibility)
        callAdapter.setEdit(isEdit)
        tvDelete.visibility = if (isEdit) View.VISIBLE else View.GONE
        // The selection, the select-all label and the count are reset whenever edit mode is
        // entered or left, so no stale selection carries across modes.
        callAdapter.clearSelects()
        tvSelectAll.text = getString(R.string.select_all)
        updateDelete(0)
        callAdapter.notifyDataSetChanged()
    }

    private fun deleteCalls() {
        DialogHelper.showSimpleDialog(
            context!!,
            "${getString(R.string.confirm_delete)}${callAdapter.getSelects()}${getString(R.string.call_delete)}"
        )
        { dialog, _ ->
            val data = callAdapter.data
            // The loop runs backwards because deleteSingleCalls removes the adapter row at that
            // index. With rows 1 and 3 selected, removing 3 first leaves index 1 still valid.
            for (index in data.size - 1 downTo 0) {
                val callLog = data[index] as CallLog
                if (callLog.isSelect) {
                    //删除单条记录
                    deleteSingleCalls(callLog, index)
                }
            }
            callAdapter.notifyDataSetChanged()
            // Leaving edit mode after a delete also clears the selection and resets the count to
            // 0.
            updateMenuState(false)
            dialog.dismiss()
        }.show()
    }


    /**
     * Shared by batch delete and long-press delete. The database rows for the entry's message ids
     * go first, then the adapter row, and then the empty tip is re-checked.
     */
    private fun deleteSingleCalls(callLog: CallLog, index: Int) {
        CallLogDao.delete(ArrayList(callLog.messageIdList))
        CallLogDao.getReadCount()
        callAdapter.remove(index)
        isShowTip()
    }


    /**
     * 加载未接来电
     */
    private fun findMissCall() {
        // Passing true asks for missed calls only. The result arrives through the uiState
        // observer, not as a return value.
        callLogViewModel.getCallLogs(true)
    }


    /**
     * 加载通话记录
     */
    private fun getAllCallsData() {
        // Besides loading, this clears the unread count and the activity's calls badge, which the
        // missed-calls loader does not do.
        callLogViewModel.getCallLogs()

        CallLogDao.updateReadCount()
        activity?.showCallsBadgeView(0)
    }

    private fun initView() {
        activity = getActivity() as IndexActivity?
        initToolbar()
        // initRv registers the observer and triggers the first load, so it runs after the toolbar
        // is wired.
        initRv()
    }


    private fun initRv() {
        // Shadows the nullable field with a non-null local for the permission helper.
        val activity = this@CallsFragment.activity!!
        val rxPermissions = RxPermissions(activity)
        rv.apply {
            DividerItemDecoration(context, 1)
                .apply {
                    setDrawable(context?.getDrawable(R.drawable.divider_vertical_ddd))
                    // The divider starts 78dp (54 + 24) in from the start edge.
                    setMarginStart(
                        DisplayUtils.dp2px(context, 54 + 24f)
                    )
                }.also {
                    addItemDecoration(it)
                }
            layoutManager = LinearLayoutManager(context)
            adapter = callAdapter
            // Child clicks cover the row checkbox, which toggles selection, and the detail icon.
            callAdapter.setOnItemChildClickListener { adapter, view, position ->
                when (view.id) {
                    // The checkbox id comes from the com.rendara.bluebean R class, not this
                    // module's R.
                    com.rendara.bluebean.R.id.cbToggle -> callAdapter.updateEvent(view, position)
                    R.id.iv_detail -> {
                        // The detail icon is ignored while editing.
                        if (callAdapter.isEdit) {
                            return@setOnItemChildClickListener
                        }
                        // Looks up the friend by the row's friend id off the main thread. The
                        // first match opens FriendInfoActivity with mode 1 and the row's message
                        // ids; no match does nothing.
                        DataSupport.where(
                            "friend_id = ?",
                            callAdapter.getFriendId(callAdapter.getItem(position))
                        )
                            .findAsync(FriendInfo::class.java).listen(object : FindMultiCallback {
                                override fun <T : Any> onFinish(t: MutableList<T>?) {
                                    val friendList = t as ArrayList<FriendInfo>

                                    if (friendList.size > 0) {
                                        FriendInfoActivity.start(
                                            this@CallsFragment.context as Activity,
                                            friendList[0],
                                            1,
                                            callAdapter.getData()[position].messageIdList
                                        )
                                    }
                                }

                            })
                    }
                }
            }
            // In edit mode a row tap toggles its selection, like the checkbox. Otherwise it starts
            // a call.
            callAdapter.setOnItemClickListener { adapter, view, position ->
                if (!callAdapter.isEdit) {
                    val callLog = callAdapter.getData()[position] as CallLog
                    val map = DataHelper.getFriendMap()
                    // If the friend map is null or lacks the room id, the tap does nothing.
                    if (map != null) {
                        val roomId = callLog.roomId
                        //过滤出被多加的不存在的好友/群成员
                        if (map.containsKey(roomId)) {
                            // RxPermissions emits one boolean that is true only when every
                            // requested permission was granted.
                            rxPermissions.request(*Constants.MANDATORY_PERMISSIONS)
                                ?.subscribe {
                                    if (it) {
                                        // Without a network, a dialog is shown and no call starts.
                                        if (!NetworkUtil.checkNet(this@CallsFragment.activity!!)) {
                                            DialogHelper.showSimpleDialog(
                                                this@CallsFragment.activity!!,
                                                getString(R.string.network_not_available_now_check_network),
                                                { dialog, _ -> dialog.dismiss() },
                                                false
                                            ).show()
                                            return@subscribe
                                        }
                                        // The contact is looked up normally first, with a fallback
                                        // to FriendInfoDao.getFriendInfoFromCrypto. A fallback
                                        // record gets encrypted from CryptoToggle.crypto(true); a
                                        // normal record has encrypted cleared when
                                        // CryptoToggle.toggle() is true.
                                        var friendInfo = FriendInfoDao.getFriend(roomId)
                                        if (null == friendInfo) {
                                            friendInfo =
                                                FriendInfoDao.getFriendInfoFromCrypto(roomId)
                                            friendInfo?.apply {
                                                encrypted = CryptoToggle.crypto(true)
                                            }
                                        } else if (CryptoToggle.toggle()) {
                                            friendInfo?.encrypted = false
                                        }
                                        // A type of "rtc_audio" starts an audio call; any other
                                        // type starts a video call.
                                        VoipActivity.start(
                                            this@CallsFragment.context!!, ChatHelper.getRtcModelParam(
                                                if (callLog.type == "rtc_audio") "audio" else "video",
                                                friendInfo!!
                                            )
                                        )
                                    } else {
                                        ToastUtils.getInstance()
                                            .shortToast(getString(R.string.please_agree_camera_permissions))
                                    }
                                }
                        }
                    }
                } else {
                    callAdapter.updateEvent(view, position)
                }
            }
            // Outside edit mode, a long press offers deletion of that row. In edit mode it shows
            // nothing.
            callAdapter.setOnItemLongClickListener { adapter, view, position ->
                if (!callAdapter.isEdit) {
                    showClearDialog(position)
                }
                // Outside edit mode the long press is consumed, so no item click follows it.
                return@setOnItemLongClickListener !callAdapter.isEdit
            }

            // The adapter reports each change in the selection count, which drives the delete
            // button and the tip.
            callAdapter.setOnUpdateCountListener(object : OnUpdateCountListener {
                override fun onUpdateCount(count: Int) {
                    updateDelete(count)
                }
            })
        }
        // The edit bar starts in its nothing-selected state.
        updateDelete(0)

        // Both tabs feed this one observer, so the list shows whichever request last produced a
        // result. The observer is bound to the view lifecycle.
        callLogViewModel.uiState.observe(viewLifecycleOwner, Observer {
            if (it.isNullOrEmpty()) {
                clearAdapterData()
            } else {
                callAdapter.setNewData(it)
            }
            isShowTip()
        })
        // The flag is raised before the first load so the following resume does not load again.
        create = true
        getAllCallsData()
    }


    /**
     * Reloads the current tab on each resume except the one right after initRv.
     */
    override fun onFragmentResume() {
        super.onFragmentResume()
        if (!create) {
            loadData()
        }
        create = false
    }

    /**
     * 更新已选数量
     */
    private fun updateDelete(selected: Int) {
        // With a count of 3, the tip shows the format string filled with "3" and delete is
        // enabled. With 0, the tip asks for a selection and delete is disabled and marked
        // selected.
        val text: String
        if (selected > 0) {
            text = getString(R.string.select_count_format, selected.toString())
            tvDelete.isEnabled = true
            tvDelete.isSelected = false
        } else {
            text = getString(R.string.select_calls)
            tvDelete.isEnabled = false
            tvDelete.isSelected = true
        }
        tv_editTip.text = text

    }

    /**
     * 清除当前通话记录
     */
    internal fun showClearDialog(position: Int) {
        // The chooser has one item, so which == 0 means delete. A second confirmation then deletes
        // the row at the position captured when the long press happened.
        val items = arrayOf(getString(R.string.delete))
        DialogHelper.showItemsChooseDialog(context!!, items) { dialog, which ->
            dialog.dismiss()
            if (which == 0) {
                context?.let {
                    DialogHelper.showSimpleDialog(
                        it, getString(R.string.you_sure_delete_call)
                    ) { dialogInterface, _ ->

                        deleteSingleCalls(
                            (callAdapter.getData()[position] as CallLog),
                            position
                        )

                        dialogInterface.dismiss()
                    }.show()
                }
            }
        }.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view must exist first, because initView touches the toolbar and list views.
        initView()
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        // Sets white status and navigation bars with dark status text. fitsSystemWindows comes
        // from PixelUtil.isFitSystem.
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarColorInt(Color.WHITE)
            .navigationBarColorInt(Color.WHITE)
            .fitsSystemWindows(PixelUtil.isFitSystem(activity))
            .init()
    }


    /**
     * Only the "updateCallList" behaviour aimed at "CALLLOGFragment" is handled; it reloads the
     * current tab. Other events stop at super.
     */
    override fun onMessageEvent(messageEvent: MessageEvent) {
        super.onMessageEvent(messageEvent)
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        when (target) {
            "CALLLOGFragment" -> {
                when (behavior) {
                    "updateCallList" -> loadData()
                }
            }
        }
    }

    /**
     * 加载数据
     */
    private fun loadData() {
        // Repeats the query for whichever tab is active, using callsListType.
        if (callsListType == 0) {
            getAllCallsData()
        } else {
            findMissCall()
        }
    }

    private fun isShowTip() {
        // When the adapter is empty, the tip text depends on the tab: no calls at all, or no
        // missed calls.
        if (callAdapter.data.size == 0) {
            tv_tip.visibility = View.VISIBLE
            if (callsListType == 0) {
                tv_tip.text = getString(R.string.no_call)
            } else {
                tv_tip.text = getString(R.string.no_miss_call)
            }
        } else {
            tv_tip.visibility = View.GONE
        }
    }

    private fun dealTabColor(isAll: Boolean) {
        // The active tab is marked selected and shown at 23sp, and the other tab at 16sp.
        tv_all.isSelected = isAll
        tv_all.textSize = if (isAll) 23f else 16f
        tv_missed.isSelected = !isAll
        tv_missed.textSize = if (isAll) 16f else 23f
    }
}
