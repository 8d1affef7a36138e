/*
 * Lets the user switch their stored sex between two choices, shown as check marks on two rows. A
 * tap moves the mark at once, then sends a PUT with the new value and the stored token. On a 200
 * answer the cached user info is updated, RESULT_OK is set and the screen closes. On a request
 * error the mark is redrawn from the cached value, which only a success changes.
 */
package com.rendara.bluebean

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import base.BaseToolbarActivity
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.core.model.UserInfo
import org.json.JSONException
import org.json.JSONObject

class AlertSexActivity : BaseToolbarActivity() {

    private var userInfo : UserInfo? = null

    override fun initView() {
        val titleStr = getString(R.string.modify_sex)
        setTitle(titleStr)
        userInfo = AppSharePre.getPersonalInfo()
        findViewById<FrameLayout>(R.id.flMan).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The check mark moves before the server answers. If the request fails, it moves
                // back to the stored choice.
                setDrawable(true)
                alertSexToServer(true)
            }
        })

        findViewById<FrameLayout>(R.id.flWoman).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                setDrawable(false)
                alertSexToServer(false)
            }
        })

        // "0" stands for the first row, matching alertSexToServer; a null user or any other value
        // marks the second row.
        setDrawable(userInfo?.sex == "0")
    }

    private fun setDrawable(isMan : Boolean) {
        if (isMan) {
            findViewById<ImageView>(R.id.ivMan).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivWoman).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.ivMan).visibility = View.GONE
            findViewById<ImageView>(R.id.ivWoman).visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_sex)
    }

    /**
     * 更改性别
     */
    private fun alertSexToServer(isMale : Boolean) {
        // true maps to "0" and false to "1", the same coding the initial mark in initView reads.
        val sex = if (isMale) "0" else "1"
        val json = JSONObject()
        try {
            json.put("sex", sex)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        OkGo.put<String>("https://api.app.example/user_netty/updateInfo").headers("Authorization",userInfo!!.token).upJson(json).execute(object : StringCallback(){
            override fun onSuccess(response: Response<String>) {
                // Only code 200 counts as saved; any other answer shows the response message,
                // keeps the screen open, and leaves both the cached value and the check mark as
                // they are.
                if (response.code() == 200) {
                    // The cache is written before finish so later reads of the personal info see
                    // the new value.
                    userInfo!!.sex = sex
                    AppSharePre.setUserInfo(userInfo)
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    ToastUtils.getInstance().shortToast(response.message())
                }
            }

            override fun onError(response: Response<String>) {
                super.onError(response)
                // userInfo.sex still holds the old value here, so this moves the mark back to the
                // choice saved before the tap.
                setDrawable(userInfo?.sex == "0")
            }
        })
    }
}
