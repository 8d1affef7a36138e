/*
 * Holds the app's custom permission names as string constants under Manifest.permission, for code
 * that refers to these permissions by name.
 */
package com.rendara.bluebean;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.rendara.bluebean.permission.C2D_MESSAGE";

    public static final String MESSAGE = "com.rendara.bluebean.push.permission.MESSAGE";

    public static final String MIPUSH_RECEIVE = "com.rendara.bluebean.permission.MIPUSH_RECEIVE";

    public static final String PROCESS_PUSH_MSG = "com.rendara.bluebean.permission.PROCESS_PUSH_MSG";
  }
}
