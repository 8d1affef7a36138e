/*
 * Lets the user turn mute on or off for a whole group chat from a single switch, and links to the
 * per-member mute screen. The switch starts from the stored group flag. A completed tap flips it
 * at once and sends a ForbidSpeakModel with no member to GroupInterface. Only after the server
 * confirms is the chat notice sent and the new flag saved on the group; on failure the switch goes
 * back to its old state.
 */
package com.evnovik.im.activity

import com.evnovik.im.R
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.widget.Switch
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.dao.GroupDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.ForbidSpeakModel
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.common.utils.GroupInterface
import com.evnovik.im.core.database.dao.GroupMemberDao

class MembersMutedOperateAllActivity : BaseToolbarActivity() {

    companion object {
        private const val ROOM_ID = "roomId"

        fun start(context: Activity, roomId: String) {
            val intent = Intent(context, MembersMutedOperateAllActivity::class.java).apply {
                putExtra(ROOM_ID, roomId)
            }
            // The screen is opened for a result with request code 102, so the caller's
            // onActivityResult can tell this screen's return apart by that code.
            context.startActivityForResult(intent, 102)
        }
    }

    internal var groupInfo: GroupInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_members_muted_operate_all)
        setTitle(getString(R.string.group_muting))
    }

    override fun initView() {
        super.initView()
        val roomId = intent.getStringExtra(ROOM_ID)
        groupInfo = GroupDao.getGroupInfo(roomId)
        // If no group is stored for the room, the switch shows as off.
        findViewById<Switch>(R.id.allToggle).isChecked = groupInfo?.isForbidSpeakFlag ?: false

        findViewById<TextView>(R.id.tvChoose).setOnClickListener {
            MembersMutedOperateActivity.start(this, roomId)
        }

        val selfUserId = AppSharePre.getId()
        val groupSelfMember = GroupMemberDao.getGroupSelfMember(roomId, selfUserId)
        // A touch listener stands in for a change listener. Because it returns true for every
        // event, the Switch never toggles itself, and only the code below changes its state.
        findViewById<Switch>(R.id.allToggle).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Only the finger lift counts as a tap, so one press sends exactly one request.
                if (event.action == MotionEvent.ACTION_UP) {
                    // The new state is read before the switch is set, so checked holds the
                    // requested state, and !checked holds the previous one for the failure path.
                    val checked = !findViewById<Switch>(R.id.allToggle).isChecked
                    findViewById<Switch>(R.id.allToggle).isChecked = checked
                    // The room id is read again from the intent. The member slot and the last
                    // argument stay null because the change covers the whole group.
                    val model = ForbidSpeakModel(checked, 1, null, groupSelfMember?.showName, intent.getStringExtra(ROOM_ID), null)
                    GroupInterface.postMemberMutes(model, object : BaseRequestCallback<Any>() {
                        override fun onSuccess(t: Any) {
                            if (checked)
                                ChatHelper.openGroupForbidSpeakMessage(model)
                            else
                                ChatHelper.closeGroupForbidSpeakMessage(model)
                            toast(getString(R.string.set_sucessfully))
                            // The local GroupInfo is changed and saved only once the server has
                            // accepted the change.
                            groupInfo?.isForbidSpeakFlag = checked
                            groupInfo?.replaceSave()
                        }

                        override fun onFailure(code: Int?, message: String?) {
                            super.onFailure(code, message)
                            // Moves the switch back to its state from before the tap.
                            findViewById<Switch>(R.id.allToggle).isChecked = !checked
                            toast(message ?: getString(R.string.set_failed))
                        }
                    })
                }
                return true
            }
        })
    }
}
