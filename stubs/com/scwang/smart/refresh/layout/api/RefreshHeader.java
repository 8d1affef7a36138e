/*
 * Stand-in for SmartRefreshLayout 2.x (com.scwang.smart.refresh.layout.api.RefreshHeader): the view shown above the
 * content while it is pulled down; it is told each state so it can say what a release will do.
 */
package com.scwang.smart.refresh.layout.api;

import android.view.View;

public interface RefreshHeader {
    View getView();

    void onStateChanged(RefreshState state);
}
