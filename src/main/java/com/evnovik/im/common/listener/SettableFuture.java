/*
 * Holds one outcome behind this object's monitor. set, setException and cancel each mark it
 * complete under the lock and wake blocked get callers with notifyAll. Only after that, outside
 * the lock, do they hand the queued listeners to notifyAllListeners. Both get methods report
 * cancellation first, then a stored throwable wrapped in ExecutionException, and otherwise the
 * result, which may be null.
 */
package com.evnovik.im.common.listener;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A ListenableFuture completed by whoever holds it: the first set or setException wins. Listeners
 * added before completion are called on the completing thread, later ones at once.
 */
public class SettableFuture<T> implements ListenableFuture<T> {
    /**
     * Listeners queued before completion; guarded by the monitor and emptied once they are handed
     * out.
     */
    private final List<Listener<T>> listeners = new LinkedList<>();

    private boolean completed;
    private boolean canceled;
    private volatile T result;
    private volatile Throwable exception;

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            // Only the first of cancel, set or setException passes this check; every later call
            // returns false and changes nothing.
            if (completed || canceled) return false;
            canceled = true;
            // Listeners see cancellation as onFailure with an ExecutionException around this
            // exception, while get checks canceled first and throws it directly.
            this.exception = new CancellationException();
            this.completed = true;
            notifyAll();
        }
        notifyAllListeners();
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return canceled;
    }

    @Override
    public synchronized boolean isDone() {
        return completed;
    }

    public boolean set(T result) {
        synchronized (this) {
            if (completed || canceled) return false;
            this.result = result;
            this.completed = true;
            notifyAll();
        }
        notifyAllListeners();
        return true;
    }

    public boolean setException(Throwable throwable) {
        synchronized (this) {
            if (completed || canceled) return false;
            this.exception = throwable;
            this.completed = true;
            notifyAll();
        }
        notifyAllListeners();
        return true;
    }

    @Override
    public synchronized T get() throws InterruptedException, ExecutionException {
        while (!completed) wait();
        if (canceled) throw new CancellationException();
        if (exception != null) throw new ExecutionException(exception);
        return result;
    }

    @Override
    public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // A timeout of zero or less throws TimeoutException at once unless the future is already
        // complete; after an early wake-up the loop waits again for the time left.
        long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
        while (!completed) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) throw new TimeoutException();
            wait(left);
        }
        if (canceled) throw new CancellationException();
        if (exception != null) throw new ExecutionException(exception);
        return result;
    }

    @Override
    public void addListener(Listener<T> listener) {
        synchronized (this) {
            // The check and the add share the lock, so each listener is either queued for
            // notifyAllListeners or, if already complete, called right here on the caller's
            // thread.
            if (!completed) {
                listeners.add(listener);
                return;
            }
        }
        notifyListener(listener);
    }

    private void notifyAllListeners() {
        List<Listener<T>> toNotify;
        synchronized (this) {
            toNotify = new LinkedList<>(listeners);
            listeners.clear();
        }
        for (Listener<T> listener : toNotify) notifyListener(listener);
    }

    private void notifyListener(Listener<T> listener) {
        if (exception != null) listener.onFailure(new ExecutionException(exception));
        else listener.onSuccess(result);
    }
}
