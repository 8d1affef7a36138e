/*
 * Shows a paged list of trend notifications and lets the user clear all of them, delete one, or
 * open the reply thread behind one. `initRv` wires the adapter and the refresh layout, then starts
 * the first load. `loadData` fetches pages and either appends rows or replaces the list. The
 * adapter's data list and `pageNo` are shared by every callback: positions in that list drive
 * single deletes, and its last item supplies the cursor for the next page. Each server call
 * reports back through a `BaseRequestCallback`, and only its success branch changes the list.
 */
package com.rendara.bluebean

import adapter.trends.TrendsMessageNoticeAdapter
import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseToolbarActivity
import com.rendara.aillo.common.ext.setBoldText
import com.rendara.aillo.common.ext.startActivity
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.trend.TrendsNotifyModel
import com.rendara.aillo.core.model.trend.TrendsReplyModel
import com.rendara.aillo.core.response.TrendsNotifyResponse
import fragment.trends.TrendsReplyFragment
import helper.TrendsInterface
import kotlinx.android.synthetic.main.activity_trends_message_notice.*
import java.util.ArrayList

/**
 * Description 消息通知列表页面
 **/
class TrendsNoticeActivity : BaseToolbarActivity() {

    /**
     * Starts with an empty list and is built on first access; all list changes go through this
     * adapter's `data`.
     */
    private val mAdapter by lazy {
        TrendsMessageNoticeAdapter(ArrayList())
    }
    /**
     * The page number the next load-more asks for. A load-more sets it to the server's returned
     * page plus one, and a refresh sets it to 2.
     */
    private var pageNo = 1
    private var pageSize = 15

    companion object {
        fun start(context: Activity) {
            context.startActivity(TrendsNoticeActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trends_message_notice)
        val title = getString(R.string.trend_message_notice)
        setTitle(title)
    }

    override fun initView() {
        initRv()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_clear, menu)

        //设置清空按钮
        val menuItem = menu.findItem(R.id.menu_clear)
        // Clicks are taken by this action view's own listener rather than the menu item, so the
        // item must have a `TextView` action view.
        val tvTitle = menuItem?.actionView as TextView
        val paddingV = DisplayUtils.dp2px(this, 10f)
        val paddingH = DisplayUtils.dp2px(this, 20f)
        tvTitle.setPadding(paddingH, paddingV, paddingH, paddingV)
        tvTitle.text = getString(R.string.clear)
        tvTitle.setBoldText(true)
        tvTitle.setTextColor(ContextCompat.getColor(this, R.color.black))
        tvTitle.textSize = 15f
        // Asks for confirmation first. Only when the server reports success is the local list
        // emptied and the dialog dismissed; on failure the list is kept and a toast is shown.
        tvTitle.setOnClickListener {
            DialogHelper.showSimpleDialog(this,
                    getString(R.string.you_sure_delete_notify),
                    DialogInterface.OnClickListener { dialog, _ ->
                        TrendsInterface.clearTrendsNotifyRequest(object : BaseRequestCallback<Any>() {
                            override fun onSuccess(t: Any) {
                                mAdapter.data.clear()
                                mAdapter.notifyDataSetChanged()
                                dialog.dismiss()
                                ToastUtils.getInstance().shortToast(getString(R.string.clear_success))
                            }

                            override fun onFailure(code: Int?, message: String?) {
                                super.onFailure(code, message)
                                ToastUtils.getInstance().shortToast(getString(R.string.clear_failure))
                            }
                        })
                    }).show()
        }

        // Returning false leaves toolbar item clicks unconsumed; clearing is triggered only by the
        // `TextView` listener above.
        getTbNavigation()!!.setOnMenuItemClickListener {
            return@setOnMenuItemClickListener false
        }
        return super.onCreateOptionsMenu(menu)
    }

    fun initRv() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        val list = ArrayList<TrendsNotifyModel>()

        recyclerView.adapter = mAdapter
        // Begins empty; the load at the end of this method fills it.
        mAdapter.setNewData(list)

