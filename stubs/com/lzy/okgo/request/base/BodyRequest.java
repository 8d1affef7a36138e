// Stand-in for OkGo 3's BodyRequest (com.lzy.net:okgo is served by no registry here): a request
// with a body. The body is the upJson text (the params then go into the URL's query), or a
// multipart form when a file param is set (upload progress goes to the callback), or else a
// url-encoded form of the params.
package com.lzy.okgo.request.base;

import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.utils.HttpUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public abstract class BodyRequest<T, R extends BodyRequest> extends Request<T, R> {
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");
    private static final long REFRESH_MS = 300;
    private String content;

    protected BodyRequest(String url) {
        super(url);
    }

    @SuppressWarnings("unchecked")
    public R upJson(String json) {
        content = json;
        return (R) this;
    }

    public R upJson(JSONObject json) {
        return upJson(json.toString());
    }

    /** A file param: the body becomes a multipart form. */
    @SuppressWarnings("unchecked")
    public R params(String key, File file) {
        params.put(key, file, true);
        return (R) this;
    }

    @Override
    protected boolean paramsInUrl() {
        // With upJson set, the text params go into the URL's query here, whereas OkGo leaves them
        // out unless isSpliceUrl(true) is set.
        return content != null;
    }

    @Override
    protected RequestBody generateRequestBody(Callback<T> callback) {
        if (content != null) return RequestBody.create(JSON, content);
        if (params.fileParamsMap.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, List<String>> e : params.urlParamsMap.entrySet()) {
                for (String value : e.getValue()) if (value != null) form.add(e.getKey(), value);
            }
            return form.build();
        }
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, List<String>> e : params.urlParamsMap.entrySet()) {
            for (String value : e.getValue()) if (value != null) multipart.addFormDataPart(e.getKey(), value);
        }
        for (Map.Entry<String, List<File>> e : params.fileParamsMap.entrySet()) {
            for (File file : e.getValue()) {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                MediaType mediaType = MediaType.parse(type == null ? "application/octet-stream" : type);
                multipart.addFormDataPart(e.getKey(), file.getName(), RequestBody.create(mediaType, file));
            }
        }
        RequestBody body = multipart.build();
        // Upload progress reaches the callback here only for a multipart body, whereas OkGo wraps
        // form and JSON bodies too.
        return callback == null ? body : withUploadProgress(body, callback);
    }

    private RequestBody withUploadProgress(final RequestBody body, final Callback<T> callback) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    private long written;
                    private long lastPost;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        long now = System.nanoTime() / 1000000;
                        if (now - lastPost >= REFRESH_MS || written == total) {
                            lastPost = now;
                            final long current = written;
                            HttpUtils.runOnUiThread(() -> {
                                Progress progress = new Progress();
                                progress.update(current, total);
                                callback.uploadProgress(progress);
                            });
                        }
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
    }
}
