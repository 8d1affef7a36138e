/*
 * Stand-in for SmartRefreshLayout 2.x (com.scwang.smart.refresh.layout.api.RefreshLayout); the served builds are
 * made for the old support library and do not load next to AndroidX. What a refresh or load-more listener can do
 * with the layout that called it.
 */
package com.scwang.smart.refresh.layout.api;

public interface RefreshLayout {
    /** Ends the refresh (as succeeded) and hides the header. */
    RefreshLayout finishRefresh();

    RefreshLayout finishRefresh(boolean success);

    /** Ends the load-more (as succeeded) and hides the footer. */
    RefreshLayout finishLoadMore();

    RefreshLayout finishLoadMore(boolean success);
}
