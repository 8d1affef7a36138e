/*
 * Stand-in for Xiaomi's ErrorCode (com.xiaomi.mipush.sdk; a vendor push service): command result codes.
 */
package com.xiaomi.mipush.sdk;

public class ErrorCode {
    public static final long SUCCESS = 0L;
}
