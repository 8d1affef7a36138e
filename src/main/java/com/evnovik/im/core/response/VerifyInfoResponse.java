/*
 * Types BaseNetworkRequest2 with a paged Data whose rows are AddFriendBean entries.
 */
package com.evnovik.im.core.response;

import com.evnovik.im.core.base.BaseNetworkRequest2;
import com.evnovik.im.core.model.AddFriendBean;

import java.util.ArrayList;

/**
 * A page of the friend requests received.
 */
public class VerifyInfoResponse extends BaseNetworkRequest2<VerifyInfoResponse.Data> {

    public static class Data {
        /**
         * Each field is boxed and has no setter, so each stays null when not filled; check before
         * unboxing or iterating.
         */
        private ArrayList<AddFriendBean> rows;
        private Integer pageNo;
        /**
         * total is an Integer here, unlike the Long total of BaseListResponse.
         */
        private Integer total;

        public ArrayList<AddFriendBean> getRows() {
            return rows;
        }

        public Integer getPageNo() {
            return pageNo;
        }

        public Integer getTotal() {
            return total;
        }
    }
}
