/*
 * Shows the full text and description of one favorite record, with a long-press option to copy the
 * text. The record comes from the launching intent as a Serializable extra set by start. Choosing
 * copy places the content on the system clipboard, closes the dialog and shows a success toast.
 */
package com.rendara.bluebean

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import base.BaseToolbarActivity
import com.rendara.aillo.common.ext.description
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.core.database.FavoriteRecord

class FavoriteTextDetailActivity : BaseToolbarActivity() {
    companion object {
        private const val FAVORITE_RECORD = "favorite_record"

        fun start(context: Context, record: FavoriteRecord) {
            val intent = Intent(context, FavoriteTextDetailActivity::class.java)
            intent.putExtra(FAVORITE_RECORD, record)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_text_detail)
        title = getString(R.string.Details)

        // The cast fails with an exception if the activity is started without a FavoriteRecord
        // extra, so callers should use start.
        val record = intent.getSerializableExtra(FAVORITE_RECORD) as FavoriteRecord

        val tvContent = findViewById<TextView>(R.id.tvContent)
        tvContent.text = record.content

        val tvDescription = findViewById<TextView>(R.id.tvDescription)
        tvDescription.text = record.description()

        findViewById<TextView>(R.id.tvContent).setOnLongClickListener{
            val items = arrayOf(getString(R.string.copy))
            // The dialog has a single entry, so any selection copies the content.
            DialogHelper.showItemsChooseDialog(this, items, DialogInterface.OnClickListener { dialog, which ->
                val title = null
                val value = record.content
                val clipData = ClipData.newPlainText(title, value)

                val clipboardManager =
                    getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The record content is used as both the clip label and the copied plain text.
                clipboardManager.setPrimaryClip(ClipData.newPlainText(value, value))
                dialog.cancel()
                getString(R.string.successful_copy).toast()
            }).show()
            // Returning true consumes the long press so no other long-click handling runs.
            true
        }
    }
}
