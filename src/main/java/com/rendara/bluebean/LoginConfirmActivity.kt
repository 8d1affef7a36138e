/*
 * Lets the phone approve a web login started by QR scan, or end an existing web login. One start
 * overload passes a confirm id and the other an exit flag. initView reads whichever was given:
 * exit mode swaps the texts and hides cancel, and a confirm id is reported as scanned right away.
 * The confirm button then runs exitLogin or scanLogin, while close, cancel and back all go through
 * onBackPressed, which rejects the QR login unless in exit mode.
 */
package com.rendara.bluebean

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import base.BaseToolbarActivity

import com.rendara.aillo.common.aop.SingleClick
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.MessageEvent

import helper.LoginInterface

import org.greenrobot.eventbus.EventBus

class LoginConfirmActivity : BaseToolbarActivity() {

    companion object {
        private const val CONFIRM_ID_KEY = "confirmId"
        private const val IS_EXIT_KEY = "is_exit"
        /**
         * Never sets IS_EXIT_KEY, so isExit stays false and the button approves the login.
         */
        fun start(context: Context, confirmId: String?) {
            context.startActivity(
                Intent(
                    context,
                    LoginConfirmActivity::class.java
                ).putExtra(CONFIRM_ID_KEY, confirmId)
            )
        }

        /**
         * Passes no confirm id, so the confirm button can only act when isExit is true.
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

    private var isExit = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_confirm)
        setFullScreenAndBlackTextMode()
        setToolbarVisible(false)
    }

    override fun initView() {
        super.initView()
        // Checked with hasExtra so the field keeps false when no flag was passed.
        if (intent.hasExtra(IS_EXIT_KEY)) {
            isExit = intent.getBooleanExtra(IS_EXIT_KEY, false)
        }
        if (isExit) {
            findViewById<TextView>(R.id.tvCancelLogin).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tvLoginConfirmDescription).text =
                getString(R.string.logged_in_to_aillo_for_web)
            findViewById<Button>(R.id.btnConfirmLogin).text = getString(R.string.exit_login)
        }
        if (intent.hasExtra(CONFIRM_ID_KEY)) {
            val uuid = intent.getStringExtra(CONFIRM_ID_KEY)
            // The scan is reported as soon as the screen opens, before the user confirms anything.
            LoginInterface.qrScan(uuid)
            findViewById<Button>(R.id.btnConfirmLogin).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    // A null id makes the approve path do nothing.
                    if (isExit) exitLogin() else uuid?.let { scanLogin(it) }
                }

            })
        } else {
            findViewById<Button>(R.id.btnConfirmLogin).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    if (isExit) exitLogin()
                }

            })
        }
        findViewById<ImageView>(R.id.icClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }

        })
        findViewById<TextView>(R.id.tvCancelLogin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }

        })
    }

    @SingleClick
    private fun exitLogin() {
        LoginInterface.webLoginExit(object : BaseRequestCallback<Any>() {
            override fun onSuccess(t: Any) {
                // On success the stored web-login flag is cleared and an event is posted for the
                // chat screen before this one closes.
                AppSharePre.setWebLogin(false)
                EventBus.getDefault().post(
                    MessageEvent(
                        "chatFragment",
                        "updateWebLoginStatus",
                        null
                    )
                )
                finish()
            }

            override fun onFailure(code: Int?, msg: String?) {
                super.onFailure(code, msg)
                // On failure the server message is toasted and the screen stays open for another
                // try.
                ToastUtils.getInstance().shortToast(msg)
            }
        })
    }

    @SingleClick
    private fun scanLogin(uuid: String) {
        LoginInterface.qrLoginAgree(uuid, object : BaseRequestCallback<Any>() {
            override fun onSuccess(t: Any) {
                // Refreshes the login status before closing, so the app sees the approved session.
                LoginInterface.checkUserLoginStatus()
                finish()
            }

            override fun onFailure(code: Int?, msg: String?) {
                super.onFailure(code, msg)
                ToastUtils.getInstance().shortToast(msg)
            }
        })
    }

    override fun onBackPressed() {
        if (!isExit) {
            // In confirm mode, leaving by any route rejects the pending QR login; without a
            // confirm id the extra read here is null.
            LoginInterface.qrLoginReject(intent.getStringExtra(CONFIRM_ID_KEY))
        }
        super.onBackPressed()
    }
}
