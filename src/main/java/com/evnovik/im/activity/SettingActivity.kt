/*
 * Settings screen: each child row of llLayout is a TextView, and its displayed text decides which
 * screen a click opens. Two separate rows handle logout and account deletion. initView attaches
 * the row listeners after the base initialization. start then compares the clicked row's text with
 * string resources, so row labels and resources must match exactly. The backup branch builds its
 * intent by copying name/value pairs with the putExtra overload that fits each value's type.
 * Deletion first shows a confirmation dialog whose cancel button uses the shared DismissListener.
 */
package com.evnovik.im.activity

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.TextView

import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.ext.startActivity
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.helper.CommonInterface

import kotlinx.android.synthetic.main.activity_setting.*

import kotlin.Pair as Pair2

import java.io.Serializable

/**
 * 设置界面
 */
class SettingActivity : BaseToolbarActivity() {

    /**
     * Routing depends on the row's visible text equalling one of these string resources. The when
     * has no else branch, so a row whose text matches none of them does nothing when clicked.
     */
    @SingleClick
    private fun start(view: TextView) {
        val des = view.text.toString()
        when (des) {
            getString(R.string.privacy) -> {
                startActivity(this, PrivacyActivity::class.java)
            }
            getString(R.string.account_str) -> {
                startActivity(this, AccountActivity::class.java)
            }
            getString(R.string.general) -> {
                startActivity(this, GeneralActivity::class.java)
            }
            getString(R.string.notifications) -> {
                startActivity(this, NotificationSettingActivity::class.java)
            }
            getString(R.string.backup) -> {
                val params = ArrayList<Pair2<String, Any?>?>()
                val intent = Intent(this, BackUpActivity::class.java)
                // Copy each extra with the putExtra overload that fits its type
                for (param in params) {
                    // Null entries in the parameter list are skipped entirely.
                    if (param != null) {
                        val name = param.first
                        // Branch order decides which overload is used. For example, a String
                        // matches the String branch before CharSequence. An ArrayList of strings
                        // is not Parcelable, so it reaches the ArrayList branch and is sent as
                        // Serializable. A null value or an unsupported type falls through to else
                        // and is not copied.
                        when (val value = param.second) {
                            is Int -> intent.putExtra(name, value)
                            is Byte -> intent.putExtra(name, value)
                            is Char -> intent.putExtra(name, value)
                            is Short -> intent.putExtra(name, value)
                            is Boolean -> intent.putExtra(name, value)
                            is Long -> intent.putExtra(name, value)
                            is Float -> intent.putExtra(name, value)
                            is Double -> intent.putExtra(name, value)
                            is String -> intent.putExtra(name, value)
                            is CharSequence -> intent.putExtra(name, value)
                            is Parcelable -> intent.putExtra(name, value)
                            is Array<*> -> intent.putExtra(name, value as Serializable)
                            is ArrayList<*> -> intent.putExtra(name, value as Serializable)
                            is Serializable -> intent.putExtra(name, value)
                            is BooleanArray -> intent.putExtra(name, value)
                            is ByteArray -> intent.putExtra(name, value)
                            is ShortArray -> intent.putExtra(name, value)
                            is CharArray -> intent.putExtra(name, value)
                            is IntArray -> intent.putExtra(name, value)
                            is LongArray -> intent.putExtra(name, value)
                            is FloatArray -> intent.putExtra(name, value)
                            is DoubleArray -> intent.putExtra(name, value)
                            is Bundle -> intent.putExtra(name, value)
                            is Intent -> intent.putExtra(name, value as Parcelable)
                            else -> Unit
                        }
                    }
                }
                // Opens BackUpActivity with whatever extras the loop copied; if there were no
                // pairs, it carries none.
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setTitle(getString(R.string.setting))
    }

    override fun initView() {
        super.initView()
        val childCount = llLayout.childCount
        for (i in 0 until childCount) {
            val childAt = llLayout.getChildAt(i)
            // Every child is cast to TextView, so a child of another view type would throw
            // ClassCastException here.
            val b = childAt as TextView
            // Each listener captures its own row, so start reads that row's current text when it
            // is clicked.
            b.setOnClickListener { start(b) }
        }
        tvLogOut.setOnClickListener {
            //退出登录
            CommonInterface.logout(this, null)
        }
        tvLogDel.setOnClickListener {
            // Only the confirm button triggers logDel; the cancel button just closes the dialog
            // through the shared dismiss listener.
            DialogHelper.showSimpleDialog(
                this,
                "",
                null,
                getString(R.string.tip_logdel),
                getString(R.string.sure),
                { dialog, which ->
                    //注销登录
                    CommonInterface.logDel(this, null)
                }, getString(R.string.cancel),
                DismissListener.DISMISS, true
            ).show()
        }
    }
}
