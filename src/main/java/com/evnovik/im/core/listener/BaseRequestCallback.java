/*
 * Base request callback that carries an optional requestCode and supplies empty onStart,
 * onComplete and onFailure by delegating to IOnRequestCallback.DefaultImpls, leaving subclasses to
 * supply only onSuccess.
 */
package com.evnovik.im.core.listener;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class BaseRequestCallback<T> implements IOnRequestCallback<T> {
    /**
     * Null when built through the no-argument constructor.
     */
    private final Integer requestCode;

    public BaseRequestCallback() {
        this((Integer) null, 1, (DefaultConstructorMarker) null);
    }

    public BaseRequestCallback(Integer requestCode) {
        this.requestCode = requestCode;
    }

    public final Integer getRequestCode() {
        return this.requestCode;
    }

    /**
     * Bit 0 of mask set means requestCode was not supplied and null is stored; the no-argument
     * constructor passes mask 1, so its null argument is ignored.
     */
    public BaseRequestCallback(Integer requestCode, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : requestCode);
    }

    public void onComplete() {
        IOnRequestCallback.DefaultImpls.onComplete(this);
    }

    public void onFailure(Integer code, String message) {
        IOnRequestCallback.DefaultImpls.onFailure(this, code, message);
    }

    public void onStart() {
        IOnRequestCallback.DefaultImpls.onStart(this);
    }
}
