/*
 * Holds the app's custom permission names as string constants in the nested permission class, so
 * code can refer to them without repeating the literal names.
 */
package com.evnovik.im;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.example.chat.permission.C2D_MESSAGE";
    /**
     * 自定义消息接收权限
     */
    public static final String MESSAGE="com.example.chat.push.permission.MESSAGE";
    /**
     * 小米推送权限
     */
    public static final String MIPUSH_RECEIVE="com.example.chat.permission.MIPUSH_RECEIVE";
    public static final String PROCESS_PUSH_MSG="com.example.chat.permission.PROCESS_PUSH_MSG";
  }
}
