/*
 * Single-method callback receiving the clicked view and its item's position.
 */
package com.evnovik.im.common.listener

import android.view.View

interface OnItemClickListener {
    fun onItemClick(view: View, position: Int)
}
