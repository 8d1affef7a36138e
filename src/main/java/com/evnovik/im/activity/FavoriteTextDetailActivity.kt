/*
 * Shows the content and description of one FavoriteRecord passed in as a Serializable extra, and
 * offers copying the content to the clipboard on a long press.
 */
package com.evnovik.im.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.description
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.core.database.FavoriteRecord

class FavoriteTextDetailActivity : BaseToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_text_detail)
        title = getString(R.string.Details)
        // The record must come from start(). If the extra is missing, the cast of null to a
        // non-null type throws.
        val t = intent.getSerializableExtra(FAVORITE_RECORD) as FavoriteRecord
        findViewById<TextView>(R.id.tvContent).text = t.content
        findViewById<TextView>(R.id.tvDescription).text = t.description()
        findViewById<TextView>(R.id.tvContent).setOnLongClickListener {
            val array = arrayOf(getString(R.string.copy))
            DialogHelper.showItemsChooseDialog(this@FavoriteTextDetailActivity, array, DialogInterface.OnClickListener { dialog, _ ->
                val text = t.content
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The clip uses the content as both its label and its text.
                cm.setPrimaryClip(ClipData.newPlainText(text, text))
                dialog.cancel()
                toast(getString(R.string.successful_copy))
            }).show()
            // Returning true consumes the long press.
            return@setOnLongClickListener true
        }
    }

    companion object {
        private const val FAVORITE_RECORD = "favorite_record"
        /**
         * This starts the activity without requesting a result, so nothing is reported back to the
         * caller.
         */
        fun start(context: Context, record: FavoriteRecord) {
            val i = Intent(context, FavoriteTextDetailActivity::class.java)
            i.putExtra(FAVORITE_RECORD, record)
            context.startActivity(i)
        }
    }
}
