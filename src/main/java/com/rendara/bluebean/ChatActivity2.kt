/*
 * Chat screen that inflates the activity_chat layout and clears the toolbar title; the base
 * class's initView hook then runs initInputItem.
 */
package com.rendara.bluebean

import android.os.Bundle

import base.BaseToolbarActivity

import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.model.UserInfo

import helper.SendUtils

class  ChatActivity2 : BaseToolbarActivity() {
    private var friendInfo: FriendInfo? = null
    private var isShowOpen = false
    private var sendUtils: SendUtils? = null
    /**
     * Read from AppSharePre only on first access, then kept for the activity's lifetime.
     */
    private val userInfo: UserInfo by lazy {
        AppSharePre.getPersonalInfo()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // An empty title leaves the toolbar without a text heading.
        title = ""
    }

    override fun initView() {
        super.initView()
        initInputItem()

    }

    private fun initInputItem() {
    }
}
