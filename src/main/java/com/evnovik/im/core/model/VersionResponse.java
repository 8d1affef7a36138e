/*
 * Wraps Data in BaseNetworkRequest2. Data has only getters, so its fields are filled only by
 * something that writes fields directly, such as reflection-based deserialization; otherwise they
 * stay 0 or null.
 */
package com.evnovik.im.core.model;

import com.evnovik.im.core.base.BaseNetworkRequest2;

/**
 * The newest app version (newVersion endpoint). code is the version code; online 1 offers the
 * update, 2 forces it.
 */
public class VersionResponse extends BaseNetworkRequest2<VersionResponse.Data> {

    /**
     * Data is a static nested class, so it can be created without a VersionResponse instance.
     */
    public static class Data {
        private int code;
        /**
         * online is a raw int; any value other than 1 or 2, including 0 when it is absent, has no
         * meaning defined here.
         */
        private int online;
        private String versionNo;
        private String updateMsg;
        private String versionUrl;
        private String fileName;

        public int getCode() {
            return code;
        }

        public int getOnline() {
            return online;
        }

        public String getVersionNo() {
            return versionNo;
        }

        public String getUpdateMsg() {
            return updateMsg;
        }

        public String getVersionUrl() {
            return versionUrl;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
