package com.evnovik.im.common.listener;

import java.util.concurrent.ExecutionException;

/**
 * A listener for futures that are expected to succeed: a failure is a programming error.
 */
public abstract class AssertedSuccessListener<T> implements ListenableFuture.Listener<T> {
    @Override
    public void onFailure(ExecutionException e) {
        throw new AssertionError(e);
    }
}
