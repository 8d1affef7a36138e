/*
 * Collects free text of up to 300 characters and returns it as an activity result. Callers build
 * the Intent with initIntent and read the reply with getContent; both use one key for the preset
 * and the returned text. onCreate sets the layout and title, and initView applies the limit,
 * preloads the text and wires the submit button.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_edit_long_text.*

class EditLongInputActivity : BaseToolbarActivity() {

    companion object {

        private const val TITLE_KEY = "title"
        private const val CONTENT_KEY = "content"

        fun initIntent(context: Context, title: String, content: String = "") =
                Intent(context, EditLongInputActivity::class.java)
                        .putExtra(TITLE_KEY, title)
                        .putExtra(CONTENT_KEY, content)


        /**
         * Returns null when the Intent has no such extra.
         */
        fun getContent(intent: Intent): String? = intent.getStringExtra(CONTENT_KEY)
    }

    override fun initView() {
        super.initView()
        val filters = arrayOfNulls<InputFilter>(1)
        filters[0] = InputFilter.LengthFilter(300)
        editInput.filters = filters

        editInput.setText(intent.getStringExtra(CONTENT_KEY))

        btnSubmit.setOnClickListener {
            // Unlike the short-text editor, this text is not trimmed, so whitespace-only input
            // such as three spaces counts as non-empty and is returned as is.
            val content = editInput.text.toString()
            when {
                content.isNotEmpty() -> {
                    setResult(Activity.RESULT_OK, Intent().putExtra(CONTENT_KEY, content))
                    finish()
                }
                else -> ToastUtils.getInstance().shortToast(getString(R.string.text_content_cannot_be_empty))
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_long_text)
        setTitle(intent.getStringExtra(TITLE_KEY))

    }


}
