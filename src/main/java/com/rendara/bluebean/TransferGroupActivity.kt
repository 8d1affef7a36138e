/*
 * Lets the user pick a group member to become the group's new owner and returns that choice to the
 * calling screen. start puts the group into the intent and launches for a result with request code
 * 1. initView reads the group back, asks the view model for the room's members and sets up search.
 * The view model's observer fills the adapter with the member list, both as its data and as the
 * source for search suggestions, and typing in the search toolbar filters it. Tapping a member
 * shows a confirmation dialog naming them. Confirming sets RESULT_OK with the member under
 * "result" and finishes, and callers read it through getResult.
 */
package com.rendara.bluebean

import adapter.TransferGroupAdapter
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.common.widget.SearchToolbar
import com.rendara.aillo.core.database.GroupInfo
import com.rendara.aillo.core.database.GroupMember
import viewmodel.TransferGroupViewModel
import views.DividerItemDecoration
import java.io.Serializable

class TransferGroupActivity : BaseToolbarActivity() {
    companion object {
        fun start(context: Activity, info: GroupInfo?) {
            val intent = Intent(context, TransferGroupActivity::class.java)
                    .putExtra("groupInfoList", info as Serializable?)
            context.startActivityForResult(intent, 1)
        }

        private fun getGroupInfo(intent: Intent): GroupInfo {
            return intent.getSerializableExtra("groupInfoList") as GroupInfo
        }

        fun getResult(intent: Intent): GroupMember {
            return intent.getSerializableExtra("result") as GroupMember
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview_common)
        title = getString(R.string.select_new_owner)
    }

    override fun initView() {
        super.initView()
        viewModel.getGroupMembers(groupInfo.roomId)
        initSearch()
    }

    /**
     * Created on first use, in the view model's observer or in search. Building it also attaches
     * the divider, layout manager and adapter to the recycler view, so the layout must already be
     * inflated by then.
     */
    internal val adapter by lazy {
        TransferGroupAdapter().also {
            it.setOnItemClickListener { _, position ->
                val data = it.data[position] as GroupMember
                DialogHelper.showSimpleDialog(this, getString(R.string.transfer_group_start_tip) +
                        data.showName + getString(R.string.transfer_group_end_tip),
                        DialogInterface.OnClickListener { dialog, which ->
                            dialog?.dismiss()
                            setResult(Activity.RESULT_OK,Intent().putExtra("result",data as Serializable))
                            finish()
                        }).show()
            }
            val divider = DividerItemDecoration(this, 1)
            divider.setDrawable(getDrawable(R.drawable.divider_vertical_ddd))
            // Insets the divider 71dp from the start, converted to pixels for this screen.
            divider.setMarginStart(DisplayUtils.dp2px(this, 71f))
            findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(divider)
            with(findViewById<RecyclerView>(R.id.recyclerView)) {
                layoutManager = LinearLayoutManager(this@TransferGroupActivity)
                adapter = it
            }
        }
    }
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(TransferGroupViewModel::class.java).also {
            it.observe(this, Observer {
                adapter.setSuggestionList(it)
                adapter.setData(it)
            })
        }
    }

    private fun initSearch() {
        searchIconOpen()
        searchToolbar?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchTextChange(text: String?) {
                adapter.filter.filter(text)
            }

            override fun onQueryTextSubmit(query: String?) {

            }

            override fun onSearchClosed() {

            }
        })
    }

    private val groupInfo by lazy {
        getGroupInfo(intent)
    }
}
