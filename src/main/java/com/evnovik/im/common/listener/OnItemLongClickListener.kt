package com.evnovik.im.common.listener

import android.view.View

interface OnItemLongClickListener {
    fun onItemLongClick(view: View?, position: Int)
}
