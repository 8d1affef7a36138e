/*
 * Lets a span report through isDirty whether it is dirty for a given Spannable.
 */
package com.evnovik.im.core.listener;

import android.text.Spannable;

public interface DirtySpan {
    boolean isDirty(Spannable spannable);
}
