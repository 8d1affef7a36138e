/*
 * Holds the request code used when launching the directory picker.
 */
package com.evnovik.im.activity;

public final class FileQRecentActivityKt {
    private static final int OPEN_DIRECTORY_REQUEST_CODE = 61726;
}
