/*
 * Single-method callback receiving the long-pressed view and its item's position.
 */
package com.evnovik.im.common.listener;

import android.view.View;

public interface OnItemLongClickListener {
    void onItemLongClick(View view, int position);
}