        // The index order matters: `which` 0 means delete and 1 means cancel in the dialog below.
        val ss = arrayOf(getString(R.string.delete), getString(R.string.cancel))
        //删除消息通知
        mAdapter.setOnItemLongClickListener { adapter, view, position ->
            DialogHelper.showItemsChooseDialog(this, ss, DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    0 -> {
                        val notify = mAdapter.getItem(position)!!
                        // `position` is taken at the time of the long press, and the row at that
                        // index is removed only after the server confirms.
                        TrendsInterface.deleteTrendsNotifyByIdRequest(notify.id!!, object : BaseRequestCallback<Any>() {
                            override fun onSuccess(t: Any) {
                                mAdapter.data.removeAt(position)
                                mAdapter.notifyItemRemoved(position)
                                // Rebinds the rows after the removed one so their positions are
                                // current. For example, removing position 3 from 10 rows leaves 9,
                                // so positions 3 to 8 (a count of 6) are refreshed.
                                mAdapter.notifyItemRangeChanged(position, mAdapter.data.size - position)
                                ToastUtils.getInstance().shortToast(getString(R.string.delete_success))
                                dialog.dismiss()
                            }

                            override fun onFailure(code: Int?, message: String?) {
                                super.onFailure(code, message)
                                ToastUtils.getInstance().shortToast(getString(R.string.delete_failure))
                            }
                        })
                    }
                    1 -> {
                        dialog.dismiss()
                    }
                }
            }).show()
            return@setOnItemLongClickListener true
        }

        //跳转
        mAdapter.setOnItemClickListener { adapter, view, position ->
            val notifyModel = mAdapter.data[position]
            //0.动态评论 1.动态评论回复 2.系统通知
            val type = notifyModel.type
            //判断是否是系统消息
            if (type == 2) {
                // Type 2 notices are system notices and have no comment to open.
                return@setOnItemClickListener
            }
            //判断消息是否被删除
            val deleted = notifyModel.deleted
            // The `deleted` flag must be non-null. When it is true, the user only sees a dialog
            // that cannot be cancelled, and no request is sent.
            if (deleted!!) {
                DialogHelper.showSimpleDialog(
                        this,
                        getString(R.string.comment_has_been_deleted),
                        DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                        }, false).show()
                return@setOnItemClickListener
            }
            var commentId = ""
            var subCommentId = ""
            val fid = notifyModel.fid
            // Type 0 uses `typeId` as the comment and leaves the sub-comment empty. Type 1 uses
            // `parentId` as the comment and `typeId` as the sub-comment. Any other type sends two
            // empty strings.
            if (type == 0) {
                commentId = notifyModel.typeId!!
            } else if (type == 1) {
                commentId = notifyModel.parentId!!
                subCommentId = notifyModel.typeId!!
            }

            TrendsInterface.getTopReplyRequest(fid, commentId, subCommentId, object : BaseRequestCallback<TrendsReplyModel>() {

                override fun onSuccess(t: TrendsReplyModel) {
                    // The fragment receives the server's `fid` and `sender` plus the whole reply
                    // model under the key "trendsReply".
                    val replyFragment = TrendsReplyFragment.start(this@TrendsNoticeActivity)
                    val bundle = Bundle()
                    //动态fid
                    bundle.putString("fid", t.fid)
                    bundle.putString("sender", t.sender)
                    bundle.putSerializable("trendsReply", t)
                    replyFragment.arguments = bundle
                    replyFragment.show(this@TrendsNoticeActivity.supportFragmentManager, TrendsReplyFragment::class.java.simpleName)
                }

                override fun onFailure(code: Int?, message: String?) {
                    super.onFailure(code, message)
                    // Code 7001 shows the same deleted-comment dialog as the local flag. Other
                    // codes get only the base failure handling.
                    if (code != null && code == 7001) {
                        DialogHelper.showSimpleDialog(this@TrendsNoticeActivity,
                                getString(R.string.comment_has_been_deleted),
                                DialogInterface.OnClickListener { dialog, _ ->
                                    dialog.dismiss()
                                }, false).show()
                    }
                }
            })
        }

        // A pull to refresh always asks for page 1, which is sent without a cursor.
        refreshLayout.setOnRefreshListener { refreshLayout ->
            loadData(1, "refresh")
        }

        refreshLayout.setOnLoadMoreListener { refreshLayout ->
            loadData(pageNo, "loadMore")
        }
        // The first load is a load-more with `pageNo` 1, so its rows are appended to the empty
        // list.
        loadData(pageNo, "loadMore")

    }

    /**
     * Requests page `pn`. `loadType` must be "loadMore" or "refresh", because any other value is
     * ignored by both callbacks.
     */
    fun loadData(pn: Int, loadType: String) {
        var lastId: String? = null
        // Past page 1, the id of the last loaded row is sent alongside the page number. On an
        // empty list it stays null.
        if (pn > 1) {
            //最后一条id
            lastId = mAdapter.data.lastOrNull()?.id
        }
        TrendsInterface.getTrendsNoticeRequest(pn, pageSize, lastId, object : BaseRequestCallback<TrendsNotifyResponse>() {

            override fun onSuccess(t: TrendsNotifyResponse) {
                if (loadType == "loadMore") {
                    // A returned `pageNo` of 1 makes the next load-more ask for 2. An empty page
                    // still advances the counter and shows the no-more-data toast.
                    pageNo = t.pageNo!! + 1
                    val rows = t.rows
                    mAdapter.addData(mAdapter.data.size, rows!!)
                    refreshLayout.finishLoadMore(true)
                    if (rows.isEmpty()) {
                        ToastUtils.getInstance().shortToast(getString(com.rendara.bluebean.R.string.no_more_data))
                    }
                } else if (loadType == "refresh") {
                    // Page 1 has just replaced the list, so the next load-more continues at page
                    // 2.
                    pageNo = 2
                    mAdapter.setNewData(t.rows!!)
                    refreshLayout.finishRefresh(true)
                }
            }

            override fun onFailure(code: Int?, message: String?) {
                super.onFailure(code, message)
                // Only the loading indicator is closed, marked as failed. `pageNo` is unchanged,
                // so a retry asks for the same page again.
                if (loadType == "loadMore") {
                    refreshLayout.finishLoadMore(false)
                } else if (loadType == "refresh") {
                    refreshLayout.finishRefresh(false)
                }

            }

        })
    }
}
