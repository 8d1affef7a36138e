/*
 * Shows the user's trend notices in a paged list with pull-to-refresh and load-more, and lets the
 * user open, delete or clear them. initView hands off to initRv, which wires the adapter and its
 * listeners and then starts the first load through loadData. loadData asks TrendsInterface for a
 * page and either appends the rows or replaces the list; the activity's pageNo field is the state
 * shared between the refresh, load-more and initial loads. Delete and clear change the adapter
 * only after the server reports success.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.evnovik.im.R
import com.evnovik.im.adapter.trends.TrendsMessageNoticeAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.ext.startActivity
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.trend.TrendsNotifyModel
import com.evnovik.im.core.model.trend.TrendsReplyModel
import com.evnovik.im.core.response.TrendsNotifyResponse
import com.evnovik.im.fragment.trends.TrendsReplyFragment
import com.evnovik.im.helper.TrendsInterface
import kotlinx.android.synthetic.main.activity_trends_message_notice.*

class TrendsNoticeActivity : BaseToolbarActivity() {

    // Next page to request. The response's pageNo plus one sets it after each load-more, and it is
    // set to 2 after a refresh.
    private var pageNo = 1
    private var pageSize = 15
    // Built lazily and starts empty. The listeners and loadData all read and change this same
    // instance.
    private val mAdapter by lazy {
        TrendsMessageNoticeAdapter(arrayListOf())
    }

    companion object {
        fun start(context: Activity) {
            context.startActivity(TrendsNoticeActivity::class.java)
        }
    }

    override fun initView() {
        initRv()
    }

    fun initRv() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager

        val mData: ArrayList<TrendsNotifyModel> = arrayListOf()
        recyclerView.adapter = mAdapter
        mAdapter.setNewData(mData)

        // The option order matters: index 0 is delete and index 1 is cancel, matching the `which`
        // branches below.
        val ss = arrayOf(getString(R.string.delete), getString(R.string.cancel))
        mAdapter.onItemLongClickListener = BaseQuickAdapter.OnItemLongClickListener { _, _, position ->
            val dialog = DialogHelper.showItemsChooseDialog(this@TrendsNoticeActivity, ss, DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    0 -> {
                        // The row comes from the position captured when the long-press happened,
                        // and both the item and its id are forced non-null.
                        val id = mAdapter.getItem(position)!!.id!!
                        TrendsInterface.deleteTrendsNotifyByIdRequest(id
                                , object : BaseRequestCallback<Any>() {
                            override fun onSuccess(data: Any) {
                                // Rows are removed locally only after the server confirms. The
                                // range refresh rebinds every row after the removed one: with 10
                                // rows, deleting position 3 leaves 9 and refreshes 9 - 3 = 6 rows.
                                mAdapter.data.removeAt(position)
                                mAdapter.notifyItemRemoved(position)
                                mAdapter.notifyItemRangeChanged(position, mAdapter.data.size - position)
                                ToastUtils.getInstance().shortToast(getString(R.string.delete_success))
                                dialog.dismiss()
                            }

                            override fun onFailure(error: Int?, msg: String?) {
                                // On failure only a toast is shown and the chooser dialog stays
                                // open.
                                super.onFailure(error, msg)
                                ToastUtils.getInstance().shortToast(getString(R.string.delete_failure))
                            }
                        })
                    }
                    1 -> {
                        dialog.dismiss()
                    }
                }
            })
            dialog.show()
            true
        }

        mAdapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            val model = mAdapter.data[position] as TrendsNotifyModel
            // type 2 notices cannot be opened
            if (model.type != 2) {
                // deleted is forced non-null. A deleted notice shows an informational dialog
                // instead of requesting its reply.
                if (model.deleted!!) {
                    DialogHelper.showSimpleDialog(this@TrendsNoticeActivity, getString(R.string.comment_has_been_deleted), DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    }, false).show()
                } else {
                    val fid = model.fid
                    var blgSearchId: String = ""
                    var curSearchId: String = ""
                    // The ids sent depend on type. Type 0 sends typeId as blgSearchId with an
                    // empty curSearchId. Type 1 sends parentId and typeId. Any other type except 2
                    // sends two empty strings.
                    if (model.type == 0) {
                        blgSearchId = model.typeId!!
                    } else if (model.type == 1) {
                        blgSearchId = model.parentId!!
                        curSearchId = model.typeId!!
                    }
                    TrendsInterface.getTopReplyRequest(fid, blgSearchId, curSearchId, object : BaseRequestCallback<TrendsReplyModel>() {
                        override fun onSuccess(data: TrendsReplyModel) {
                            // The sheet gets fid and sender as separate strings plus the whole
                            // model serialized, and it is tagged with the fragment's simple class
                            // name.
                            val replyFragment = TrendsReplyFragment.start(this@TrendsNoticeActivity)
                            val bundle = Bundle()
                            bundle.putString("fid", data.fid)
                            bundle.putString("sender", data.sender)
                            bundle.putSerializable("trendsReply", data)
                            replyFragment.arguments = bundle
                            replyFragment.show(supportFragmentManager, TrendsReplyFragment::class.java.simpleName)
                        }

                        override fun onFailure(error: Int?, msg: String?) {
                            super.onFailure(error, msg)
                            // Only code 7001 is treated as a deleted comment. Other failures get
                            // only the base callback's handling.
                            if (error != null && error == 7001) {
                                DialogHelper.showSimpleDialog(this@TrendsNoticeActivity, getString(R.string.comment_has_been_deleted), DialogInterface.OnClickListener { dialog, _ ->
                                    dialog.dismiss()
                                }, false).show()
                            }
                        }
                    })
                }
            }
        }

        // 刷新
        refreshLayout!!.setOnRefreshListener {
            // A refresh always asks for page 1, whatever pageNo holds.
            loadData(1, "refresh")
        }

        // 加载更多
        refreshLayout!!.setOnLoadMoreListener {
            loadData(pageNo, "loadMore")
        }

        // The first load goes through the load-more path, so its rows are appended to the empty
        // list and pageNo becomes the response page plus one.
        loadData(pageNo, "loadMore")
    }

    fun loadData(pageNo: Int, loadType: String) {
        var lastId: String? = null
        // The cursor is sent only for pages after the first when rows exist, and it is the id of
        // the last row. For example, pageNo 3 with 30 loaded rows sends the id of the row at index
        // 29.
        if (pageNo > 1 && mAdapter.data.isNotEmpty()) {
            lastId = (mAdapter.data[mAdapter.data.size - 1] as TrendsNotifyModel).id
        }
        TrendsInterface.getTrendsNoticeRequest(pageNo, pageSize, lastId, object : BaseRequestCallback<TrendsNotifyResponse>() {

            override fun onSuccess(data: TrendsNotifyResponse) {
                if (loadType == "loadMore") {
                    // The next page comes from the server's echoed pageNo: a response with pageNo
                    // 2 makes the next request ask for 3. Rows are appended at the end of the
                    // list.
                    this@TrendsNoticeActivity.pageNo = data.pageNo!! + 1
                    mAdapter.addData(mAdapter.data.size, data.rows!!)
                    refreshLayout!!.finishLoadMore(true)
                    // An empty page is still appended, which changes nothing, and the load-more
                    // indicator is closed as successful before the no-more-data toast.
                    if (data.rows!!.isEmpty()) {
                        ToastUtils.getInstance().shortToast(getString(R.string.no_more_data))
                    }
                } else if (loadType == "refresh") {
                    // A refresh replaces the whole list with page 1, so the next load-more asks
                    // for page 2.
                    this@TrendsNoticeActivity.pageNo = 2
                    mAdapter.setNewData(data.rows!!)
                    refreshLayout!!.finishRefresh(true)
                }
            }

            override fun onFailure(error: Int?, msg: String?) {
                super.onFailure(error, msg)
                // Failure closes the matching indicator as unsuccessful. pageNo is left unchanged,
                // so the next attempt asks for the same page.
                if (loadType == "loadMore") {
                    refreshLayout!!.finishLoadMore(false)
                } else if (loadType == "refresh") {
                    refreshLayout!!.finishRefresh(false)
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // recyclerView and refreshLayout are synthetic views resolved from this layout.
        setContentView(R.layout.activity_trends_message_notice)
        setTitle(getString(R.string.trend_message_notice))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_clear, menu)
        val menuClear = menu.findItem(R.id.menu_clear)
        // The clear item's action view is forced to a TextView and styled in code.
        val tvClear = menuClear?.actionView as TextView
        // Padding is 10dp top and bottom and 20dp left and right, converted to pixels.
        val vw = DisplayUtils.dp2px(this, 10f)
        val hw = DisplayUtils.dp2px(this, 20f)
        tvClear.setPadding(hw, vw, hw, vw)
        tvClear.text = getString(R.string.clear)
        tvClear.setBoldText(true)
        tvClear.setTextColor(ContextCompat.getColor(this, R.color.black))
        tvClear.textSize = 15f
        // Clicking asks for confirmation first. The list is emptied and the dialog dismissed only
        // after the clear request succeeds; on failure only a toast is shown.
        tvClear.setOnClickListener {
            DialogHelper.showSimpleDialog(this@TrendsNoticeActivity
                    , getString(R.string.you_sure_delete_notify)
                    , DialogInterface.OnClickListener { dialog, _ ->
                TrendsInterface.clearTrendsNotifyRequest(object : BaseRequestCallback<Any>() {
                    override fun onSuccess(data: Any) {
                        mAdapter.data.clear()
                        mAdapter.notifyDataSetChanged()
                        dialog.dismiss()
                        ToastUtils.getInstance().shortToast(getString(R.string.clear_success))
                    }

                    override fun onFailure(error: Int?, msg: String?) {
                        super.onFailure(error, msg)
                        ToastUtils.getInstance().shortToast(getString(R.string.clear_failure))
                    }
                })
            }).show()
        }
        // Toolbar menu clicks are reported as unhandled. Clearing runs from the action view's own
        // click listener above.
        getTbNavigation()!!.setOnMenuItemClickListener { false }
        return super.onCreateOptionsMenu(menu)
    }
}
