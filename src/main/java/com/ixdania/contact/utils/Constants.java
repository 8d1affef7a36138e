/*
 * Key strings for local storage, such as the preferences file name.
 */
package com.ixdania.contact.utils;

/**
 * 常量　与本地数据库交互key统一放入
 */
public class Constants {

    public static final String  APPNAME = "ixdania";

    public static final String CONTACT_JSON = "contact_json";
}
