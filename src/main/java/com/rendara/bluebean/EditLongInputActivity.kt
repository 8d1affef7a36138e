/*
 * A reusable screen for editing long text. Callers build the launch intent with initIntent and
 * read the edited text from the result with getContent; both use the same "content" key. The
 * submit button is enabled only while the field is non-empty. Submitting returns RESULT_OK with
 * the text and closes the screen.
 */
package com.rendara.bluebean

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import base.BaseToolbarActivity
import com.rendara.aillo.common.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_edit_long_text.*

class EditLongInputActivity : BaseToolbarActivity() {

    companion object {
        private const val CONTENT_KEY = "content"
        private const val TITLE_KEY = "title"
        private const val HINT_KEY = "hint"
        /**
         * content and hint default to "", so the field opens empty and with no hint text.
         */
        fun initIntent(
                context: Context,
                title: String,
                content: String = "",
                hint: String = ""
        ): Intent {
            return Intent(context, EditLongInputActivity::class.java)
                    .putExtra(TITLE_KEY, title)
                    .putExtra(CONTENT_KEY, content)
                    .putExtra(HINT_KEY, hint)
        }

        /**
         * Returns null when the intent has no "content" extra. The result intent only carries one
         * after a successful submit.
         */
        fun getContent(intent: Intent): String? {
            return intent.getStringExtra(CONTENT_KEY)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_long_text)
        title = intent.getStringExtra(TITLE_KEY)
    }

    override fun initView() {
        super.initView()
        // This listener is added before setText below, so the prefilled content already sets the
        // button's starting enabled state.
        editInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                btnSubmit.isEnabled = !s.isNullOrEmpty()
            }

        })
        editInput.setText(intent.getStringExtra(CONTENT_KEY))
        editInput.hint = intent.getStringExtra(HINT_KEY)
        btnSubmit.setOnClickListener {
            // Despite its name, the text is not trimmed. Whitespace such as "   " counts as
            // non-empty and is returned unchanged.
            val trim = editInput.text.toString()
            if (trim.isNotEmpty()) {
                setResult(
                        Activity.RESULT_OK,
                        Intent().putExtra(CONTENT_KEY, trim)
                )
                finish()
            } else {
                ToastUtils.getInstance()
                        .shortToast(getString(R.string.text_content_cannot_be_empty))
            }

        }
    }
}
