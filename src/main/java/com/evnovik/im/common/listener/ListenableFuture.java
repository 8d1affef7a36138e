package com.evnovik.im.common.listener;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A future whose result is handed to listeners once it is set.
 */
public interface ListenableFuture<T> extends Future<T> {
    void addListener(Listener<T> listener);

    interface Listener<T> {
        void onSuccess(T result);

        void onFailure(ExecutionException e);
    }
}
