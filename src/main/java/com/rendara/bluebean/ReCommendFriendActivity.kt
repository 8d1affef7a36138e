/*
 * Shows the people recommended from the user's contacts and runs the contact sync that produces
 * them. onCreate registers on EventBus, sets up the list and then starts one of two paths,
 * depending on whether contact permissions are already held. The full path reads the local address
 * book into ContactDaoHelper and calls ContactHelper.pushNeedUpData. The short path, in
 * checkGetOrPush, either pushes newly added contacts or requests recommendations directly. Replies
 * come back through onMessageEvent: an upload success triggers the recommendation fetch, a
 * recommendation list replaces reCommendList, and a room id opens a chat with the matching person.
 */
package com.rendara.bluebean

import adapter.RecommendAdapter
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import com.annimon.stream.Collectors
import com.annimon.stream.Stream
import com.tbruyelle.rxpermissions2.RxPermissions
import com.ixdania.contact.ContactDaoHelper
import com.ixdania.contact.ContactThread
import com.ixdania.contact.QueryAllCallBack
import com.ixdania.contact.QueryCanUpCallBack
import com.ixdania.contact.utils.CheckUtils
import com.rendara.aillo.common.aop.SingleClick
import com.rendara.aillo.common.ext.startActivity
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.common.utils.PermissionHelper
import com.rendara.aillo.core.model.AddFriendType
import com.rendara.aillo.core.model.CommonRequest
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.model.RecommendModel
import helper.ContactHelper
import helper.Router
import helper.TmpBoxHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import views.DividerItemDecoration

/**
 *  @describe 推荐页
 */
class ReCommendFriendActivity : BaseToolbarActivity() {
    companion object {
        fun start(
            context: Activity
        ) {
            // Launches the screen with no extras, so every load starts from the permission check
            // in onCreate.
            context.startActivity(ReCommendFriendActivity::class.java)
        }
    }

    /**
     * Handed to the adapter through setData; onMessageEvent clears and refills it on the UI thread
     * and then calls notifyDataSetChanged.
     */
    private val reCommendList = ArrayList<RecommendModel>()

