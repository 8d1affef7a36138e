/*
 * Collects one short line of text, up to 16 characters, and hands it back to the caller as an
 * activity result. Callers build the launch Intent with initIntent, start it for a result, and
 * read the reply with getResult. onCreate fills the title, subtitle and field from the extras. It
 * enables the Complete button only while the trimmed text is non-empty, and a click returns the
 * trimmed text under the same key that carried the initial value.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.textWatcher
import com.evnovik.im.common.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_edit_content.*

class EditContentActivity : BaseToolbarActivity() {


    companion object {
        private const val TITLE_KEY = "title"
        private const val SUBTITLE_KEY = "subTitle"
        private const val RESULT_KEY = "result"

        fun initIntent(context: Context, title: String, subTitle: String, result: String = "") =
                Intent(context, EditContentActivity::class.java)
                        .putExtra(TITLE_KEY, title)
                        .putExtra(SUBTITLE_KEY, subTitle)
                        .putExtra(RESULT_KEY, result)

        /**
         * The non-null assertion means that if the Intent has no such extra, this throws instead
         * of returning null.
         */
        fun getResult(intent: Intent) = intent.getStringExtra(RESULT_KEY)!!
    }

 
    override fun onBackPressed() {
        super.onBackPressed()
        editContent.text.toString().length
    }
 

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_content)
        setTitle(intent.getStringExtra(TITLE_KEY))
        setRightButtonText(getString(R.string.Complete))
        val filters = arrayOfNulls<InputFilter>(1)
        // The filter is installed before the initial text is applied, so a preset value longer
        // than 16 characters is cut as well.
        filters[0] = InputFilter.LengthFilter(16)
        editContent.filters = filters

        editContent.textWatcher {
            afterTextChanged {
                setRightButtonClickEnable(editContent.text.toString().trim().isNotEmpty())
            }
        }
        editContent.setText(intent.getStringExtra(RESULT_KEY))
        getTextRightView()?.setOnClickListener {
            val content = editContent.text.toString().trim()
            when {
                content.isNotEmpty() -> {
                    setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_KEY, content))
                    finish()
                }
                else -> ToastUtils.getInstance().shortToast(getString(R.string.the_content_can_not_be_blank))
            }
        }

        tvSubTitle.text = intent.getStringExtra(SUBTITLE_KEY)
    }


}
