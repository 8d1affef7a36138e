/*
 * Drives a change-mobile screen: it checks typed input, looks up dialing codes, requests SMS codes
 * with a 60 second resend countdown, and submits the rebind. Each operation writes its outcome
 * into its own private MutableLiveData, and the screen observes it through a read-only LiveData
 * view. Network results arrive through BaseRequestCallback and are set with value, while the
 * region lookup in dataChangeData writes with postValue. Both getUserInfo and dataChangeData feed
 * telResult, so whichever finishes last decides the shown code.
 */
package com.evnovik.im.viewmodel

import android.os.CountDownTimer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evnovik.im.R
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.TelephoneCodeUtils
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.RebindModel
import com.evnovik.im.core.model.TelCodeModel
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.model.VerifyCodeModel
import com.evnovik.im.helper.CommonInterface
import com.evnovik.im.viewmodel.data.CodeFormState
import com.evnovik.im.viewmodel.data.CountDownState
import com.evnovik.im.viewmodel.data.DataFormState
import com.evnovik.im.viewmodel.data.ResponseState

class ChangeMobileViewModel : ViewModel() {

    /**
     * Validation state from dataChangeData; error holds a string resource id, not text.
     */
    private val _formStateResult = MutableLiveData<DataFormState>()
    val formStateResult: LiveData<DataFormState> = _formStateResult

    private val _userResult = MutableLiveData<UserInfo>()
    val userResult: LiveData<UserInfo> = _userResult

    /**
     * Shared by getUserInfo and the region lookup in dataChangeData; observers see whichever
     * result lands last.
     */
    private val _telResult = MutableLiveData<TelCodeModel>()
    val telResult: LiveData<TelCodeModel> = _telResult

    /**
     * Fed by both getVerifyCode and reSendVerifyCode; only isResend tells their successes apart,
     * and their failures look the same.
     */
    private val _codeResult = MutableLiveData<CodeFormState>()
    val codeResult: LiveData<CodeFormState> = _codeResult

    private val _countDownResult = MutableLiveData<CountDownState>()
    val countDownResult: LiveData<CountDownState> = _countDownResult

    private val _responseDownResult = MutableLiveData<ResponseState>()
    val responseDownResult: LiveData<ResponseState> = _responseDownResult

    /**
     * Kept so that a restart or onCleared can cancel the running timer; it is null until the first
     * countdown.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCleared() {
        // Cancelling here stops onTick and onFinish from writing LiveData after the ViewModel is
        // gone.
        countDownTimer?.cancel()
        super.onCleared()
    }

    fun countDownVerificationCode() {
        // A fresh 60 second timer is started on every call
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division floors the remaining time, e.g. 59,400 ms left shows "59s".
                _countDownResult.value = CountDownState(
                    count = "${millisUntilFinished / 1000}s"
                )
            }

            /**
             * The final state sets only isDataFinish; count is left at its default.
             */
            override fun onFinish() {
                _countDownResult.value = CountDownState(
                    isDataFinish = true
                )
            }

        }.start()
    }

    /**
     * isPhone chooses between the phone rule, which also starts a dialing-code lookup, and a plain
     * non-empty check that sets isMobile to false.
     */
    fun dataChangeData(data: String, isPhone: Boolean = true) {
        if (isPhone) {
            if (data.isEmpty()) {
                _formStateResult.value =
                    DataFormState(
                        error = R.string.phone_number_cannot_be_empty
                    )
            } else {
                _formStateResult.value =
                    DataFormState(
                        isDataValid = true
                    )

                // The lookup runs only for non-empty input, after the form state is already marked
                // valid; postValue lets the result be written from the background block.
                doAsync {
                    val callingCode =
                        TelephoneCodeUtils.getCountryCodeFromRegion(data)
                    // When no calling code is found, nothing is posted, so telResult keeps its
                    // previous value.
                    if (callingCode != null) {
                        _telResult.postValue(
                            TelCodeModel().apply {
                                this.tel = callingCode
                            }
                        )
                    }
                }
            }
        } else {
            // In this branch isMobile is always false, even when the value is empty.
            if (data.isEmpty()) {
                _formStateResult.value =
                    DataFormState(
                        error = R.string.phone_number_cannot_be_empty,
                        isMobile = false
                    )
            } else {
                _formStateResult.value =
                    DataFormState(
                        error = null,
                        isMobile = false,
                        isDataValid = true
                    )
            }
        }
    }

    /**
     * Personal info is published at once from local storage; the dialing code follows later
     * through the callback.
     */
    fun getUserInfo() {
        val personalInfo = AppSharePre.getPersonalInfo()
        _userResult.value = personalInfo
        TelephoneCodeUtils.getCountryCode(
            MyApplication.getContext(),
            object : TelephoneCodeUtils.TelephoneCallback {
                override fun onSuccess(model: TelCodeModel?) {
                    // The model is passed on as given, so a null model sets telResult to null.
                    _telResult.value = model
                }
            })
    }

    fun getVerifyCode(dialCode: String, mobile: String) {
        // dialCode must have at least one character because its first character is dropped, e.g.
        // "+86" becomes "86"; an empty string makes substring throw.
        CommonInterface.getCodeFromNetWork(
            VerifyCodeModel(
                dialCode.substring(1, dialCode.length),
                mobile,
                3
            ),
            object : BaseRequestCallback<Any>() {
                override fun onFailure(code: Int?, msg: String?) {
                    // The base handling runs first, then the server message, which may be null,
                    // becomes the error state.
                    super.onFailure(code, msg)
                    _codeResult.value = CodeFormState(
                        error = msg
                    )
                }

                override fun onSuccess(t: Any) {
                    _codeResult.value = CodeFormState(
                        isDataValid = true
                    )
                }
            })
    }

    /**
     * This sends the same request as getVerifyCode. Only the success state differs: isResend
     * marks a resend.
     */
    fun reSendVerifyCode(dialCode: String, mobile: String) {
        CommonInterface.getCodeFromNetWork(
            VerifyCodeModel(
                dialCode.substring(1, dialCode.length),
                mobile,
                3
            ),
            object : BaseRequestCallback<Any>() {
                override fun onFailure(code: Int?, msg: String?) {
                    super.onFailure(code, msg)
                    _codeResult.value = CodeFormState(
                        error = msg
                    )
                }

                override fun onSuccess(t: Any) {
                    _codeResult.value = CodeFormState(
                        isDataValid = true,
                        isResend = true
                    )
                }
            })
    }

    fun rebindMobile(dialCode: String, mobile: String, smsCode: String) {
        // Trims dialCode the same way as getVerifyCode; smsCode is sent as given, with no check
        // here.
        CommonInterface.rebindMobile(
            RebindModel(
                dialCode.substring(1, dialCode.length),
                mobile,
                smsCode
            ),
            object : BaseRequestCallback<Any>() {
                override fun onFailure(code: Int?, msg: String?) {
                    super.onFailure(code, msg)
                    // A failed rebind passes on only the server message; code is not forwarded.
                    _responseDownResult.value = ResponseState(
                        error = msg
                    )
                }

                override fun onSuccess(t: Any) {
                    _responseDownResult.value = ResponseState(
                        isSuccess = true
                    )
                }
            })
    }

}
