/*
 * Lets a user reset their password by confirming a phone number with an SMS code, then sending the
 * code, the number and an encrypted new password to a server. The dial code comes from stored
 * profile data, a country lookup or a picker screen, and is kept in one field that both requests
 * read. Sending a code disables its button and shows a loading dialog. On success a delayed
 * 60-second countdown runs on the button until it is enabled again. The commit handler checks each
 * input in turn before submitting, and the screen closes only when the server reports status
 * "200".
 */
package com.evnovik.im.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher

import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response

import com.alibaba.fastjson.JSON
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.AESUtils
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.TelephoneCodeUtils
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.model.TelCodeModel

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_modify_password.*

import org.json.JSONException
import org.json.JSONObject

import rx_activity_result2.Result
import rx_activity_result2.RxActivityResult

class ModifyPasswordActivity : BaseToolbarActivity() {
    /**
     * Dial code without the "+" shown on screen; both requests send this value as dialCode.
     */
    private var nationCode = ""
    /**
     * Holds the delayed countdown start so onDestroy can drop it if it has not run yet.
     */
    private val handler = Handler()
    /**
     * Null until the first successful code request; each later success replaces it with a new
     * timer.
     */
    private var countDownTimer: MyCountDownTimer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_password)
        setTitle( getString(com.evnovik.im.R.string.change_password));

        tvNationCode.setOnClickListener {
            RxActivityResult.on(this@ModifyPasswordActivity)
                .startIntent(Intent(this@ModifyPasswordActivity, NationCodeActivity::class.java))
                .subscribe(Consumer<Result<ModifyPasswordActivity>> { result ->
                    if (result.resultCode() == 1) {
                        // Only result code 1 is taken as a pick; any other result leaves the
                        // current code unchanged.
                        nationCode = result.data()!!.getStringExtra("dial_code") ?: ""
                        tvNationCode.text = "+" + nationCode
                    }
                })
        }

        val info = AppSharePre.getPersonalInfo()
        // Throws if no personal info is stored; an empty string stands in for a null dial code.
        nationCode = info!!.dialCode ?: ""
        if (info.dialCode.isNullOrEmpty()) {
            // With no stored dial code, a country-code lookup fills it in, and the callback
            // ignores a null or empty tel.
            TelephoneCodeUtils.getCountryCode(this, object : TelephoneCodeUtils.TelephoneCallback {
                override fun onSuccess(telCodeModel: TelCodeModel?) {
                    if (!telCodeModel?.tel.isNullOrEmpty()) {
                        nationCode = telCodeModel?.tel ?: ""
                        tvNationCode.text = "+" +  nationCode
                    }
                }
            })
        } else tvNationCode.text = "+" + info.dialCode

        // The text is set before the watcher is added, so this prefill does not change btnCommit's
        // enabled state.
        etMobile.setText(info.mobile)
        etMobile.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val length = s?.length ?: 0
                // The commit button is usable only while the mobile field holds at least one
                // character.
                btnCommit.isEnabled = length > 0
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        tvSendVerifyCode.setOnClickListener {
            // Reads the label text (which includes any "+"), not the nationCode field it shadows.
            val nationCode = tvNationCode.text.toString().trim { it <= ' ' }
            if (TextUtils.isEmpty(nationCode)) {
                ToastUtils.getInstance().shortToast(getString(com.evnovik.im.R.string.the_country_number_cannot_be_empty))
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(etMobile.text.toString())) {
                ToastUtils.getInstance().shortToast(getString(com.evnovik.im.R.string.please_enter_phone_number))
                return@setOnClickListener
            }

            // Disabled until the request fails or the countdown finishes, which blocks repeat
            // sends.
            tvSendVerifyCode.isEnabled = false
            showLoadingDialog()
            getCodeFromNetWork()
        }

        btnCommit.setOnClickListener {
            if (tvNationCode.text.toString().isEmpty()) {
                ToastUtils.getInstance().shortToast(getString(com.evnovik.im.R.string.please_select_the_country_code))
                return@setOnClickListener
            }
            if (etMobile.text.toString().isEmpty()) {
                ToastUtils.getInstance().shortToast(getString(com.evnovik.im.R.string.please_enter_phone_number))
                return@setOnClickListener
            }
            if (etVerifyCode.text.toString().isEmpty()) {
                ToastUtils.getInstance().shortToast(getString(com.evnovik.im.R.string.please_enter_verification_code))
                return@setOnClickListener
            }
            // Only a code of exactly six characters is sent to the server.
            if (etVerifyCode.text.toString().length != 6) {
                ToastUtils.getInstance().shortToast(getString(com.evnovik.im.R.string.code_error))
                return@setOnClickListener
            }
            if (etPassword.text.toString().isEmpty()) {
                ToastUtils.getInstance().shortToast(getString(com.evnovik.im.R.string.please_enter_password))
                return@setOnClickListener
            }

            submitInfo()
        }
    }

    /**
     * Inner class so its callbacks can reach the activity's views; each tick shows whole seconds
     * left.
     */
    inner class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            // Truncating division: 59999 ms left shows "59s".
            tvSendVerifyCode.text = (millisUntilFinished / 1000).toString() + "s"
        }

        override fun onFinish() {
            // Restores the button after the full countdown so another code can be requested.
            tvSendVerifyCode.isEnabled = true
            tvSendVerifyCode.setText(R.string.send_verify_code)
        }

    }

    private fun getCode() {
        // The countdown starts 500 ms after the success callback, with 1-second ticks.
        handler.postDelayed({
            countDownTimer = MyCountDownTimer(60000, 1000)
            countDownTimer?.start()
        }, 500)

    }

    override fun onDestroy() {
        // Drops a pending countdown start and stops a running timer so no view updates happen
        // after destroy.
        handler.removeCallbacksAndMessages(null)
        countDownTimer?.cancel()
        super.onDestroy()
    }

    private fun getCodeFromNetWork() {
        val str = etMobile.text.toString()
        var startIndex = 0
        var endIndex = str.length - 1
        var isStart = false
        while (startIndex <= endIndex) {
            // Trims characters at or below space from both ends: for "  138 " the start moves to
            // index 2 and the end to index 4, giving "138".
            val isLength = str[if (!isStart) startIndex else endIndex].toInt() <= ' '.toInt()
            if (!isStart) {
                if (!isLength) {
                    isStart = true
                } else {
                    startIndex++
                }
            } else {
                if (!isLength) {
                    break
                } else {
                    endIndex--
                }
            }
        }
        // If every character is whitespace, the start index passes the end index and the result is
        // an empty string.
        val mobile =  str.subSequence(startIndex, endIndex + 1).toString()

        val jsonObject = JSONObject()

        try {
            jsonObject.put("mobile", mobile)
            jsonObject.put("type", 2) //类型 2: 用于修改密码
            jsonObject.put("dialCode", nationCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        OkGo.post<String>("https://appapi.chatservice.example/user_netty/getSmsCode")
            .upJson(jsonObject)
            .execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>) {
                    dismissLoadingDialog()

                    val jsonObject = JSON.parseObject(response.body())
                    // Status is compared as the string "200". Any other value re-enables the
                    // button and shows the server's message.
                    if ((jsonObject.getString("status") == "200")) {
                        getCode()
                        tvSendVerifyCode.isEnabled = false
                    } else {
                        tvSendVerifyCode.isEnabled = true
                        ToastUtils.getInstance().shortToast(jsonObject.getString("message"))
                    }
                }

                // On a transport failure the dialog is closed and the button enabled again so the
                // user can retry.
                override fun onError(response: Response<String>?) {
                    super.onError(response)
                    dismissLoadingDialog()
                    tvSendVerifyCode.isEnabled = true

                    toast(response?.message() ?: "")
                }
            })
    }


    private fun submitInfo() {
        val jsonObject = JSONObject()

        try {
            jsonObject.put("smsCode", etVerifyCode.text.toString())
            // The mobile number is sent as typed, without the trimming used when requesting a
            // code.
            jsonObject.put("mobile", etMobile.text.toString())
            // Only the password goes through AESUtils.encrypt; the other fields are sent as plain
            // text.
            jsonObject.put("password", AESUtils.encrypt(etPassword.text.toString()))
            jsonObject.put("dialCode", nationCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Sent as a PUT. No loading dialog is shown for this request.
        OkGo.put<String>("https://appapi.chatservice.example/user_netty/forget")
            .upJson(jsonObject)
            .execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>) {
                    val result = JSON.parseObject(response.body())
                    if (result.getString("status") == "200") {
                        ToastUtils.getInstance().shortToast(getString(com.evnovik.im.R.string.successfully_modified));
                        // Closes the screen only after the server confirms the change.
                        finish()
                    } else {
                        ToastUtils.getInstance().shortToast(result.getString("message"))
                    }
                }

                override fun onError(response: Response<String>) {
                    super.onError(response)
                    // Shows the response message, or an empty toast when it is null.
                    toast(response.message() ?: "")
                }
            })
    }
}
