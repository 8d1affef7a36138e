/*
 * Shows a fixed list of four complaint reasons and lets the user choose one for the friend passed
 * in the intent. The Complete button in the toolbar stays disabled until a row is tapped. Tapping
 * a row clears earlier marks and selects only that row. Complete sends the chosen reason's text
 * with the friend's id through ChatInterface.complaint. It closes the screen after a success
 * toast.
 */
package com.evnovik.im.activity

import com.evnovik.im.R
import com.evnovik.im.adapter.ComplaintAdapter
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.ComplaintModel
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.views.DividerItemDecoration

class ComplaintActivity : BaseToolbarActivity() {

    private val contents by lazy {
        ArrayList<ComplaintModel>().apply {
            add(ComplaintModel(getString(R.string.spreading_inappropriate_content_harasses_me)))
            add(ComplaintModel(getString(R.string.fraudulent_information_for_a_variety_of_reasons)))
            add(ComplaintModel(getString(R.string.making_inappropriate_remarks)))
            add(ComplaintModel(getString(R.string.violation_of_the_terms_of_service_or_privacy_statement)))
        }
    }

    /**
     * The lazy block also finds and sets up the RecyclerView, so the layout must already be set
     * when it first runs. Its first use in this class is setData in initView.
     */
    private val adapter by lazy {
        ComplaintAdapter().apply {
            findViewById<RecyclerView>(R.id.complaint_rv_recyclerview)
                .apply {
                    layoutManager = LinearLayoutManager(this@ComplaintActivity)
                    setHasFixedSize(true)
                    val decoration = DividerItemDecoration(
                        this@ComplaintActivity,
                        1
                    )
                    decoration.setDrawable(getDrawable(R.drawable.divider_vertical_ddd)!!)
                    // Inset each divider 16dp from the start edge, converted to pixels for this
                    // screen.
                    decoration.setMarginStart(DisplayUtils.dp2px(this@ComplaintActivity, 16f))
                    addItemDecoration(decoration)
                }.adapter = this
            setOnItemClickListener(BaseRecyclerViewAdapter.OnItemClickListener { _, position ->
                setRightButtonClickEnable(true)
                // Clear the old mark before selecting, so at most one reason is selected at a
                // time.
                this@apply.clearChoose()
                data[position].isSelect = true
                this@apply.notifyDataSetChanged()
            })
        }
    }
    var friendInfo: FriendInfo? = null
    var userInfo: UserInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint)
    }

    override fun initView() {
        setTitle(getString(R.string.complaint))
        // A missing extra leaves friendInfo null, and the complaint is then sent with a null
        // friend id.
        friendInfo = intent.getSerializableExtra("friendInfoList") as FriendInfo?
        userInfo = AppSharePre.getPersonalInfo()
        setRightButtonClickEnable(false)
        setRightButtonText(getString(R.string.Complete))
        textRightView?.setOnClickListener {
            // Extra guard: nothing is sent while no reason is chosen, even if the button was
            // clicked.
            if (adapter.getChooseCount() == 0) return@setOnClickListener
            complaintToServer()
        }
        adapter.setData(contents)
    }


    private fun complaintToServer() {
        // Sends the chosen reason's content, or null if no item is returned. Only success is
        // handled here, so on failure the screen stays open.
        ChatInterface.complaint(friendInfo?.friend_id, adapter.getChooseItem()?.content, 0, object : BaseRequestCallback<Any>(){
            override fun onSuccess(t: Any) {
                ToastUtils.getInstance().shortToast(getString(R.string.the_complaint_is_successful))
                finish()
            }
        })
    }
}
