/*
 * Resets the signed-in user's password with an SMS code: the country dial code and mobile number
 * are filled in from the stored personal info, and a code request is posted before the final reset
 * is sent as a PUT. nationCode is shared state, set from the stored info, a country-code lookup or
 * the picker screen, and both requests read it. A successful code request starts a 60-second
 * countdown on the send button after a short delay. A successful reset closes the screen, and
 * onDestroy stops any pending countdown work.
 */
package com.rendara.bluebean

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import base.BaseToolbarActivity
import com.alibaba.fastjson.JSON
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.lzy.okgo.request.PostRequest
import com.lzy.okgo.request.PutRequest
import com.rendara.aillo.common.utils.AESUtils
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.TelephoneCodeUtils
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.core.model.TelCodeModel
import com.rendara.aillo.core.model.UserInfo
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_modify_password.*
import org.json.JSONException
import org.json.JSONObject
import rx_activity_result2.RxActivityResult

class ModifyPasswordActivity : BaseToolbarActivity() {
    /**
     * Null until the first successful code request; each request replaces it and onDestroy cancels
     * it.
     */
    private var mc: MyCountDownTimer? = null
    /**
     * Holds the dial code without the plus sign, which is added only when it is shown in
     * tvNationCode.
     */
    var nationCode = ""
    /**
     * Created with the activity on the main thread, so the delayed countdown start runs on the UI
     * thread.
     */
    private val handler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_password)
        title = getString(R.string.change_password)
        tvNationCode.setOnClickListener(View.OnClickListener {
            RxActivityResult.on(this@ModifyPasswordActivity)
                    .startIntent(Intent(this@ModifyPasswordActivity, NationCodeActivity::class.java))
                    .subscribe(Consumer { result ->
                        // NationCodeActivity reports a picked dial code with result code 1
                        if (result.resultCode() == 1) {
                            val intent: Intent = result.data()
                            nationCode = intent.getStringExtra("dial_code")
                            tvNationCode.text = "+$nationCode"
                        }
                    })
        })
        val user: UserInfo = AppSharePre.getPersonalInfo()
        // Falls back to an empty string so nationCode is never null, even before the lookup below
        // answers.
        nationCode = user.getDialCode() ?: ""
        if (TextUtils.isEmpty(user.getDialCode())) {
            TelephoneCodeUtils.getCountryCode(this@ModifyPasswordActivity, object: TelephoneCodeUtils.TelephoneCallback {
                override fun onSuccess(model: TelCodeModel?) {
                    // A blank lookup result is ignored, leaving nationCode empty and the label
                    // unchanged.
                    if (!TextUtils.isEmpty(model?.tel ?: "" )) {
                        nationCode = model?.tel ?: ""
                        tvNationCode.text = "+$nationCode"
                    }

                }

            })
        } else {
            tvNationCode.text = "+" + user.getDialCode()
        }
        etMobile.setText(user.getMobile())
        // Added after setText, so a prefilled number does not enable the commit button; it reacts
        // only to later edits.
        etMobile.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int
            ) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Enables commit only while the field has text; clearing the number disables it.
                btnCommit!!.setEnabled((p0?.length ?: 0) > 0)
            }

            override fun afterTextChanged(p0: Editable?) {
            }

        })
        tvSendVerifyCode.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                // Checks the shown label rather than nationCode, after trimming spaces and control
                // characters.
                if (TextUtils.isEmpty(tvNationCode.text.toString().trim { it <= ' ' })) {
                    ToastUtils.getInstance().shortToast(getString(R.string.the_country_number_cannot_be_empty))
                    return
                }
                if (TextUtils.isEmpty(etMobile.text.toString())) {
                    ToastUtils.getInstance().shortToast(getString(R.string.please_enter_phone_number))
                    return
                }
                // Disabled before the request to block repeat sends; the network callbacks decide
                // when it comes back.
                tvSendVerifyCode!!.setEnabled(false)
                getCodeFromNetWork()
            }

        })

        btnCommit.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                // The checks run in order and only the first failure shows a toast; a five-digit
                // code passes the empty check but fails the length check, which requires exactly
                // 6.
                if (!(tvNationCode.text.toString().length > 0)) {
                    ToastUtils.getInstance().shortToast(getString(R.string.please_select_the_country_code))
                } else if (!(etMobile.text.toString().length > 0)) {
                    ToastUtils.getInstance().shortToast(getString(R.string.please_enter_phone_number))
                } else if (!(etVerifyCode.text.toString().length > 0)) {
                    ToastUtils.getInstance().shortToast(getString(R.string.please_enter_verification_code))
                } else if (etVerifyCode.text.toString().length != 6) {
                    ToastUtils.getInstance().shortToast(getString(R.string.code_error))
                } else if (!(etPassword.text.toString().length > 0)) {
                    ToastUtils.getInstance().shortToast(getString(R.string.please_enter_password))
                } else {
                    //发送
                    submitInfo()
                }
            }

        })

    }

    private fun submitInfo() {
        val json = JSONObject()
        try {
            json.put("smsCode", etVerifyCode.getText().toString())
            json.put("mobile", etMobile.getText().toString())
            // Only the password is encrypted; the code, number and dial code go as plain strings.
            json.put("password", AESUtils.encrypt(etPassword.getText().toString()))
            json.put("dialCode", nationCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        (OkGo.put<String>("https://api.app.example/user_netty/forget") as PutRequest<String?>)
                .upJson(json)
                .execute(object : StringCallback() {
                    override fun onSuccess(response: Response<String?>) {
                        val jsonObject = JSON.parseObject(response.body())
                        // Success is judged by the body's status field equal to the string "200",
                        // not by the HTTP code; otherwise the server's message is shown.
                        if (jsonObject.getString("status") == "200") {
                            ToastUtils.getInstance().shortToast(getString(R.string.successfully_modified))
                            finish()
                        } else {
                            ToastUtils.getInstance().shortToast(jsonObject.getString("message"))
                        }
                    }

                    override fun onError(response: Response<String?>) {
                        // A transport failure is only logged, and the screen stays open for
                        // another try.
                        Log.e("TAG", response.exception.message)
                    }
                })
    }

    /**
     * Waits 500 ms, then counts down 60000 ms in 1000 ms steps. A pending start that has not fired
     * is cancelled by onDestroy.
     */
    private fun getCode() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                mc = MyCountDownTimer(60000, 1000)
                mc?.start()
            }
        }, 500)
    }

    override fun onDestroy() {
        // Removing pending posts and cancelling the timer before super stops later callbacks from
        // touching this screen's views.
        handler.removeCallbacksAndMessages(null)
        mc?.cancel()
        super.onDestroy()
    }

    //倒计时的方法
    inner class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, so 59500 ms left shows "59s".
            tvSendVerifyCode!!.text = (millisUntilFinished / 1000).toString() + "s"
        }

        override fun onFinish() {
            // Re-enables sending only when the full countdown ends.
            tvSendVerifyCode!!.isEnabled = true
            tvSendVerifyCode!!.setText(R.string.send_verify_code);
        }

    }

    //从网络获取验证码
    private fun getCodeFromNetWork() {
        // Trims the number the same way the send-button check trims the dial-code label.
        val phoneS = etMobile.getText().toString().trim { it <= ' ' }
        val json = JSONObject()
        try {
            json.put("mobile", phoneS)
            json.put("type", 2)
            json.put("dialCode", nationCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        (OkGo.post<String>("https://api.app.example/user_netty/getSmsCode") as PostRequest<String?>)
                .upJson(json)
                .execute(object : StringCallback() {
                    override fun onSuccess(response: Response<String?>) {
                        val jsonObject = JSON.parseObject(response.body())
                        if (jsonObject.getString("status") == "200") {
                            getCode()
                            // Stays disabled while the delayed countdown starts; onFinish enables
                            // it again.
                            tvSendVerifyCode!!.isEnabled = false
                        } else {
                            // A rejected request re-enables the button at once so the user can
                            // retry.
                            tvSendVerifyCode!!.isEnabled = true
                            ToastUtils.getInstance().shortToast(jsonObject.getString("message"))
                        }
                    }

                    override fun onError(response: Response<String?>) {
                        super.onError(response)
                        // Network errors also re-enable the button, with no countdown started.
                        tvSendVerifyCode!!.isEnabled = true
                    }
                })
    }

}
