package com.rendara.bluebean

import android.content.DialogInterface

class DialogItemClickListenerOnClick(private val listener: GroupChatActivity.DialogItemClickListener) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        listener.activity.sendWithdrawMessage(listener.message)
    }

}