    /**
     * Lazy, so the adapter is built on first use in onCreate, after the activity exists.
     */
    private val reCommendAdapter by lazy {
        RecommendAdapter().apply {
            setData(reCommendList)
            setOnItemClickListener(object : RecommendAdapter.OnItemClickListener {

                @SingleClick
                override fun onClickAdd(itemView: View, position: Int) {
                    // The recommended item's numeric id is sent as a string, with the Mobile add
                    // type.
                    Router.searchUser(
                        "${data[position].id}",
                        this@ReCommendFriendActivity,
                        AddFriendType.Mobile.type
                    )
                }

                @SingleClick
                override fun onClickSayHi(itemView: View, position: Int) {
                    // Only asks for a room id; the chat opens later, when a tmp_chat_box/getRoomId
                    // event carries back this id as its receiver.
                    TmpBoxHelper.getRoomId("${data[position].id}")
                }

            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_common_recyclerview)

        // Registered before any request starts so no reply event is missed; onDestroy unregisters
        // it.
        EventBus.getDefault().register(this)

        title = getString(R.string.recommended_friends)

        val rvCommonList = findViewById<RecyclerView>(R.id.rvCommonList)
        rvCommonList.layoutManager = LinearLayoutManager(this)
        rvCommonList.addItemDecoration(DividerItemDecoration(this, RecyclerView.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(this@ReCommendFriendActivity, R.drawable.divider_vertical_ddd))
            // The divider is inset by 58 - 12 = 46 dp from the start.
            setMarginStart(DisplayUtils.dp(this@ReCommendFriendActivity, 58F - 12F))
        })

        rvCommonList.adapter = reCommendAdapter

        val hasPermission = PermissionHelper.checkPermissions(
            this,
            arrayOf(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
            )
        )
        Log.d("commend", "commend has Permission:$hasPermission")
        // With permission already held, the full address-book scan runs; otherwise checkGetOrPush
        // works only from data the DAO already holds.
        if (hasPermission) {
            getNeedUpLoadContact()
        } else {
            checkGetOrPush()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Receives the recommended list, the upload result and the temporary chat room id.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(messageEvent: MessageEvent) {
        // ASYNC mode delivers this on a background thread, so every list or UI change below goes
        // through runOnUiThread.
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        if (target == "ReCommendActivity") {
            if (behavior == "recommendList") {
                val data = messageEvent.bundle.getParcelableArrayList<RecommendModel>("data")
                data?.let {
                    // A missing or empty list leaves the current rows unchanged.
                    if (it.isNotEmpty()) {
                        runOnUiThread {
                            reCommendList.clear()
                            reCommendList.addAll(it)
                            reCommendAdapter.notifyDataSetChanged()
                        }
                    }
                }
            } else if (behavior == "recommendUpLoadSuccess") {
                //推送通讯录后 获取推荐人
                Log.d("phoneNum", "activity:推送成功 获取推荐人")
                // Completes the push-then-fetch chain, and its reply arrives here as
                // recommendList.
                ContactHelper.getRecommendContacts()
            }
        }

        if (target == "tmp_chat_box") {
            if (behavior == "getRoomId") {
                runOnUiThread {
                val strangerId = messageEvent.bundle.getString("receiver")
                // Matches on the string form of the id; if the list was replaced and the person is
                // gone, position is -1 and no chat opens.
                val position = reCommendAdapter.data.indexOfFirst { "${it.id}" == strangerId }
                if (position < 0) return@runOnUiThread
                startActivity(
                    ChatActivity.initIntent(
                        this@ReCommendFriendActivity,
                        TmpBoxHelper.getStrangerInfo(
                            context = this@ReCommendFriendActivity,
                            name = reCommendAdapter.data[position].name,
                            id = "${reCommendAdapter.data[position].id}",
                            sex = "${reCommendAdapter.data[position].sex}",
                            avatar = reCommendAdapter.data[position].avatar,
                            roomId = messageEvent.bundle.getLong("roomId"),
                            remark = "${reCommendAdapter.data[position].uid}"
                        ), true
                    )
                )
                }
                return
            }
        }
    }

    /**
     * The Disposable returned by subscribe is not kept, so the result-check lint warning is
     * suppressed.
     */
    @SuppressLint("CheckResult")
    private fun getNeedUpLoadContact() {
        val rxPermissions = RxPermissions(this@ReCommendFriendActivity)
        rxPermissions
            .request(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
            .subscribe { hasPermission ->
                Log.d("commend", "permission allow:$hasPermission")
                if (hasPermission) {
                    //拉取本地通讯录
                    val mThread = ContactThread(
                        QueryAllCallBack {
                            // The queried contacts are compared by data version; the result is
                            // stored with add_All, and its callback then uploads what needs
                            // sending.
                            val resultList = CheckUtils.CompareDatabaseContactPersonDataVersion(it)
                            ContactDaoHelper.getInstance().add_All(
                                resultList,
                                QueryCanUpCallBack {
                                    Log.d("phoneNum", "联系人 运算完毕")
                                    ContactHelper.pushNeedUpData()
                                })
                        })
                    // The contact query runs on a separate plain thread rather than on the thread
                    // that delivers the permission result.
                    Thread(mThread).start()
                } else {
                    // If the user denies the request, only contacts already stored in the DAO are
                    // considered.
                    checkGetOrPush()
                }
            }
    }

    private fun checkGetOrPush() {
        // 获取待上传的新增通讯录列表
        ContactDaoHelper.getInstance().getNewAddData {
            // A trimmed phone is parsed as a Long, e.g. " 123 " becomes 123 and a blank phone
            // becomes 0; any non-digit character makes toLong throw NumberFormatException.
            val pushDataList = Stream.of(it).map {
                CommonRequest.ContactModelItem(
                    name = it.name,
                    phone = if (it.phone.trim().isNotEmpty()) it.phone.trim().toLong() else "0".toLong()
                )
            }.collect(Collectors.toList())

            // is have pushData
            if (pushDataList.isNullOrEmpty()) {
                // With nothing new to send, recommendations are requested at once; otherwise the
                // push goes out, and its success event triggers the fetch.
                Log.d("phoneNum", "activity:获取web推荐人")
                // get recommend
                ContactHelper.getRecommendContacts()
            } else {
                Log.d("phoneNum", "activity:推送联系人")
                // push
                ContactHelper.pushContacts(CommonRequest.ContactModel(pushDataList))
            }
        }
    }
}
