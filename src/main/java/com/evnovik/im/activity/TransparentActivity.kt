/*
 * Runs a full-screen, translucent screen that checks the overlay (floating window) permission.
 * When the permission is granted, it posts a "startFloatingWindow" MessageEvent on the default
 * EventBus and finishes. When it is missing, it shows a dialog that opens the system overlay
 * settings. Back from settings, the permission is checked again and the screen always finishes.
 * The check starts from either a one-shot "homeFloatPermission" preference or an intent extra of
 * the same name.
 */
package com.evnovik.im.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.smarx.notchlib.NotchScreenManager
import com.evnovik.im.R
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.OSUtils
import com.evnovik.im.common.utils.SharedPreferencesHelper
import com.evnovik.im.core.model.MessageEvent

import org.greenrobot.eventbus.EventBus

class TransparentActivity : AppCompatActivity() {
    private var alertDialog: AlertDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Translucent status, translucent navigation and fullscreen flags are set before
        // setContentView, so the window is styled before its content is shown.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        NotchScreenManager.getInstance().setDisplayInNotch(this)
        setContentView(R.layout.activity_transparent_main)
        val homePermision = SharedPreferencesHelper.getBoolean(this@TransparentActivity, "homeFloatPermission", false)
        if (homePermision) {
            // The stored flag is cleared as soon as it is read, so a later launch does not repeat
            // the check unless the flag is set again.
            SharedPreferencesHelper.putBoolean(this@TransparentActivity, "homeFloatPermission", false)
            if (OSUtils.isFloatPermission(this@TransparentActivity)) {
                EventBus.getDefault().post(MessageEvent("videoActivity", "startFloatingWindow", null))
                finish()
            } else {
                showPermissionDialog()
            }
        }

        // This second trigger is independent of the stored flag and only shows the dialog; it
        // never posts the event directly.
        val isHomePermission = intent.hasExtra("homeFloatPermission") && intent.getBooleanExtra("homeFloatPermission", false)
        if (isHomePermission) {
            showPermissionDialog()
        }
    }

    private fun showPermissionDialog() {

        // The positive button opens the overlay-permission settings for this package with request
        // code 1006, which onActivityResult matches.
        alertDialog = DialogHelper.showSimpleDialog(this, getString(R.string.you_cant_minimize_a_video_call_as_authorized), getString(R.string.enable),
                DialogInterface.OnClickListener { _, _ ->
                    startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${this.packageName}")), 1006)
                })
        alertDialog?.show()

    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, including when the settings screen opened from the dialog covers
        // this activity.
        alertDialog?.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1006) {
            // The permission is read again instead of trusting resultCode; only a granted
            // permission posts the event.
            if (OSUtils.isFloatPermission(this@TransparentActivity)) {
                EventBus.getDefault().post(MessageEvent("videoActivity", "startFloatingWindow", null))
                finish()
            } else {
                finish()
            }
        }
    }
}
