/*
 * Shows four notification switches whose starting states come from shared preferences, and keeps
 * each switch and its stored preference in step when tapped. Three of the switches also send the
 * new value to NotifyInterface.toggleNotification with their NoticeSettingTypeEnum type; the
 * conversation switch is only stored locally. A reset action asks for confirmation, then calls
 * NotifyInterface.resetNotification and sets every switch and preference back to true. A last row
 * opens the system's app-details settings screen for this package.
 */
package com.evnovik.im.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.common.net.NotifyInterface
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.SharedPreferencesHelper
import com.evnovik.im.core.model.NoticeSettingTypeEnum
import kotlinx.android.synthetic.main.activity_notication_setting.*

/**
 * 设备通知settings
 */
class NotificationSettingActivity : BaseToolbarActivity()  {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notication_setting)
        setTitle(getString(R.string.notifications))
    }

    override fun initView() {
        super.initView()

        // These are var rather than val because the click handlers below capture and reassign
        // them; a missing key reads as true, so a fresh install starts with every notification
        // switch on.
        var toggleFlag = SharedPreferencesHelper.getBoolean(
            this,
            Constants.NOTIFICATION_ALL_TOGGLE,
            true
        )
        var toggleRtcFlag = SharedPreferencesHelper.getBoolean(
            this,
            Constants.NOTIFICATION_RTC_TOGGLE,
            true
        )
        var toggleConversationFlag = SharedPreferencesHelper.getBoolean(
            this,
            Constants.NOTIFICATION_CONVERSATION_TOGGLE,
            true
        )

        var toggleDetailFlag = SharedPreferencesHelper.getBoolean(
            this,
            Constants.NOTIFICATION_DETAIL,
            true
        )

        // Only the on-screen state is set here; nothing is sent to the server on load, so the
        // server is assumed to already match the stored preferences.
        notificationAllToggle.setChecked(toggleFlag)
        notificationRtcToggle.setChecked(toggleRtcFlag)
        notificationConversation.setChecked(toggleConversationFlag)
        notificationDetail.setChecked(toggleDetailFlag)

        notificationAllToggle.setOnClickListener {
            // The new value is the inverse of the view's current checked state: a switch showing
            // on yields false, which is then shown, saved and sent.
            toggleFlag = !notificationAllToggle.isChecked()
            notificationAllToggle.setChecked(toggleFlag)
            SharedPreferencesHelper.putBoolean(
                this,
                Constants.NOTIFICATION_ALL_TOGGLE, toggleFlag
            )

            // The preference is written before this call, so the stored value is the new one
            // regardless of how the server call turns out.
            NotifyInterface.toggleNotification(
                toggleFlag,
                NoticeSettingTypeEnum.receive.type
            )
        }

        notificationRtcToggle.setOnClickListener {
            toggleRtcFlag = !notificationRtcToggle.isChecked()
            notificationRtcToggle.setChecked(toggleRtcFlag)
            SharedPreferencesHelper.putBoolean(
                this,
                Constants.NOTIFICATION_RTC_TOGGLE, toggleRtcFlag
            )

            NotifyInterface.toggleNotification(
                toggleRtcFlag,
                NoticeSettingTypeEnum.rtcReceive.type
            )
        }

        notificationDetail.setOnClickListener {
            toggleDetailFlag = !notificationDetail.isChecked()
            notificationDetail.setChecked(toggleDetailFlag)
            SharedPreferencesHelper.putBoolean(
                this,
                Constants.NOTIFICATION_DETAIL, toggleDetailFlag
            )

            NotifyInterface.toggleNotification(
                toggleDetailFlag,
                NoticeSettingTypeEnum.detail.type
            )
        }

        // This switch makes no NotifyInterface call, unlike the other three; its setting lives
        // only in preferences.
        notificationConversation.setOnClickListener {
            toggleConversationFlag = !notificationConversation.isChecked()
            notificationConversation.setChecked(toggleConversationFlag)
            SharedPreferencesHelper.putBoolean(
                this,
                Constants.NOTIFICATION_CONVERSATION_TOGGLE, toggleConversationFlag
            )
        }

        resetNotificationSetting.setOnClickListener {
            // All reset work happens inside the callback given to showSimpleDialog, so nothing
            // changes until that callback runs.
            DialogHelper.showSimpleDialog(
                this,
                getString(R.string.reset_all_notification_settings),
                { dialog, i
                    ->
                    NotifyInterface.resetNotification()
                    // Every switch is turned back on, on screen and in the stored preferences.
                    notificationAllToggle.setChecked(true)
                    SharedPreferencesHelper.putBoolean(this, Constants.NOTIFICATION_ALL_TOGGLE, true)
                    notificationRtcToggle.setChecked(true)
                    SharedPreferencesHelper.putBoolean(this, Constants.NOTIFICATION_RTC_TOGGLE, true)
                    notificationDetail.setChecked(true)
                    SharedPreferencesHelper.putBoolean(this, Constants.NOTIFICATION_DETAIL, true)
                    SharedPreferencesHelper.putBoolean(
                        this,
                        Constants.NOTIFICATION_CONVERSATION_TOGGLE, true
                    )
                    notificationConversation.setChecked(true)
                    // The dialog parameter is nullable, so dismissing uses a safe call.
                    dialog?.dismiss()
                }
            ).show()

        }

        systemNotificationSetting.setOnClickListener {
            val intent = Intent()
            // The first attempt passes the package as a "package:" URI and starts for result with
            // request code 1. If starting throws, the catch reuses the same intent and action,
            // adds the package name as an extra and calls plain startActivity.
            try {
                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS";
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.data = Uri.parse("package:" + getPackageName());
                startActivityForResult(intent, 1);
            } catch (e: Exception) {
                e.printStackTrace()
                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS";
                intent.putExtra("package",packageName)
                startActivity(intent)
            }
        }

    }

    companion object {
        /**
         * Launches this screen with an explicit intent and no extras; all of its state comes from
         * preferences.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, NotificationSettingActivity::class.java))
        }
    }

}
