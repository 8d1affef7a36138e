/*
 * Handles a scanned group QR code result and either opens the group chat or shows the group so the
 * user can join. If the local database has the group and an undeleted membership for the current
 * user, the chat opens at once. Otherwise join is called with isJoin false, and the server's group
 * info is shown with a join button. Tapping the button calls join again with isJoin true. On
 * success that creates system messages on a background thread and then opens the chat. Failures
 * show an error panel chosen by the server's error code.
 */
package com.rendara.bluebean

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import base.BaseToolbarActivity

import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.UrlHelper
import com.rendara.aillo.core.database.GroupInfo
import com.rendara.aillo.core.database.GroupMember
import com.rendara.aillo.core.listener.BaseRequestCallback

import helper.ChatHelper
import helper.ChatInterface
import helper.CryptoHelper

import org.litepal.crud.DataSupport

class DecodeQRCodeGroupActivity : BaseToolbarActivity() {
    companion object {
        private const val RESULT_KEY = "result"
        fun start(context: Context, result: String) {
            context.startActivity(
                Intent(
                    context,
                    DecodeQRCodeGroupActivity::class.java
                ).putExtra(RESULT_KEY, result)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_decode_qrcode_group)
    }

    override fun initView() {
        super.initView()
        title = getString(R.string.group_info)
        val result = intent.getStringExtra(RESULT_KEY)
        // A missing or empty result leaves the screen blank with no request made.
        if (result == null || result.isEmpty()) {
            return
        }
        // The group's room id is taken from the roomId parameter of the scanned URL.
        val roomId = UrlHelper.urlSplit(result, "roomId")
        val groupInfo =
            DataSupport.where("roomId=?", roomId).findFirst(GroupInfo::class.java)
        if (null != groupInfo) {
            // Membership counts only for a row with the current user's id whose delFlag is the
            // string "false", so a removed member goes through join again.
            val groupMember = DataSupport.where(
                "roomId=? and userId=? and delFlag=?",
                roomId,
                AppSharePre.getId(),
                "false"
            ).findFirst(GroupMember::class.java)
            if (null != groupMember) {
                GroupChatActivity.start(this, groupInfo)
                finish()
            } else {
                join(result)
            }
        } else {
            join(result)
        }
    }

    /**
     * isJoin defaults to false for the first lookup, and only a true value leads to creating
     * messages and opening the chat on success.
     */
    fun join(result: String,isJoin: Boolean = false) {
        showLoadingPromptView()
        ChatInterface.joinGroupQRCode(result, isJoin, object : BaseRequestCallback<GroupInfo>() {
            override fun onSuccess(t: GroupInfo) {
                dismissPromptView()
                title = getString(R.string.group_info)
                findViewById<ConstraintLayout>(R.id.errorConstraintLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.VISIBLE
                // A group named "Team" with 12 members shows as "Team(12)".
                val groupName = t.name + "(" + t.memberCount + ")"
                findViewById<TextView>(R.id.tvGroupName).text = groupName

                if (isJoin) {
                    // The message creation and member sync run off the main thread, and the move
                    // to the chat screen goes back to the UI thread through runOnUiThread.
                    doAsync {
                        ChatHelper.createQRCodeJoinSystemMessage(t.roomId, t.userNames)
                        // Only a value of 1 triggers the encrypted-member sync and the encryption
                        // system message.
                        if (t.isEncryptGroup == 1) {
                            t.isEncryptGroup = t.isEncryptGroup
                            CryptoHelper.getCryGroupMemberSynchronize(t.roomId)
                            ChatHelper.createCryptoGroupSystemMessage(t.roomId)
                        }
                        runOnUiThread {
                            GroupChatActivity.start(this@DecodeQRCodeGroupActivity, t)
                            finish()
                        }
                    }
                }

                // The listener is set again after each success, and the button is disabled on tap
                // so repeated taps don't send more join requests while one is running.
                findViewById<Button>(R.id.btnJoinGroup).setOnClickListener {
                    findViewById<Button>(R.id.btnJoinGroup).isEnabled = false
                    join(result, true)
                }
            }

            override fun onFailure(code: Int?, message: String?) {
                super.onFailure(code, message)
                findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.errorConstraintLayout).visibility = View.VISIBLE
                dismissPromptView()
                // A null code is treated as 0, so it falls through to the system busy message, as
                // any unlisted code does.
                findViewById<TextView>(R.id.tvErrorStatus).text =
                    when (code ?: 0) {
                        -10008 -> getString(R.string.qr_code_is_invalid_as_tip)
                        -10007 -> getString(R.string.qr_code_has_expired)
                        -10006 -> getString(R.string.group_chat_invitation_confirmation_is_turned_on)
                        else -> getString(R.string.system_busy)
                    }
            }

        })
    }
}
