/*
 * Stand-in for SmartRefreshLayout 2.x (com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener): both
 * listeners in one.
 */
package com.scwang.smart.refresh.layout.listener;

public interface OnRefreshLoadMoreListener extends OnRefreshListener, OnLoadMoreListener {
}
