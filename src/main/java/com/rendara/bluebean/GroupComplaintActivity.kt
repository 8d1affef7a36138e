/*
 * Lets the user file a report about an item whose id and type arrive as intent extras. Tapping one
 * of the first five text rows in the container opens a long-text editor prefilled with that row's
 * label. When the editor returns OK, the entered text goes to ChatInterface.complaint along with
 * the id and type. Either outcome of that request dismisses the loading prompt, shows a toast and
 * closes the screen. start puts both extras; without them the id is null and the type falls back
 * to 0.
 */
package com.rendara.bluebean

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import base.BaseToolbarActivity
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.core.listener.BaseRequestCallback
import helper.ChatInterface
import rx_activity_result2.RxActivityResult

class GroupComplaintActivity : BaseToolbarActivity() {

    companion object {
        private const val ID_KEY = "id"
        private const val TYPE_KEY = "type"

        fun start(context: Context, id: String?, type: Int) {
            context.startActivity(Intent(context, GroupComplaintActivity::class.java).putExtra(ID_KEY, id).putExtra(TYPE_KEY, type))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_complaint)
        title = getString(R.string.report_type)
    }

    override fun initView() {
        super.initView()
        // The container's children at indices 0 to 4 must exist and be TextViews, since a null or
        // other view fails the cast; a sixth child gets no click handler.
        for (i in 0..4) {
            val view = findViewById<LinearLayout>(R.id.container).getChildAt(i) as TextView
            view.setOnClickListener {
                var txt = view.text.toString()
                // The row whose label equals the "other" string opens the editor empty instead of
                // prefilled with that label.
                if (txt == getString(R.string.other)) {
                    txt = ""
                }
                // The editor result arrives asynchronously, and only RESULT_OK starts the request,
                // so cancelling the editor sends nothing and leaves this screen open.
                RxActivityResult.on(this).startIntent(
                    EditLongInputActivity.initIntent(
                        this, getString(R.string.report_detail), txt, getString(R.string.please_enter_your_feedback)
                    )
                ).subscribe { result ->
                    if (result.resultCode() == Activity.RESULT_OK) {
                        // The loading prompt stays visible until one of the two callbacks below
                        // dismisses it.
                        showLoadingPromptView()
                        ChatInterface.complaint(
                            intent.getStringExtra(ID_KEY),
                            EditLongInputActivity.getContent(result.data()),
                            intent.getIntExtra(TYPE_KEY, 0),
                            object : BaseRequestCallback<Any>() {
                                override fun onSuccess(any: Any) {
                                    this@GroupComplaintActivity.dismissPromptView()
                                    ToastUtils.getInstance().shortToast(this@GroupComplaintActivity.getString(R.string.the_complaint_is_successful))
                                    this@GroupComplaintActivity.finish()
                                }

                                // Like success, failure also closes the screen, but the toast
                                // shows the message from the callback instead of the success text.
                                override fun onFailure(code: Int?, message: String?) {
                                    super.onFailure(code, message)
                                    dismissPromptView()
                                    ToastUtils.getInstance().shortToast(message)
                                    finish()
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
