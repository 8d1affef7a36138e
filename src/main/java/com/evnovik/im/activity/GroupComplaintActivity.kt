/*
 * Files a report by letting the user pick one of the preset reasons in the layout, edit the detail
 * text in a separate input screen, and submit it through ChatInterface.complaint. The target id
 * and report type come from the launching intent, which start() fills. Tapping a reason opens
 * EditLongInputActivity through RxActivityResult. Only a RESULT_OK return shows the loading prompt
 * and sends the request; success toasts and closes the screen, and failure hides the prompt.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.helper.ChatInterface
import rx_activity_result2.RxActivityResult

class GroupComplaintActivity : BaseToolbarActivity() {

    override fun initView() {
        super.initView()

        // This loop expects the container to hold TextView children at indexes 0 to 4. A missing
        // or non-TextView child throws at the cast.
        for (i in 0..4) {
            val tv = (findViewById<View>(R.id.container) as LinearLayout).getChildAt(i) as TextView
            tv.setOnClickListener {
                var text = tv.text.toString()
                // The "other" reason opens the input screen empty instead of prefilled with its
                // own label.
                if (text == getString(R.string.other)) {
                    text = ""
                }
                RxActivityResult.on(this).startIntent(EditLongInputActivity.initIntent(this, getString(R.string.report_detail), text)).subscribe { listActivityResult ->
                    if (listActivityResult.resultCode() == Activity.RESULT_OK) {
                        showLoadingPromptView()
                        // 提交投诉
                        val id = intent.getStringExtra(ID_KEY)
                        // The text submitted is whatever the user left in the input screen, not
                        // the tapped label itself.
                        val t = EditLongInputActivity.getContent(listActivityResult.data())
                        // The type falls back to 0 when the intent carries no TYPE_KEY extra.
                        ChatInterface.complaint(id, t, intent.getIntExtra(TYPE_KEY, 0), object : BaseRequestCallback<Any>() {
                            override fun onFailure(errorCode: Int?, msg: String?) {
                                super.onFailure(errorCode, msg)
                                dismissPromptView()
                                // Only error code 3005 gets its own toast; every other failure
                                // just hides the prompt after the base-class handling.
                                if (errorCode != null && errorCode == 3005) {
                                    ToastUtils.getInstance().shortToast(getString(R.string.complaint_fail))
                                }
                            }

                            override fun onSuccess(t: Any) {
                                dismissPromptView()
                                ToastUtils.getInstance().shortToast(getString(R.string.the_complaint_is_successful))
                                finish()
                            }
                        })
                    }
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_complaint)
        title = getString(R.string.report_type)
    }

    companion object {
        private val ID_KEY = "id"
        private val TYPE_KEY = "type"

        /**
         * A null id is stored as given and comes back as null from getStringExtra.
         */
        fun start(context: Context, id: String?, type: Int) {
            context.startActivity(Intent(context, GroupComplaintActivity::class.java)
                    .putExtra(ID_KEY, id)
                    .putExtra(TYPE_KEY, type))
        }
    }


}
