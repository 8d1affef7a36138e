/*
 * Builds a KtxTextWatcher, passes it to the caller's function, and only then adds it to the
 * TextView as its text-change listener.
 */
package com.evnovik.im.common.ext;

import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class TextWatcherExtKt {
    public static final void textWatcher(TextView textView, Function1<? super KtxTextWatcher, Unit> watcher) {
        KtxTextWatcher ktxTextWatcher = new KtxTextWatcher();
        watcher.invoke(ktxTextWatcher);
        textView.addTextChangedListener(ktxTextWatcher);
    }
}
