/*
 * Lets the user switch password protection on or off and enter a six-character password, both
 * stored in the single record returned by CryptoSettingDao. The record is loaded in initView to
 * fill the toggle and the field, and the Complete button in the toolbar writes both values back
 * and closes the screen. When no record exists, the toggle and the Complete button get no click
 * listeners, so nothing can be saved.
 */
package com.evnovik.im.activity

import android.os.Bundle
import android.view.View

import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity

import com.evnovik.im.common.ext.textWatcher
import com.evnovik.im.core.database.dao.CryptoSettingDao

import kotlinx.android.synthetic.main.activity_crypto_setting.*

class CryptoSettingActivity: BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crypto_setting)
        title =  getString(R.string.set_password)
    }

    override fun initView() {
        super.initView()
        // Complete starts disabled and is only enabled by the text watcher below, so an empty
        // field cannot be saved.
        setRightButtonClickEnable(false)
        setRightButtonText(getString(R.string.Complete))
        // The password must be exactly six characters before it can be saved
        etPassword.textWatcher {
            afterTextChanged {
                setRightButtonClickEnable(it != null && it.length == 6)
            }
        }
        val cryptoSetting = CryptoSettingDao.getRecord()
        cryptoSetting?.let {
            togglePassword.isChecked = it.settingFlag
            etPassword.setText(it.password)
            // The password input area is shown only while protection is on.
            showPasswordLayout(it.settingFlag)
            togglePassword.setOnClickListener {
                val flag = !togglePassword.isChecked
                togglePassword.isChecked = flag
                showPasswordLayout(flag)
            }
            textRightView?.setOnClickListener {
                // The record is updated in place and then persisted with saveOrUpdate, so the
                // stored row is reused rather than a new one being created.
                cryptoSetting?.password = etPassword.text.toString()
                cryptoSetting?.settingFlag = togglePassword.isChecked
                cryptoSetting?.saveOrUpdate()
                finish()
            }

        }

    }

    private fun showPasswordLayout(flag: Boolean){
       llPasswordSetting.visibility = if(flag) View.VISIBLE else View.GONE
    }

}
