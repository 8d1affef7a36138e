/*
 * Runs a two-step phone number change: the user enters a new number and requests a verification
 * code, then types the code and submits the rebind. Button states, texts and toasts are all set by
 * LiveData observers on ChangeMobileViewModel, while clicks and text edits only pass the current
 * field values into it. A successful code request starts the countdown and, on the first request
 * only, slides the number panel out and the code panel in. A successful rebind logs the user out
 * through CommonInterface.
 */
package com.rendara.bluebean

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import base.BaseToolbarActivity

import com.rendara.aillo.common.aop.SingleClick
import com.rendara.aillo.common.ext.afterTextChanged
import com.rendara.aillo.common.ext.setBoldText
import com.rendara.aillo.common.listener.AnimationCompleteListener
import com.rendara.aillo.common.utils.ToastUtils

import helper.CommonInterface

import kotlinx.android.synthetic.main.activity_change_mobile.*

import kxt.setColor

import rx_activity_result2.RxActivityResult

import viewmodel.ChangeMobileViewModel
import viewmodel.ViewModelFactory

/**
 * 改变手机号码
 */
class ChangeMobileActivity : BaseToolbarActivity() {
    /**
     * Assigned in onCreate before any observer or listener is registered, and every later use
     * relies on that order.
     */
    private lateinit var changeMobileViewModel: ChangeMobileViewModel
    companion object {
        /**
         * Milliseconds for each of the two panel slides, so a full switch takes about 1000 ms plus
         * the overshoot.
         */
        private const val DURATION = 500L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_mobile)
        setTitle(getString(R.string.change_mobile))
        setBorderEnable(false)
        tvNationCode.setBoldText(true)
        changeMobileViewModel = ViewModelProviders.of(this, ViewModelFactory()).get(ChangeMobileViewModel::class.java)
        // Fills the tip with the current account's dial code and number, with the number in the
        // primary color. The getUserInfo call below triggers it.
        changeMobileViewModel.userResult.observe(this, Observer {
            it?.apply {
                tvMobileChangeTip.text = getString(R.string.after_changing_you_can_log_in_with_the_new_number_cur_phone_num)
                tvMobileChangeTip.append("+$dialCode ")
                tvMobileChangeTip.append(mobile.setColor(ContextCompat.getColor(this@ChangeMobileActivity, R.color.colorPrimary)))
            }
        })
        changeMobileViewModel.telResult.observe(this, Observer {
            it?.apply {
                tvNationCode.text = "+$tel"
            }
        })
        // One form-state stream serves both fields, and isMobile tells which field it describes.
        // The number field's state only changes btnVerifyCode, and the code field's state only
        // changes btnSubmit.
        changeMobileViewModel.formStateResult.observe(this, Observer {
            it?.apply {
                if (isMobile) btnVerifyCode.isEnabled = isDataValid
                else btnSubmit.isEnabled = isDataValid
            }
        })
        // Handles both first requests and resends. The loading view is dismissed in either case.
        // On failure the resend link is enabled again and the server error, or a generic network
        // message, is shown.
        changeMobileViewModel.codeResult.observe(this, Observer {
            it?.apply {
                dismissPromptView()
                if (isDataValid) {
                    changeMobileViewModel.countDownVerificationCode()
                    // Only the first request switches panels. A resend already happens on the code
                    // panel, where the link stays disabled from its own click.
                    if (!isResend) {
                        tvSendVerifyCode.isEnabled = false
                        displayVerificationView()
                    }
                } else {
                    tvSendVerifyCode.isEnabled = true
                    ToastUtils.getInstance().shortToast(error ?: getString(R.string.network_anomaly))
                }
            }
        })
        // When isDataFinish is set, the countdown is over and both request controls are enabled
        // again. Otherwise the link shows the remaining count, formatted into the string and drawn
        // in black.
        changeMobileViewModel.countDownResult.observe(this, Observer {
            it?.apply {
                if (isDataFinish) {
                    btnVerifyCode.isEnabled = true
                    tvSendVerifyCode.isEnabled = true
                    tvSendVerifyCode.text = getString(R.string.reacquire)
                } else tvSendVerifyCode.text = getString(R.string.available_again_after_, count).setColor(ContextCompat.getColor(this@ChangeMobileActivity, R.color.colorBlack))
            }
        })
        changeMobileViewModel.responseDownResult.observe(this, Observer {
            it?.apply {
                dismissPromptView()
                if (isSuccess) {
                    ToastUtils.getInstance().showCoustToast(getString(R.string.submitted_successfully))
                    // After the number changes, the current session is ended instead of returning
                    // to the previous screen.
                    CommonInterface.logout(this@ChangeMobileActivity)
                } else ToastUtils.getInstance().shortToast(error ?: getString(R.string.network_anomaly))
            }
        })
        // Fetches the current user so userResult can fill in the tip.
        changeMobileViewModel.getUserInfo()
        etMobile.afterTextChanged {
            // The default second argument marks this as the mobile field, while the code field
            // below passes false.
            changeMobileViewModel.dataChangeData(it)
        }
        etMobile.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> verificationCode()
            }
            // Returning false lets the IME keep its default handling after the done action.
            false
        }
        btnVerifyCode.apply {
            // Starts disabled until formStateResult reports a valid number.
            isEnabled = false
            setOnClickListener {
                verificationCode()
            }
        }
        tvNationCode.setOnClickListener {
            startNationActivity()
        }
        etVerifyCode.afterTextChanged {
            changeMobileViewModel.dataChangeData(it, false)
        }
        tvSendVerifyCode.setOnClickListener {
            // Disabled straight away so repeated taps cannot fire parallel resends. The
            // countdown's finish state or a failed resend re-enables it.
            tvSendVerifyCode.isEnabled = false
            changeMobileViewModel.reSendVerifyCode(tvNationCode.text.toString(), etMobile.text.toString())
        }
        etVerifyCode.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> submit()
            }
            false
        }
        btnSubmit.apply {
            isEnabled = false
            setOnClickListener {
                submit()
            }
        }
    }

    /**
     * Shows the loading view before the request, and the codeResult observer dismisses it. The
     * dial code is read from the tvNationCode text, which always carries the "+" prefix set
     * elsewhere in this class.
     */
    @SingleClick
    private fun verificationCode() {
        showLoadingPromptView()
        changeMobileViewModel.getVerifyCode(tvNationCode.text.toString(), etMobile.text.toString())
    }

    /**
     * Follows the same loading contract as verificationCode, but the responseDownResult observer
     * dismisses the view.
     */
    @SingleClick
    private fun submit() {
        showLoadingPromptView()
        changeMobileViewModel.rebindMobile(tvNationCode.text.toString(), etMobile.text.toString(), etVerifyCode.text.toString())
    }

    /**
     * Slides the number panel left by its own width. When that ends, it hides the panel, resets
     * its offset, places the code panel one width to the right and slides it to 0 with an
     * overshoot. The listener is set to null for that second slide, so no end callback runs for
     * it.
     */
    private fun displayVerificationView() {
        llMobileChange.animate()
                .translationX((-1 * llMobileChange.width).toFloat())
                .setDuration(DURATION).setListener(object : AnimationCompleteListener() {
                    override fun onAnimationEnd(animation: Animator?) {
                        llMobileChange.clearAnimation()
                        llMobileChange.visibility = View.INVISIBLE
                        llMobileChange.translationX = 0f
                        llVerifyChange.translationX = llVerifyChange.width.toFloat()
                        llVerifyChange.visibility = View.VISIBLE
                        llVerifyChange.animate()
                                .translationX(0f)
                                .setListener(null)
                                .setInterpolator(OvershootInterpolator())
                                .setDuration(DURATION)
                                .start()
                    }
                }).start()
    }

    @SingleClick
    private fun startNationActivity() {
        // Only result code 1 counts as a pick. The returned dial_code extra is shown with a "+"
        // prefix, and later requests send it as part of the dial code.
        RxActivityResult.on(this).startIntent(Intent(this, NationCodeActivity::class.java)).subscribe { result ->
            if (result.resultCode() == 1) {
                val dialCode = "+" + result.data().getStringExtra("dial_code")
                tvNationCode.text = dialCode
            }
        }
    }
}
