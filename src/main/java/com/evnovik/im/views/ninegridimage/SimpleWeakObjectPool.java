/*
 * Holds up to a fixed number of objects as weak references in an array used as a stack: put pushes
 * at curPointer + 1 and get pops the top. Because the entries are weak, get can return null after
 * garbage collection even when the pool is not empty, so callers must handle null.
 */
package com.evnovik.im.views.ninegridimage;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;

/**
 * 一个简单的弱引用对象池。
 * <p>
 * Note : 不要存放一些常驻内存的对象,这样会影响垃圾回收释放.
 */
public final class SimpleWeakObjectPool<T> {

    private WeakReference<T>[] objsPool;

    /**
     * Index of the top entry; -1 means empty.
     */
    private int curPointer = -1;

    private int size;

    /**
     * 默认对象池容量为5。
     */
    public SimpleWeakObjectPool() {
        this(5);
    }

    /**
     * @param capacity 容量大小
     */
    public SimpleWeakObjectPool(int capacity) {
        size = capacity;
        objsPool = (WeakReference<T>[]) Array.newInstance(WeakReference.class, capacity);
    }

    /**
     * 清空对象池。
     */
    public void clearPool() {
        for (int i = 0; i < objsPool.length; i++) {
            if (objsPool[i] != null) {
                objsPool[i].clear();
            }
            objsPool[i] = null;
        }

        curPointer = -1;
    }

    /**
     * 获取一个缓存对象。
     */
    public synchronized T get() {
        if (curPointer == -1 || curPointer > objsPool.length) {
            return null;
        }
        T obj = objsPool[curPointer].get();
        objsPool[curPointer] = null;
        curPointer--;
        return obj;
    }

    /**
     * 缓存或回收已使用完毕的对象。
     *
     * @return true-成功；false-失败。
     */
    public synchronized boolean put(T releaseObj) {
        // With capacity 5, puts succeed until curPointer reaches 4, and the sixth put returns
        // false.
        if (curPointer == -1 || curPointer < objsPool.length - 1) {
            objsPool[++curPointer] = new WeakReference<T>(releaseObj);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取对象池容量。
     *
     * @return int
     */
    public int size() {
        return objsPool == null ? 0 : objsPool.length;
    }
}
