/*
 * Shows the admin settings for one group, which arrives as a GroupInfo in the launching intent:
 * two switches for invite approval and friend adding, plus links to ownership transfer and manager
 * screens. initView pushes that GroupInfo into a DataViewModel, whose observer sets both switches
 * and attaches their click handlers. A toggle changes the switch at once and then calls the
 * server. On success it updates the shared groupInfo, saves it and sets a RESULT_FIRST_USER result
 * carrying it. A RESULT_OK result from a child screen is passed outward and closes this one.
 */
package com.rendara.bluebean

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.Observer
import base.BaseToolbarActivity
import com.rendara.aillo.common.widget.Switch
import com.rendara.aillo.core.database.GroupInfo
import com.rendara.aillo.core.listener.BaseRequestCallback
import helper.ChatHelper
import helper.ChatInterface
import helper.GroupInterface
import viewmodel.DataViewModel

class GroupManagerActivity : BaseToolbarActivity() {

    /**
     * The intent must carry a GroupInfo under "groupInfoList"; otherwise the cast in getGroupInfo
     * throws on first access.
     */
    private val groupInfo: GroupInfo by lazy { getGroupInfo(intent) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_manager)
        title = getString(R.string.manager_group)
    }

    /**
     * The first access, in initView, creates the model and registers the observer before the value
     * is set. Each emitted value attaches the click listeners again.
     */
    private val viewModel: DataViewModel<GroupInfo> by lazy {
        DataViewModel<GroupInfo>().apply {
            observe(this@GroupManagerActivity, Observer { info ->
                info.apply {
                    // 是否开启群聊邀请确认，字段可能为空
                    findViewById<Switch>(R.id.switchApproveInvitations).isChecked = isInviteSwitch?.toBoolean() ?: false
                    // 是否禁止被添加加好友。这个字段意思正好相反
                    findViewById<Switch>(R.id.switchAddFriend).isChecked = isForbidAdd == "0"
                    // The request sends only the room id, so the returned GroupInfo decides the
                    // stored invite setting and the room message.
                    findViewById<Switch>(R.id.switchApproveInvitations).setOnClickListener {
                        val check = !findViewById<Switch>(R.id.switchApproveInvitations).isChecked
                        findViewById<Switch>(R.id.switchApproveInvitations).isChecked = check
                        ChatInterface.setGroupInvite(info.roomId,object : BaseRequestCallback<GroupInfo>() {
                            override fun onSuccess(t: GroupInfo) {
                                // toBoolean is true only for "true", ignoring case, so a null or
                                // other reply posts the "off" message.
                                if (t.isInviteSwitch?.toBoolean() == true) {
                                    ChatHelper.createInviteToggleMessage(groupInfo.roomId, true)
                                } else {
                                    ChatHelper.createInviteToggleMessage(groupInfo.roomId, false)
                                }
                                groupInfo.isInviteSwitch = t.isInviteSwitch
                                groupInfo.replaceSave()
                                // The caller can read the updated GroupInfo from the result under
                                // the same key it used to launch this screen.
                                setResult(RESULT_FIRST_USER,Intent().putExtra("groupInfoList",groupInfo))
                            }

                            override fun onFailure(errorCode: Int?, msg: String?) {
                                super.onFailure(errorCode, msg)
                            }
                        })
                    }
                    findViewById<Switch>(R.id.switchAddFriend).setOnClickListener {
                        val check = !findViewById<Switch>(R.id.switchAddFriend).isChecked
                        findViewById<Switch>(R.id.switchAddFriend).isChecked = check
                        // check is the new "allow adding" state, because a checked switch means
                        // isForbidAdd is "0".
                        GroupInterface.settingForbidAdd(info.roomId, check, object: BaseRequestCallback<Any>(){
                            override fun onSuccess(t: Any) {
                                // For example, turning the switch on gives check = true and stores
                                // "0", which the observer reads back as checked.
                                groupInfo.isForbidAdd = if (check) "0" else "1"
                                groupInfo.replaceSave()
                                setResult(RESULT_FIRST_USER,Intent().putExtra("groupInfoList",groupInfo))
                            }

                            override fun onFailure(errorCode: Int?, msg: String?) {
                                super.onFailure(errorCode, msg)
                                // Puts the switch back to the state it had before the click.
                                findViewById<Switch>(R.id.switchAddFriend).isChecked = !check
                            }

                        })
                    }
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK closes this screen, so the chain of screens unwinds with the child's
        // data.
        if(resultCode == RESULT_OK){
            setResult(resultCode,data) // 将结果逐级向外传递
            finish()
        }

    }

    override fun initView() {
        super.initView()
        viewModel.value = groupInfo
        findViewById<TextView>(R.id.tvTransferOwnership).setOnClickListener {
            TransferGroupActivity.start(this, groupInfo)
        }
        findViewById<TextView>(R.id.tvGroupManager).setOnClickListener {
            ManagersGroupActivity.start(this,groupInfo.roomId)
        }
    }

    companion object {
        fun getGroupInfo(intent: Intent): GroupInfo {
            return intent.getSerializableExtra("groupInfoList") as GroupInfo
        }

        /**
         * The extra is written even when groupInfo is null, but getGroupInfo then fails when it
         * reads it.
         */
        fun initIntent(context: Context, groupInfo: GroupInfo?): Intent {
            return Intent(context, GroupManagerActivity::class.java).apply {
                putExtra("groupInfoList", groupInfo)
            }
        }
    }
}
