/*
 * Holds only a WeakReference to a T, so keeping this wrapper does not by itself keep the referent
 * reachable.
 */
package com.evnovik.im.common.ext;

import java.lang.ref.WeakReference;

public final class AsyncContext<T> {
    private final WeakReference<T> weakRef;

    public AsyncContext(WeakReference<T> weakRef) {
        this.weakRef = weakRef;
    }

    public final WeakReference<T> getWeakRef() {
        return weakRef;
    }
}
