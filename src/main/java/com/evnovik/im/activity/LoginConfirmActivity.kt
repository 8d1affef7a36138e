/*
 * Confirms or rejects a web sign-in from a scanned QR code, or signs out an existing web session.
 * The launching intent picks the mode: a confirm id drives the QR flow, and an exit flag drives
 * the sign-out flow. initView reports the scan at once and binds the confirm button. Leaving by
 * close, cancel or back rejects the QR login unless the screen is in exit mode. A successful
 * request finishes the activity, and a failure shows the server message as a toast.
 */
package com.evnovik.im.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.helper.LoginInterface
import org.greenrobot.eventbus.EventBus

class LoginConfirmActivity : BaseToolbarActivity() {

    companion object {
        private const val CONFIRM_ID_KEY = "confirmId"
        private const val IS_EXIT_KEY = "is_exit"
        fun start(context: Context, confirmId: String?) {
            context.startActivity(
                Intent(
                    context,
                    LoginConfirmActivity::class.java
                ).putExtra(CONFIRM_ID_KEY, confirmId)
            )
        }

        /**
         * Calling start(context) with no flag resolves here and opens a screen with neither a
         * confirm id nor exit mode, so its confirm button then does nothing.
         */
        fun start(context: Context, isExit: Boolean = false) {
            context.startActivity(
                Intent(
                    context,
                    LoginConfirmActivity::class.java
                ).putExtra(IS_EXIT_KEY, isExit)
            )
        }
    }

    /**
     * Stays false unless the intent carries the exit flag; the button handlers and onBackPressed
     * read it.
     */
    private var isExit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_confirm)
        setFullScreenAndBlackTextMode()
        setToolbarVisible(false)
    }

    override fun initView() {
        super.initView()
        if (intent.hasExtra(IS_EXIT_KEY)) {
            isExit = intent.getBooleanExtra(IS_EXIT_KEY, false)
        }
        if (isExit) {
            // INVISIBLE hides the cancel text but keeps its layout space.
            findViewById<TextView>(R.id.tvCancelLogin).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tvLoginConfirmDescription).text =
                getString(R.string.logged_in_to_aillo_for_web)
            findViewById<Button>(R.id.btnConfirmLogin).text = getString(R.string.exit_login)
        }
        if (intent.hasExtra(CONFIRM_ID_KEY)) {
            val confirm = intent.getStringExtra(CONFIRM_ID_KEY)
            // Reported as soon as the screen opens, before the user chooses to agree or cancel.
            LoginInterface.qrScan(confirm)
            findViewById<Button>(R.id.btnConfirmLogin).setOnClickListener {
                if (isExit) {
                    exitLogin()
                } else {
                    scanLogin(confirm)
                }
            }
        } else {
            // Without a confirm id there is nothing to agree to, so the button acts only in exit
            // mode.
            findViewById<Button>(R.id.btnConfirmLogin).setOnClickListener {
                if (isExit) {
                    exitLogin()
                }
            }
        }

        findViewById<ImageView>(R.id.icClose).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.tvCancelLogin).setOnClickListener { onBackPressed() }
    }

    @SingleClick
    private fun scanLogin(confirmId: String?) {
        LoginInterface.qrLoginAgree(confirmId, object : BaseRequestCallback<Any>() {
            override fun onFailure(code: Int?, message: String?) {
                super.onFailure(code, message)
                ToastUtils.getInstance().shortToast(message)
            }

            override fun onSuccess(t: Any) {
                LoginInterface.checkUserLoginStatus()
                finish()
            }

        })
    }

    @SingleClick
    private fun exitLogin() {
        LoginInterface.webLoginExit(object : BaseRequestCallback<Any>() {
            override fun onFailure(code: Int?, message: String?) {
                super.onFailure(code, message)
                ToastUtils.getInstance().shortToast(message)
            }

            override fun onSuccess(t: Any) {
                // Clears the stored web-login flag, then posts the updateWebLoginStatus event
                // addressed to chatFragment before closing.
                AppSharePre.setWebLogin(false)
                EventBus.getDefault().post(MessageEvent("chatFragment", "updateWebLoginStatus", null))
                finish()
            }

        })
    }

    override fun onBackPressed() {
        if (!isExit) {
            // Rejects with the intent's confirm id, which is null when the screen was opened
            // through the isExit overload.
            LoginInterface.qrLoginReject(intent.getStringExtra(CONFIRM_ID_KEY))
        }
        super.onBackPressed()
    }
}
