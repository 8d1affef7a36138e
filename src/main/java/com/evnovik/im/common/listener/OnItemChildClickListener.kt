/*
 * Single-method callback receiving a clicked view and an item position.
 */
package com.evnovik.im.common.listener

import android.view.View

interface OnItemChildClickListener {
    fun onItemClick(v: View, position: Int)
}
