package com.evnovik.im.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnovik.im.R
import com.evnovik.im.helper.ChatHelper

/**
 * How the multi-selected messages are forwarded (ChatHelper.initPickDialog): 0 merged into one
 * chat-history message, 1 one by one. The picked position goes to the listener.
 */
class ChatMoreActionFragment(private val itemListener: ChatHelper.OnItemPickListener? = null) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val items = arrayOf(getString(R.string.chat_record), getString(R.string.forward))
        return AlertDialog.Builder(requireContext())
            .setItems(items) { dialog, which ->
                dialog.dismiss()
                itemListener?.pick(which)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
