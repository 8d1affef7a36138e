/*
 * Stand-in for Xiaomi's MiPushClient (com.xiaomi.mipush.sdk; a vendor push service): the command names.
 */
package com.xiaomi.mipush.sdk;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
}
