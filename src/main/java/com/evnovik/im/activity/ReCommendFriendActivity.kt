/*
 * Shows a list of recommended friends built from the device contact book, and lets the user add
 * one or open a temporary chat with one. onCreate sets up the RecyclerView and then takes one of
 * two paths. If the permission check passes, it requests the permissions again and loads contacts
 * on a worker thread; ContactVersionChecker merges and saves them, and ContactSyncCompleteCallback
 * asks ContactHelper to push updates. Otherwise it goes straight to
 * ContactManager.loadNewContacts, where ContactListUploadCallback either pushes changed contacts
 * or fetches recommendations. Results return as EventBus MessageEvents handled by onMessageEvent,
 * so registering in onCreate must stay paired with unregistering in onDestroy.
 */
package com.evnovik.im.activity

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.contact.ContactLoader
import com.evnovik.contact.ContactManager
import com.evnovik.contact.OnContactsLoadedListener
import com.evnovik.contact.OnContactsUpdateListener
import com.evnovik.contact.sync.ContactMerger
import com.evnovik.im.R
import com.evnovik.im.adapter.RecommendAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.ext.startActivity
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.PermissionHelper
import com.evnovik.im.core.model.AddFriendType
import com.evnovik.im.core.model.CommonRequest
import com.evnovik.im.core.model.ContactPersonVersionModel
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.RecommendModel
import com.evnovik.im.helper.ContactHelper
import com.evnovik.im.helper.Router
import com.evnovik.im.helper.TmpBoxHelper
import com.evnovik.im.views.DividerItemDecoration
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ReCommendFriendActivity : BaseToolbarActivity() {

    /**
     * Rows for the adapter; they are replaced only inside the runOnUiThread block of
     * onMessageEvent, never directly on the EventBus background thread.
     */
    val reCommendList = ArrayList<RecommendModel>()

    companion object {
        fun start(context: Activity) {
            context.startActivity(ReCommendFriendActivity::class.java)
        }
    }

    /**
     * Created on first access in onCreate; both click handlers look up the row by adapter
     * position, so positions must match the current contents of getData().
     */
    private val reCommendAdapter: RecommendAdapter by lazy {
        RecommendAdapter().apply {
            setData(reCommendList)
            setOnItemClickListener(object : RecommendAdapter.OnItemClickListener {
                @SingleClick
                override fun onClickAdd(itemView: View, position: Int) {
                    var data = getData()[position]
                    // Sends the row's numeric id as a string, with the Mobile add-friend type, to
                    // the user search route.
                    Router.searchUser(data.id.toString(), this@ReCommendFriendActivity, AddFriendType.Mobile.type)
                }

                @SingleClick
                override fun onClickSayHi(itemView: View, position: Int) {
                    var tmpRoom = getData()[position]
                    // No screen opens here; the getRoomId branch of onMessageEvent opens the chat
                    // when an event arrives whose receiver matches a row id.
                    TmpBoxHelper.getRoomId(tmpRoom.id.toString())
                }
            })
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_common_recyclerview)
        // Registered before any contact work starts, so events posted during loading or uploading
        // can reach this screen.
        EventBus.getDefault().register(this)
        title = getString(R.string.recommended_friends)
        var rvContent = findViewById<RecyclerView>(R.id.rvCommonList)
        rvContent.layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration = DividerItemDecoration(this, 1)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_vertical_ddd))
        // Indents dividers 46dp from the start edge, converted to pixels for this display.
        dividerItemDecoration.marginStart = DisplayUtils.dp(this, 46f)
        rvContent.addItemDecoration(dividerItemDecoration)
        rvContent.adapter = reCommendAdapter

        var hasPermission = PermissionHelper.checkPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS))
        Log.d("commend", "commend has Permission:" + (hasPermission))
        // When the check passes, the contact book is loaded and versioned first; otherwise loading
        // is skipped and the flow goes directly to loadNewContacts.
        if (hasPermission) getNeedUpLoadContact() else checkGetOrPush()

    }


    private fun checkGetOrPush() {
        //检查是否存在局部更新的联系人 存在则推送 不存在则直接获取推荐人
        ContactManager.getInstance().loadNewContacts(ContactListUploadCallback)
    }

    private fun getNeedUpLoadContact() {
        // Asks again through RxPermissions; a denial falls back to checkGetOrPush, so the screen
        // still ends up requesting recommendations.
        RxPermissions(this).request(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS).subscribe(object : Consumer<Boolean> {
            override fun accept(granted: Boolean) {
                Log.d("commend", "permission allow:" + granted)
                if (granted) {
                    val loader = ContactLoader(ContactVersionChecker)
                    // Loading runs on a new plain Thread off the UI thread, and its results are
                    // handed to ContactVersionChecker.
                    Thread(loader).start()
                } else {
                    checkGetOrPush()
                }
            }
        })
    }


    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops EventBus from delivering events to a destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    /**
     * ASYNC mode delivers on a background thread, so every view or list change below is posted
     * with runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        if (target == "ReCommendActivity") {
            if (behavior == "recommendList") {
                val list = messageEvent.bundle.getParcelableArrayList<RecommendModel>("data")
                // A null or empty list leaves the current rows untouched instead of clearing the
                // screen.
                if (list != null && list.isNotEmpty()) {
                    runOnUiThread {
                        reCommendList.clear()
                        reCommendList.addAll(list)
                        reCommendAdapter.notifyDataSetChanged()
                    }
                }
            } else if (behavior == "recommendUpLoadSuccess") {
                Log.d("phoneNum","activity:推送成功 获取推荐人")
                // Once an upload succeeds, recommendations are requested through ContactHelper.
                ContactHelper.getRecommendContacts();
            }
        }

        if (target == "tmp_chat_box") {
            when (behavior) {
                "getRoomId" -> runOnUiThread {
                    val uid = messageEvent.bundle.getString("receiver")
                    // Linear scan for the first row whose id string equals the receiver; receiver
                    // "42" matches a row with id 42, while no match keeps -1 and returns without
                    // opening a chat.
                    var position = -1
                    for (i in 0 until reCommendAdapter.getData().size) {
                        if (reCommendAdapter.getData()[i].id.toString() == uid) {
                            position = i
                            break
                        }
                    }
                    if (position == -1) return@runOnUiThread
                    var stranger = TmpBoxHelper.getStrangerInfo(this, reCommendAdapter.getData()[position].name, reCommendAdapter.getData()[position].id.toString(),
                            reCommendAdapter.getData()[position].sex.toString(), reCommendAdapter.getData()[position].avatar, reCommendAdapter.getData()[position].uid.toString(), messageEvent.bundle.getLong("roomId"))

                    startActivity(ChatActivity.initIntent(this, stranger, true))
                }
            }
        }
    }


    /**
     * Requires a non-null list because of the !! below; each entry is mapped to a name and phone
     * item, then an empty result fetches recommendations and a non-empty one is pushed instead.
     */
    object ContactListUploadCallback : OnContactsUpdateListener {
        override fun onContactsUpdated(contacts: MutableList<ContactPersonVersionModel>?) {
            var needUpdataList = com.annimon.stream.Stream.of(contacts!!).map(ContactItemMapper).collect(com.annimon.stream.Collectors.toList())
            if (needUpdataList.isNullOrEmpty()) {
                Log.d("phoneNum","activity:获取web推荐人")
                ContactHelper.getRecommendContacts()
            } else {
                Log.d("phoneNum","activity:推送联系人")
                ContactHelper.pushContacts(CommonRequest.ContactModel(needUpdataList))
            }
        }

        object ContactItemMapper : com.annimon.stream.function.Function<ContactPersonVersionModel, CommonRequest.ContactModelItem> {
            override fun apply(t: ContactPersonVersionModel): CommonRequest.ContactModelItem {
                // Blank phones are sent as "0": "  " trims to empty and becomes "0", while " 555 "
                // becomes "555".
                return CommonRequest.ContactModelItem(t.name,
                        if (t.phone.trim().length > 0)
                            t.phone.trim()
                        else
                            "0");
            }
        }
    }


    object ContactVersionChecker : OnContactsLoadedListener {
        override fun onContactsLoaded(contacts: List<ContactPersonVersionModel>) {
            //比较联系人数据版本并保存
            val mergedList: List<ContactPersonVersionModel> = ContactMerger.mergeContacts(contacts)
            // The push is triggered only from ContactSyncCompleteCallback, so it follows the save
            // rather than happening here.
            ContactManager.getInstance().saveContacts(mergedList, ContactSyncCompleteCallback)
        }

        object ContactSyncCompleteCallback : OnContactsUpdateListener {
            override fun onContactsUpdated(contacts: MutableList<ContactPersonVersionModel>?) {
                //进行推送
                Log.d("phoneNum","联系人 运算完毕")
                // Ignores the list it receives and leaves the choice of what to push to
                // ContactHelper.
                ContactHelper.pushNeedUpData()
            }

        }

    }

}
