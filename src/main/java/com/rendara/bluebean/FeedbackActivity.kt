/*
 * Lets a signed-in user send a free-text feedback message to the server. initView loads the saved
 * user info, whose token becomes the Authorization header, and keeps the submit button disabled
 * until the input holds non-blank text. submitFeedback posts the text as JSON, closes the screen
 * on a "200" status and otherwise toasts the server's message or the error message.
 */
package com.rendara.bluebean

import android.os.Bundle
import android.text.TextUtils

import base.BaseToolbarActivity

import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.rendara.aillo.common.ext.textWatcher
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.LogUtils
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.core.model.UserInfo

import helper.SocketHelper

import kotlinx.android.synthetic.main.activity_feedback.*

import org.json.JSONObject

class FeedbackActivity : BaseToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        setTitle(getString(R.string.feedback))
        setBorderEnable(false)
    }

    /**
     * Set in initView, so submitFeedback relies on initView having run first to send a token.
     */
    var userInfo: UserInfo? = null
    override fun initView() {
        userInfo = AppSharePre.getPersonalInfo()
        feedback_bt_submit.isEnabled = false
        // Re-evaluated on every edit, so input made only of whitespace keeps the button disabled.
        feedback_et_input.textWatcher {
            onTextChanged { text, start, before, count ->
                feedback_bt_submit.isEnabled = !text.isNullOrBlank()
            }
        }
        feedback_bt_submit.setOnClickListener {
            submitFeedback()
        }
    }


    private fun submitFeedback() {
        val content = feedback_et_input.text.toString()
        LogUtils.e("content:", content)
        // Only empty text is stopped here; blank text is already blocked because the button stays
        // disabled.
        if (TextUtils.isEmpty(content)) {
            return
        }
        val jsonObject = JSONObject()
        jsonObject.put("content", content)
        OkGo.post<String>("https://api.app.example/user_netty/feedback").headers("Authorization", userInfo?.token)
            .upJson(jsonObject)
            .execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>?) {
                    // The status is compared as a string, so only the exact text "200" counts as
                    // success; any other status shows the server's message and keeps the screen
                    // open for another try.
                    val jsonObject = com.alibaba.fastjson.JSONObject.parseObject(response?.body())
                    val status = jsonObject.getString("status")
                    val message = jsonObject.getString("message")
                    LogUtils.e("feedback:", status + message)
                    if (status == "200") {
                        ToastUtils.getInstance().shortToast(getString(R.string.feedback_successful))
                        finish()
                    } else {
                        ToastUtils.getInstance().shortToast(message)
                    }
                }

                override fun onError(response: Response<String>?) {
                    // On a request failure the screen stays open and shows the exception's
                    // message.
                    ToastUtils.getInstance().shortToast(response?.exception?.message)
                }
            })
    }
}
