/*
 * Lets the user pick a group member to become the group's new owner and hands that member back to
 * the calling activity. The caller launches it through start, which puts a GroupInfo under the
 * "groupInfoList" extra. initView reads that GroupInfo and asks the view model for the members of
 * its roomId. The view model's observer fills the adapter, and search text filters the adapter.
 * Confirming the dialog for a tapped member sets RESULT_OK with the member under "result" and
 * finishes; the caller reads it with getResult.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evnovik.im.R
import com.evnovik.im.adapter.TransferGroupAdapter
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.kxt.formatShowName
import com.evnovik.im.viewmodel.TransferGroupViewModel
import com.evnovik.im.views.DividerItemDecoration

class TransferGroupActivity : BaseToolbarActivity() {


    private fun initSearch() {
        searchIconOpen()
        searchToolbar?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchClosed() {

            }

            override fun onQueryTextSubmit(query: String?) {

            }

            // Each text change, including an empty one, is passed straight to the adapter's
            // filter.
            override fun onSearchTextChange(text: String?) {
                adapter.filter.filter(text)
            }

        })
    }


    /**
     * Built on first access, which also wires the RecyclerView, so it must not be touched before
     * onCreate has called setContentView.
     */
    private val adapter: TransferGroupAdapter by lazy {
        TransferGroupAdapter().apply {
            setOnItemClickListener(object: BaseRecyclerViewAdapter.OnItemClickListener{
                override fun onClicked(v: View?, position: Int) {
                    val model = data[position] as GroupMember
                    var me = this@TransferGroupActivity;
                    // The dialog text is the start tip, then the member's display name formatted
                    // with its userId, then the end tip.
                    DialogHelper.showSimpleDialog(
                        me,
                        """${me.getString(R.string.transfer_group_start_tip)}${model.showName.formatShowName(
                            model.userId
                        )}${me.getString(R.string.transfer_group_end_tip)}""",
                        DialogInterface.OnClickListener { dialog, which ->
                            dialog?.dismiss()
                            // The chosen GroupMember travels as a Serializable extra under
                            // "result", the key that getResult reads.
                            val intent = Intent()
                            intent.putExtra("result", model)
                            me.setResult(Activity.RESULT_OK, intent)
                            me.finish()
                        }).show()
                }

            })

            with(findViewById<RecyclerView>(R.id.recyclerView)) {
                val dividerItemDecoration = DividerItemDecoration(this@TransferGroupActivity, 1)
                dividerItemDecoration.setDrawable(this@TransferGroupActivity.getDrawable(R.drawable.divider_vertical_ddd))
                // The divider is indented by 71dp, converted to pixels for this device.
                dividerItemDecoration.setMarginStart(DisplayUtils.dp2px(this@TransferGroupActivity, 71f))
                addItemDecoration(dividerItemDecoration)
                layoutManager = LinearLayoutManager(this@TransferGroupActivity)
                adapter = this@apply
            }
        }
    }

    private val groupInfo: GroupInfo by lazy {
        getGroupInfo(this.intent)
    }

    override fun initView() {
        super.initView()

        val roomId = groupInfo.roomId
        // Touching viewModel here creates it and registers the observer before the member request
        // is issued.
        viewModel.getGroupMembers(roomId)

        initSearch()
    }

    private val viewModel: TransferGroupViewModel by lazy {
        ViewModelProviders.of(this).get(TransferGroupViewModel::class.java).apply {
            // Each emitted list replaces both the adapter's suggestion list and its shown data.
            this.observe(this@TransferGroupActivity, Observer {
                adapter.suggestionList = it
                adapter.data = it
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview_common)
        setTitle(getString(R.string.select_new_owner))
    }

    companion object {

        /**
         * Casts without a check, so an intent without a GroupInfo under "groupInfoList" fails
         * here.
         */
        private fun getGroupInfo(intent: Intent): GroupInfo {
            return intent.getSerializableExtra("groupInfoList") as GroupInfo
        }

        fun getResult(intent: Intent): GroupMember {
            return intent.getSerializableExtra("result") as GroupMember
        }

        fun start(context: Activity, groupInfoList: GroupInfo) {
            val intent = Intent(context, TransferGroupActivity::class.java)
            intent.putExtra("groupInfoList", groupInfoList)
            // Request code 1 is what the caller's onActivityResult receives with this screen's
            // result.
            context.startActivityForResult(intent, 1)
        }

    }
}
