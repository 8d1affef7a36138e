/*
 * Stands in for LitePal 1.x (org.litepal.crud.async.FindMultiExecutor), which no registry serves.
 * listen(callback) runs the find on a background thread (one at a time, in call order) and hands
 * the rows to the callback on the main thread.
 */
package org.litepal.crud.async;

import android.os.Handler;
import android.os.Looper;

import org.litepal.crud.callback.FindMultiCallback;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FindMultiExecutor {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "litepal-find");
        t.setDaemon(true);
        return t;
    });

    private final Callable<? extends List<?>> query;

    public FindMultiExecutor(Callable<? extends List<?>> query) {
        this.query = query;
    }

    @SuppressWarnings("unchecked")
    public void listen(FindMultiCallback callback) {
        WORKER.execute(() -> {
            List<Object> rows;
            try {
                rows = (List<Object>) query.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onFinish(rows));
        });
    }
}
