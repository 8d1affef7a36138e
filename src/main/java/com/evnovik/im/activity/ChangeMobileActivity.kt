/*
 * Runs a two-stage phone number change screen: a mobile entry panel (llMobileChange) slides away
 * to reveal a code entry panel (llVerifyChange) once a verification code has been sent. User input
 * is forwarded to ChangeMobileViewModel, and its LiveData results drive the view: button enabling,
 * the send countdown, the panel switch and the final outcome. The nation code label is both shown
 * to the user and read back as the dial code sent with every request. All observers are registered
 * before getUserInfo is called, so the first result already has a listener.
 */
package com.evnovik.im.activity

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.ext.afterTextChanged
import com.evnovik.im.common.listener.AnimationCompleteListener
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.helper.CommonInterface
import com.evnovik.im.viewmodel.ChangeMobileViewModel
import com.evnovik.im.viewmodel.ViewModelFactory

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_change_mobile.*

import rx_activity_result2.RxActivityResult

/**
 * 功能：更换手机号码
 */
class ChangeMobileActivity : BaseToolbarActivity() {

    /**
     * Assigned at the start of onCreate; every observer and click handler below relies on it being
     * set first.
     */
    private lateinit var changeMobileViewModel: ChangeMobileViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_mobile)
        setTitle(getString(R.string.change_mobile))

        // Scoped to this activity through ViewModelFactory, so one instance serves every observer
        // and listener registered here.
        changeMobileViewModel = ViewModelProviders.of(
            this,
            ViewModelFactory()
        ).get(ChangeMobileViewModel::class.java)

        // Shows the current number as the current_number text plus "+", dial code, a space and the
        // number; dialCode "44" and mobile "7700" give "...+44 7700".
        changeMobileViewModel.userResult.observe(this@ChangeMobileActivity, Observer {
            it?.let { info ->
                val mobile = getString(R.string.current_number) + "+" + info.dialCode + " " + info.mobile
                tvMobileChangeTip.text = mobile
            }
        })

        // The "+" prefix is kept in the label text, and that same text is passed as the nation
        // argument to getVerifyCode, reSendVerifyCode and rebindMobile.
        changeMobileViewModel.telResult.observe(this@ChangeMobileActivity, Observer {
            it?.let { code ->
                val nation = "+" + code.tel
                tvNationCode.text = nation
            }
        })

        // One form state serves both inputs: isMobile picks btnVerifyCode for the mobile field and
        // btnSubmit for the code field, so the other button keeps its state.
        changeMobileViewModel.formStateResult.observe(this@ChangeMobileActivity, Observer {
            it?.let { state ->
                if (state.isMobile) {
                    btnVerifyCode.isEnabled = state.isDataValid
                } else {
                    btnSubmit.isEnabled = state.isDataValid
                }
            }
        })

        // Handles both the first send and resends; it always dismisses the prompt view, which
        // verificationCode showed for the first send.
        changeMobileViewModel.codeResult.observe(this@ChangeMobileActivity, Observer {
            it?.let { state ->
                dismissPromptView()
                if (state.isDataValid) {
                    //开始倒计时
                    changeMobileViewModel.countDownVerificationCode()

                    // Only a first successful send disables resend and slides to the code panel; a
                    // successful resend just restarts the countdown.
                    if (!state.isResend) {
                        tvSendVerifyCode.isEnabled = false
                        val tip =
                            getString(R.string.verification_code_send_sms) + tvNationCode.text + etMobile.text.toString()
                        tvVerifyChangeTip2.text = tip
                        displayVerificationView()
                    }
                } else {
                    // On failure, resend is enabled again at once so the user can retry without
                    // waiting for a countdown.
                    tvSendVerifyCode.isEnabled = true
                    ToastUtils.getInstance()
                        .shortToast(state.error ?: getString(R.string.network_anomaly))
                }
            }
        })

        // Until isDataFinish, the resend label shows the remaining count; at the end it returns to
        // the send text and both send controls are enabled.
        changeMobileViewModel.countDownResult.observe(this@ChangeMobileActivity, Observer {
            it?.let { state ->
                if (state.isDataFinish) {
                    //计时结束
                    btnVerifyCode.isEnabled = true
                    tvSendVerifyCode.isEnabled = true
                    tvSendVerifyCode.text = getString(R.string.send)
                } else {
                    tvSendVerifyCode.text = state.count
                }
            }
        })

        // Reached after submit; a successful rebind logs the user out, and a failure shows the
        // error or the network_anomaly text.
        changeMobileViewModel.responseDownResult.observe(this@ChangeMobileActivity, Observer {
            it?.let { state ->
                dismissPromptView()
                if (state.isSuccess) {
                    CommonInterface.logout(this)
                } else {
                    ToastUtils.getInstance()
                        .shortToast(state.error ?: getString(R.string.network_anomaly))
                }
            }
        })

        //获取用户信息
        changeMobileViewModel.getUserInfo()

        //***变更手机号码视图区域
        etMobile.afterTextChanged {
            changeMobileViewModel.dataChangeData(it)
        }
        // Returning false leaves the keyboard action to its default handling after a send is
        // started.
        etMobile.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                verificationCode()
            }
            false
        }
        // Starts disabled; only formStateResult enables it once the mobile input is reported
        // valid.
        btnVerifyCode.isEnabled = false
        btnVerifyCode.setOnClickListener {
            verificationCode()
        }
        tvNationCode.setOnClickListener {
            startNationActivity()
        }

        //***验证更换区域
        etVerifyCode.afterTextChanged {
            // Passing false marks this input as the code field, so its form state controls
            // btnSubmit.
            changeMobileViewModel.dataChangeData(it, false)
        }

        tvSendVerifyCode.setOnClickListener {
            // Disabled before the request so resends cannot pile up; the countdown end or a failed
            // resend enables it again.
            tvSendVerifyCode.isEnabled = false
            changeMobileViewModel.reSendVerifyCode(
                tvNationCode.text.toString(),
                etMobile.text.toString()
            )
        }

        etVerifyCode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
            }
            false
        }

        btnSubmit.isEnabled = false
        btnSubmit.setOnClickListener {
            submit()
        }
    }

    /**
     * 显示验证码输入界面
     */
    private fun displayVerificationView() {
        // Slides the mobile panel left by its own width, then the listener brings in the code
        // panel.
        llMobileChange.animate()
            .translationX((-1 * llMobileChange.width).toFloat())
            .setDuration(DURATION)
            .setListener(object : AnimationCompleteListener() {
                override fun onAnimationEnd(animation: Animator) {
                    llMobileChange.clearAnimation()
                    llMobileChange.visibility = View.INVISIBLE
                    llMobileChange.translationX = 0f
                    // Before sliding in, the code panel is placed one width to the right, and the
                    // mobile panel's offset is reset while it is hidden.
                    llVerifyChange.translationX = llVerifyChange.width.toFloat()
                    llVerifyChange.visibility = View.VISIBLE
                    llVerifyChange.animate().translationX(0f).setListener(null).setInterpolator(
                        OvershootInterpolator()
                    ).setDuration(DURATION).start()
                }
            })
            .start()
    }

    /**
     * The subscription is not stored, so the unused result lint warning is suppressed.
     */
    @SuppressLint("CheckResult")
    @SingleClick
    private fun startNationActivity() {
        //启动选择国家码页面
        RxActivityResult
            .on(this)
            .startIntent(Intent(this, NationCodeActivity::class.java))
            .subscribe(Consumer { result ->
                if (result.resultCode() == 1) {
                    // Only a result code of 1 replaces the code; any other result keeps the current one.
                    val nation = "+" + result.data().getStringExtra("dial_code")
                    tvNationCode.text = nation
                }
            })
    }

    @SingleClick
    private fun submit() {
        showLoadingPromptView()
        // The mobile panel is hidden by now, but its fields still hold the number that was
        // verified, so they are read from there.
        val nation = tvNationCode.text.toString()
        val mobile = etMobile.text.toString()
        val code = etVerifyCode.text.toString()
        changeMobileViewModel.rebindMobile(nation, mobile, code)
    }

    @SingleClick
    private fun verificationCode() {
        showLoadingPromptView()
        val nation = tvNationCode.text.toString()
        val mobile = etMobile!!.text.toString()
        changeMobileViewModel.getVerifyCode(nation, mobile)
    }

    companion object {

        /**
         * Milliseconds for each half of the panel switch, so the slide out and the slide in
         * together take 1000 ms.
         */
        private const val DURATION = 500L
    }
}
