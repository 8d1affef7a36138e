/*
 * Pools objects as a stack of weak references, so pooled objects can still be garbage collected.
 * put pushes and get pops the newest, both synchronized on the pool.
 */
package views.ninegridimage;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;

/**
 * A very simple implementation of a pool for reusable objects, held through weak references.
 */
public final class SimpleWeakObjectPool<T> {
    private WeakReference<T>[] objsPool;

    /**
     * Index of the top occupied slot; -1 means empty.
     */
    private int curPointer = -1;

    private int size;

    public SimpleWeakObjectPool(int capacity) {
        size = capacity;
        objsPool = (WeakReference<T>[]) Array.newInstance(WeakReference.class, size);
    }

    public SimpleWeakObjectPool() {
        this(5);
    }

    public synchronized T get() {
        if (curPointer == -1 || curPointer > objsPool.length) {
            return null;
        } else {
            // Can be null even when the pool isn't empty, since the referent may already be
            // collected.
            T returnValue = objsPool[curPointer].get();
            objsPool[curPointer] = null;
            curPointer--;
            return returnValue;
        }
    }

    public synchronized boolean put(T o) {
        // With capacity 5, puts fill slots 0 to 4; a sixth sees 4 not below 4 and returns false.
        if (curPointer == -1 || curPointer < objsPool.length - 1) {
            curPointer += 1;
            objsPool[curPointer] = new WeakReference<>(o);
            return true;
        }
        return false;
    }

    public void clearPool() {
        for (int i = 0; i < objsPool.length; i++) {
            if (objsPool[i] != null) {
                objsPool[i].clear();
            }
            objsPool[i] = null;
        }
        curPointer = -1;
    }

    public int size() {
        // Reports capacity, not the number pooled.
        return objsPool == null ? 0 : objsPool.length;
    }
}
