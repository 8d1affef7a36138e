/*
 * Provides a screen for editing a single text value. A caller builds the launch intent with
 * initIntent, which carries the title, the subtitle and the starting text. When the user taps
 * Complete with non-blank text, the screen returns RESULT_OK and the trimmed text under the same
 * result key, which getResult reads back.
 */
package com.rendara.bluebean

import android.content.Context
import android.content.Intent
import android.os.Bundle
import base.BaseToolbarActivity
import com.rendara.aillo.common.ext.textWatcher
import com.rendara.aillo.common.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_edit_content.*

class EditContentActivity : BaseToolbarActivity() {

    companion object {

        private const val TITLE_KEY = "title"
        private const val SUBTITLE_KEY = "subTitle"
        private const val RESULT_KEY = "result"

        /**
         * The empty default for result ensures the launch intent always carries the result extra,
         * so the editor opens blank.
         */
        fun initIntent(
            context: Context,
            title: String,
            subTitle: String,
            result: String = ""
        ): Intent {
            return Intent(context, EditContentActivity::class.java)
                .putExtra(TITLE_KEY, title)
                .putExtra(SUBTITLE_KEY, subTitle)
                .putExtra(RESULT_KEY, result)
        }

        /**
         * Pass the data intent delivered with RESULT_OK. If the extra is missing, the !! operator
         * throws.
         */
        fun getResult(intent: Intent): String {
            return intent.getStringExtra(RESULT_KEY)!!
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_content)
        setTitle(intent.getStringExtra(TITLE_KEY))
        setRightButtonText(getString(R.string.Complete))
        // The watcher is registered before setText, so prefilled text also sets the button state.
        // For example, "  " trims to empty and disables the button.
        editContent.textWatcher {
            afterTextChanged {
                val trim = editContent.text.toString().trim()
                setRightButtonClickEnable(trim.isNotEmpty())
            }
        }
        editContent.setText(intent.getStringExtra(RESULT_KEY))
        textRightView?.setOnClickListener {
            val trim = editContent.text.toString().trim()
            // The check is repeated here because the click listener can run regardless of the
            // enable state.
            if (trim.isNotEmpty()) {
                setResult(RESULT_OK, Intent().putExtra(RESULT_KEY, trim))
                finish()
            } else {
                ToastUtils.getInstance().shortToast(getString(R.string.the_content_can_not_be_blank))
            }
        }
        tvSubTitle.text = intent.getStringExtra(SUBTITLE_KEY)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        val length = editContent.text.toString().length
    }
}
