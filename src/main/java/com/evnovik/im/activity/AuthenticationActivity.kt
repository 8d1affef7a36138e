/*
 * Real-name authentication in two steps. The send-code button asks the server for an SMS code
 * (type 2) for the stored dial code and mobile, and on success starts a 60-second countdown on the
 * button. The commit button checks the three fields and calls submit. submit sends them with the
 * stored dial code and mobile; on success it marks the stored profile authenticated and opens the
 * result screen. countDownTimer is the only state kept across calls, so onDestroy can cancel it.
 */
package com.evnovik.im.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.net.UserInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.VerifyCodeModel
import com.evnovik.im.helper.CommonInterface
import kotlinx.android.synthetic.main.activity_authentication.*

/**
 * Real-name authentication: the user's real name and ID card number, confirmed by an SMS code
 * sent to the account's mobile. On success the stored profile is marked authenticated and the
 * result screen opens.
 */
class AuthenticationActivity : BaseToolbarActivity() {
    // Null until a code has been sent. onDestroy cancels it, because a running CountDownTimer
    // keeps ticking after the screen is gone and would still write to its views.
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)
        setTitle(getString(R.string.authentication))
        val info = AppSharePre.getPersonalInfo()
        tvMobile.text = "+" + info.dialCode + " " + info.mobile

        tvSendVerifyCode.setOnClickListener {
            // Disabled before the request so further taps cannot ask for more codes while one is
            // pending. Only a failure or the end of the countdown enables it again.
            tvSendVerifyCode.isEnabled = false
            CommonInterface.getCodeFromNetWork(VerifyCodeModel(info.dialCode, info.mobile, 2), object : BaseRequestCallback<Any>() {
                override fun onSuccess(t: Any?) {
                    countDownTimer = object : CountDownTimer(60000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            // Integer division truncates, e.g. 59400 ms left shows "59s".
                            tvSendVerifyCode.text = (millisUntilFinished / 1000).toString() + "s"
                        }

                        override fun onFinish() {
                            tvSendVerifyCode.isEnabled = true
                            tvSendVerifyCode.setText(R.string.send_verify_code)
                        }
                    }.start()
                }

                override fun onFailure(code: Int?, message: String?) {
                    tvSendVerifyCode.isEnabled = true
                    ToastUtils.getInstance().shortToast(message)
                }
            })
        }

        btnCommit.setOnClickListener {
            val realName = etRealName.text.toString().trim()
            val idCard = etIdCard.text.toString().trim()
            val code = etVerifyCode.text.toString().trim()
            // Only the first empty field is reported, in the order name, ID card, code. Because
            // the values were trimmed, a field of only spaces counts as empty.
            when {
                realName.isEmpty() -> ToastUtils.getInstance().shortToast(getString(R.string.authentication_enter_real_name))
                idCard.isEmpty() -> ToastUtils.getInstance().shortToast(getString(R.string.authentication_enter_id_card))
                code.isEmpty() -> ToastUtils.getInstance().shortToast(getString(R.string.please_enter_verification_code))
                else -> submit(realName, idCard, code)
            }
        }
    }

    private fun submit(realName: String, idCard: String, code: String) {
        val info = AppSharePre.getPersonalInfo()
        // Stays disabled while the request runs. Failure enables it again; success closes the
        // screen.
        btnCommit.isEnabled = false
        UserInterface.authentication(info.dialCode, idCard, info.mobile, realName, code, object : BaseRequestCallback<Any>() {
            override fun onSuccess(t: Any?) {
                // The profile read here is written back, so later reads of the stored profile see
                // the account as authenticated.
                info.isAuthentication = true
                AppSharePre.setPersonalInfo(info)
                startActivity(Intent(this@AuthenticationActivity, AuthenticationStateActivity::class.java))
                // Closing this screen keeps back navigation from the result screen from returning
                // to the form.
                finish()
            }

            override fun onFailure(code: Int?, message: String?) {
                btnCommit.isEnabled = true
                ToastUtils.getInstance().shortToast(message)
            }
        })
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so no further tick or finish callback runs.
        countDownTimer?.cancel()
        super.onDestroy()
    }
}
