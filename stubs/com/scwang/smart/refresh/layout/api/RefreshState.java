/*
 * Part of the SmartRefreshLayout 2.x stand-in: the states of the pull-to-refresh and load-more gestures.
 */
package com.scwang.smart.refresh.layout.api;

public enum RefreshState {
    None, PullDownToRefresh, ReleaseToRefresh, Refreshing, RefreshFinish,
    PullUpToLoad, ReleaseToLoad, Loading, LoadFinish, NoMoreData
}
