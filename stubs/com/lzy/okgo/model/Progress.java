// Stand-in for OkGo 3's Progress (com.lzy.net:okgo is served by no registry here): how far an
// upload or a download has got.
package com.lzy.okgo.model;

public class Progress {
    /** Bytes moved so far. */
    public long currentSize;
    /** All the bytes, or -1 when the length is not known. */
    public long totalSize = -1;
    /** currentSize / totalSize, from 0 to 1 (0 while the length is not known). */
    public float fraction;

    public void update(long current, long total) {
        currentSize = current;
        totalSize = total;
        fraction = total > 0 ? Math.min(1f, current / (float) total) : 0f;
    }
}
