/*
 * Lets the user turn call notifications on or off, reset notification settings and open the app's
 * system settings page. The call toggle's state is kept in shared preferences and is also sent
 * through NotifyInterface on each change. Resetting, once confirmed, calls NotifyInterface and
 * forces the switch and stored flag back to true.
 */
package com.rendara.bluebean

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import base.BaseToolbarActivity
import com.rendara.aillo.common.constants.Constants
import com.rendara.aillo.common.net.NotifyInterface
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.SharedPreferencesHelper
import com.rendara.aillo.core.model.NoticeSettingTypeEnum
import kotlinx.android.synthetic.main.activity_notication_setting.*

class NotificationSettingActivity : BaseToolbarActivity() {


    companion object {
        fun start(context: Context){
            val intent = Intent(context, NotificationSettingActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notication_setting)
        title = getString(R.string.notify_manage)
    }

    override fun initView() {
        super.initView()
        // Defaults to enabled when no value has been stored yet.
        var rtcToggle = SharedPreferencesHelper.getBoolean(this, Constants.NOTIFICATION_RTC_TOGGLE, true)
        notificationRtcToggle.isChecked = rtcToggle
        notificationRtcToggle.setOnClickListener {
            // The value is the inverse of the switch state read when the click fires. It is then
            // written to the switch, to preferences and to NotifyInterface, so all three hold the
            // same value.
            rtcToggle = !notificationRtcToggle.isChecked
            notificationRtcToggle.isChecked = rtcToggle
            SharedPreferencesHelper.putBoolean(this, Constants.NOTIFICATION_RTC_TOGGLE, rtcToggle)
            NotifyInterface.toggleNotification(rtcToggle,NoticeSettingTypeEnum.rtcReceive.type)
        }
        //resetNotification
        resetNotificationSetting.setOnClickListener {
            // Nothing is reset unless the user confirms in the dialog. True is used because it is
            // also the default read in initView.
            DialogHelper.showSimpleDialog(this, getString(R.string.are_you_sure_to_set_notifications_as_default),
                    DialogInterface.OnClickListener { dialog, _ ->
                        NotifyInterface.resetNotification()
                        notificationRtcToggle.isChecked = true
                        SharedPreferencesHelper.putBoolean(this, Constants.NOTIFICATION_RTC_TOGGLE, true)
                        dialog.dismiss()
                    }).show()
        }
        systemNotificationSetting.setOnClickListener {
            val intent = Intent()
            try {
                // A package: URI targets this app's own details page; the request code 1 is not
                // handled anywhere in this class.
                intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.data = Uri.parse("package:$packageName")
                startActivityForResult(intent, 1)
            } catch (e: Exception) {
                e.printStackTrace()
                // The retry reuses the same intent, which still holds the category and data set
                // above. It also adds the package name as an extra and starts without waiting for
                // a result.
                intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.putExtra("package", packageName)
                startActivity(intent)
            }
        }
    }
}
