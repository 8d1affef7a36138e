/*
 * pageNo is the state shared by all requests. initView wires the list and the load-more listener
 * and loads the first page. Each loadPage asks for pageNo, appends the rows, and advances pageNo
 * on success only. Taps on a row or on a child view both go to openNotice.
 */
package com.evnovik.im.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.adapter.SystemHistoryAdapter
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.toast
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.SystemNoticeModel
import com.evnovik.im.core.response.BaseListResponse
import com.evnovik.im.helper.ChatInterface
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * The notices of the official account (room 100011), newest first, ten a page (M4). Pulling up loads
 * the next page; a tap opens the notice (SystemNoticeDetailActivity).
 */
class SystemNoticeHistoryActivity : BaseToolbarActivity() {

    private val adapter = SystemHistoryAdapter()
    /**
     * The next 1-based page to ask for. A failed request leaves it unchanged, so the next pull
     * asks for the same page again.
     */
    private var pageNo = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.system_notification)
        setContentView(R.layout.activity_system_notice_history)
    }

    override fun initView() {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // One object serves as both listeners, so row and child taps behave the same.
        val open = object : BaseRecyclerViewAdapter.OnItemClickListener, BaseRecyclerViewAdapter.OnItemChildClickListener {
            override fun onClicked(view: View, position: Int) = openNotice(position)
            override fun onItemChildClick(view: View, position: Int) = openNotice(position)
        }
        adapter.setOnItemClickListener(open)
        adapter.setOnItemChildClickListener(open)
        val refresh = findViewById<SmartRefreshLayout>(R.id.srl_refresh)
        // Pull-down refresh is off; the list only grows by load-more.
        refresh.setEnableRefresh(false)
        refresh.setOnLoadMoreListener { loadPage() }
        loadPage()
    }

    private fun openNotice(position: Int) {
        val notice = adapter.data[position]
        // A notice without an id opens nothing; a missing title is passed as empty.
        SystemNoticeDetailActivity.start(this, notice.id ?: return, notice.title ?: "")
    }

    private fun loadPage() {
        ChatInterface.getSystemNoticeHistoryList(pageNo.toString(), object : BaseRequestCallback<BaseListResponse<SystemNoticeModel>>() {
            override fun onSuccess(t: BaseListResponse<SystemNoticeModel>) {
                // Null rows count as an empty page, which still advances pageNo and, since 0 is
                // below PAGE_SIZE, ends load-more.
                val rows = t.rows ?: emptyList()
                val refresh = findViewById<SmartRefreshLayout>(R.id.srl_refresh)
                // Ended on both paths so the footer can start another load.
                refresh.finishLoadMore()
                adapter.addData(rows)
                // For example, 10 rows keep load-more on and ask for page 2 next; 7 rows turn it
                // off.
                pageNo++
                // A short page is the last one.
                if (rows.size < PAGE_SIZE) refresh.setEnableLoadMore(false)
            }

            override fun onFailure(code: Int?, message: String?) {
                findViewById<SmartRefreshLayout>(R.id.srl_refresh).finishLoadMore()
                message?.let { toast(it) }
            }
        })
    }

    companion object {
        /**
         * The short-page test compares against this, so it has to match the server's page size.
         */
        private const val PAGE_SIZE = 10

        fun start(context: Context) {
            context.startActivity(Intent(context, SystemNoticeHistoryActivity::class.java))
        }
    }
}
