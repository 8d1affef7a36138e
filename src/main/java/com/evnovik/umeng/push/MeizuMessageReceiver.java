/*
 * Subclasses the library's Meizu push receiver without adding or overriding anything.
 */
package com.evnovik.umeng.push;

import org.android.agoo.mezu.MeizuPushReceiver;

public final class MeizuMessageReceiver extends MeizuPushReceiver {
}
