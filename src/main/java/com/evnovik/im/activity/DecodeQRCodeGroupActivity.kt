/*
 * Handles a scanned group QR code result by parsing its roomId and checking the local database. If
 * both the group and a non-deleted membership for the current user are stored, the group chat
 * opens and this screen closes. Otherwise it calls join without confirmation, and
 * GroupJoinCallback fills the layout with a group preview or an error. A later tap on the join
 * button calls join again with isJoin true.
 */
package com.evnovik.im.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.UrlHelper
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.helper.ChatInterface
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

    /**
     * isJoin goes to both the server call and the callback, and only true makes the callback run
     * the local join steps that open the chat.
     */
    fun join(result: String, isJoin: Boolean = false) {
        showLoadingPromptView()
        ChatInterface.joinGroupQRCode(result, isJoin, GroupJoinCallback(this,isJoin,result))
    }

    override fun initView() {
        super.initView()
        title= getString(R.string.group_info)
        val result = intent.getStringExtra(RESULT_KEY)
        // A missing or empty result makes no request and leaves the layout as inflated.
        if (!result.isNullOrEmpty()) {
            val roomId = UrlHelper.urlSplit(result, "roomId")
            DataSupport.where("roomId=?", roomId).findFirst(GroupInfo::class.java)?.let { group ->
                DataSupport.where("roomId=? and userId=? and delFlag=?", roomId, AppSharePre.getId(), "false").findFirst(GroupMember::class.java)?.let {
                    GroupChatActivity.start(this,group)
                    finish()
                } ?: join(result)
            } ?: join(result)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_decode_qrcode_group)
    }

}
