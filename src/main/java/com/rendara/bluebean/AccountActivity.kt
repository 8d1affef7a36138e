/*
 * Shows the account screen, where two bold text buttons either log the user out through
 * CommonInterface.logout or open ChangeMobileActivity, with both clicks going to one @SingleClick
 * handler.
 */
package com.rendara.bluebean

import android.os.Bundle
import android.view.View
import android.widget.TextView

import base.BaseToolbarActivity

import com.rendara.aillo.common.aop.SingleClick
import com.rendara.aillo.common.ext.setBoldText
import com.rendara.aillo.common.ext.startActivity

import helper.CommonInterface

/**
 * 文件描述  账号信息管理
 */
class AccountActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initView finds tvLogOut and tvChangeMobile by id in activity_account, so those lookups
        // only work after this layout is set.
        setContentView(R.layout.activity_account)
        setTitle(getString(R.string.account_number))
    }


    override fun initView() {
        super.initView()
        // Both listeners forward to the same onClick, so the @SingleClick annotation covers either
        // button.
        findViewById<TextView>(R.id.tvLogOut).setOnClickListener { onClick(it) }
        findViewById<TextView>(R.id.tvChangeMobile).setOnClickListener { onClick(it) }
        findViewById<TextView>(R.id.tvChangeMobile).setBoldText(true)
        findViewById<TextView>(R.id.tvLogOut).setBoldText(true)
    }

    @SingleClick
    private fun onClick(it: View?) {
        // A null view or an unmatched id falls through every branch, and the click does nothing.
        when (it?.id) {
            R.id.tvLogOut -> {
                CommonInterface.logout(this)
            }
            R.id.tvChangeMobile -> {
                startActivity(ChangeMobileActivity::class.java)
            }
        }
    }

}
