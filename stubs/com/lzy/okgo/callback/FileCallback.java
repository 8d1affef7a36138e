// Stand-in for OkGo 3's FileCallback (com.lzy.net:okgo is served by no registry here): writes the
// response body to destFileDir/destFileName and reports downloadProgress on the main thread.
package com.lzy.okgo.callback;


import com.lzy.okgo.model.Progress;
import com.lzy.okgo.utils.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.ResponseBody;

public abstract class FileCallback extends AbsCallback<File> {
    private static final long REFRESH_MS = 300;
    private final String destFileDir;
    private final String destFileName;

    /** A null name takes the last segment of the URL. */
    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        String name = destFileName;
        // Only the URL's last path segment names the file here, whereas OkGo's FileCallback first
        // reads the Content-Disposition header before falling back to the URL.
        if (name == null || name.isEmpty()) {
            List<String> segments = response.request().url().pathSegments();
            name = segments.isEmpty() || segments.get(segments.size() - 1).isEmpty()
                    ? "download" : segments.get(segments.size() - 1);
        }
        // A null destFileDir makes new File throw here, whereas OkGo falls back to a download
        // folder on external storage.
        File dir = new File(destFileDir);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File file = new File(dir, name);
        ResponseBody body = response.body();
        if (body == null) throw new IOException("empty body");
        final Progress progress = new Progress();
        long total = body.contentLength();
        long current = 0;
        long lastPost = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                current += n;
                long now = System.nanoTime() / 1000000;
                if (now - lastPost >= REFRESH_MS) {
                    lastPost = now;
                    postProgress(progress, current, total);
                }
            }
        } finally {
            response.close();
        }
        postProgress(progress, current, total < 0 ? current : total);
        return file;
    }

    private void postProgress(final Progress progress, final long current, final long total) {
        HttpUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.update(current, total);
                downloadProgress(progress);
            }
        });
    }
}
