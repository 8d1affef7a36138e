/*
 * Settings menu whose entries are the TextView children of llLayout; a tap routes by comparing the
 * entry's shown text with localized string resources to open the matching screen. A separate
 * logout view hands off to CommonInterface.logout. Adding an entry means adding both the view and
 * a matching branch in start.
 */
package com.rendara.bluebean

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import base.BaseToolbarActivity
import com.rendara.aillo.common.aop.SingleClick
import com.rendara.aillo.common.ext.startActivity
import helper.CommonInterface

class SettingActivity : BaseToolbarActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_setting)
    title = getString(R.string.setting)
  }

  override fun initView() {
    super.initView()
    // Every child of llLayout is cast to TextView, so any other view type there throws a
    // ClassCastException.
    for (index in 0 until findViewById<LinearLayout>(R.id.llLayout).childCount) {
      val tvContent = findViewById<LinearLayout>(R.id.llLayout).getChildAt(index) as TextView
      tvContent.setOnClickListener(object :View.OnClickListener{
        override fun onClick(v: View?) {
          start(tvContent)
        }

      })
    }
    findViewById<TextView>(R.id.tvLogOut).setOnClickListener(object :View.OnClickListener{
      override fun onClick(v: View?) {
        CommonInterface.logout(this@SettingActivity)
      }
    })
  }

  @SingleClick
  private fun start(tvContent: TextView) {
    // Routing depends on the displayed text matching the string resource exactly; text matching no
    // branch does nothing.
    val content = tvContent.text.toString()
    if (content == getString(R.string.privacy)) {
      startActivity(PrivacyActivity::class.java)
    } else if (content == getString(R.string.account_str)) {
      startActivity(AccountActivity::class.java)
    } else if (content == getString(R.string.general)) {
      startActivity(GeneralActivity::class.java)
    } else if (content == getString(R.string.notifications)) {
      startActivity(NotificationSettingActivity::class.java)
    } else if (content == getString(R.string.backup)) {
      startActivity<BackUpActivity>()
    }
  }
}
