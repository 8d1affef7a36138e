package com.evnovik.im.core.model;

import com.evnovik.im.core.base.BaseNetworkRequest2;

/**
 * The user found by a friend search.
 */
public class SearchResponse extends BaseNetworkRequest2<AddFriendBean> {
}
