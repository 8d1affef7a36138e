/*
 * Shows group-management settings for the GroupInfo passed in the launching intent under
 * "groupInfoList": an approve-invitations switch, an add-friend switch, and links to ownership
 * transfer and the managers list. initView pushes that GroupInfo into a DataViewModel, whose
 * observer sets the switch states and installs their click handlers. Each click flips the switch
 * at once, calls the server, and flips it back on failure. On success it updates the shared
 * groupInfo, saves it and sets result 1 carrying the updated object. A RESULT_OK from a screen
 * opened here is passed on to this screen's caller, and this screen then finishes.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.utils.GroupInterface
import com.evnovik.im.common.widget.Switch
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.viewmodel.DataViewModel

class GroupManagerActivity : BaseToolbarActivity() {

    /**
     * Read from the intent on first access; getGroupInfo throws if the extra is missing, so this
     * must not be touched for an intent built with a null group.
     */
    val groupInfo by lazy { getGroupInfo(intent) }

    /**
     * The observer is only registered when viewModel is first accessed, which happens at the
     * assignment in initView.
     */
    private val viewModel by lazy {
        DataViewModel<GroupInfo>().apply {
            observe(this@GroupManagerActivity, Observer {
                // Uses the activity's groupInfo rather than the observed value, so both must
                // describe the same group.
                findViewById<TextView>(R.id.tvTransferOwnership).visibility = if (groupInfo.isThousandsFlag) View.GONE else View.VISIBLE

                // Only a string that toBoolean reads as true (case-insensitive "true") checks the
                // switch; null or anything else leaves it unchecked.
                findViewById<Switch>(R.id.switchApproveInvitations).isChecked = it.isInviteSwitch?.toBoolean() ?: false
                // "0" means adding friends is allowed; any other value, null included, shows the
                // switch off.
                findViewById<Switch>(R.id.switchAddFriend).isChecked = it.isForbidAdd == "0"

                findViewById<Switch>(R.id.switchApproveInvitations).setOnClickListener { _ ->
                    val check = !findViewById<Switch>(R.id.switchApproveInvitations).isChecked
                    findViewById<Switch>(R.id.switchApproveInvitations).isChecked = check
                    // Only the room id is sent, so the final invite state comes from the returned
                    // GroupInfo, not from check.
                    ChatInterface.setGroupInvite(it.roomId, object : BaseRequestCallback<GroupInfo>() {
                        override fun onFailure(integer: Int?, errorMessage: String?) {
                            super.onFailure(integer, errorMessage)
                            findViewById<Switch>(R.id.switchApproveInvitations).isChecked = !check
                        }

                        override fun onSuccess(t: GroupInfo) {
                            val isInvite = t.isInviteSwitch
                            // A null or non-"true" server value produces a toggle message with
                            // false.
                            if (isInvite != null && isInvite.toBoolean()) {
                                ChatHelper.createInviteToggleMessage(groupInfo.roomId, true)
                            } else {
                                ChatHelper.createInviteToggleMessage(groupInfo.roomId, false)
                            }
                            groupInfo.isInviteSwitch = t.isInviteSwitch
                            groupInfo.replaceSave()
                            setResult(1, Intent().putExtra("groupInfoList", groupInfo))
                        }
                    })
                }

                findViewById<Switch>(R.id.switchAddFriend).setOnClickListener { _ ->
                    val let = (!findViewById<Switch>(R.id.switchAddFriend).isChecked).also {
                        findViewById<Switch>(R.id.switchAddFriend).isChecked = it
                    }
                    GroupInterface.settingForbidAdd(it.roomId, forbidChat = let, callback = object : BaseRequestCallback<Any>() {
                        override fun onFailure(integer: Int?, errorMessage: String?) {
                            super.onFailure(integer, errorMessage)
                            findViewById<Switch>(R.id.switchAddFriend).isChecked = !let
                        }

                        override fun onSuccess(t: Any) {
                            groupInfo.isForbidAdd = if (let) "0" else "1"
                            groupInfo.replaceSave()
                            setResult(1, Intent().putExtra("groupInfoList", groupInfo))
                        }
                    })
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_manager)
        title = getString(R.string.manager_group)
    }

    override fun initView() {
        super.initView()

        viewModel.value = groupInfo

        findViewById<TextView>(R.id.tvTransferOwnership).setOnClickListener {
            TransferGroupActivity.start(this@GroupManagerActivity, groupInfo)
        }
        findViewById<TextView>(R.id.tvGroupManager).setOnClickListener {
            ManagersGroupActivity.start(this@GroupManagerActivity, groupInfo.roomId)
        }
    }

    /**
     * Any result other than RESULT_OK is ignored and this screen stays open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            setResult(resultCode, data)
            finish()
        }
    }

    companion object {
        /**
         * A null groupInfo yields an intent that getGroupInfo cannot read.
         */
        fun initIntent(context: Context, groupInfo: GroupInfo?) =
                Intent(context, GroupManagerActivity::class.java).putExtra("groupInfoList", groupInfo)

        fun getGroupInfo(intent: Intent): GroupInfo {
            return (intent.getSerializableExtra("groupInfoList") as GroupInfo)
        }
    }
}
