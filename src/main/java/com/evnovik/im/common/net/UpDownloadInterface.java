package com.evnovik.im.common.net;

import com.evnovik.im.common.listener.JsonCallback;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.core.base.BaseNetworkRequest2;
import com.evnovik.im.core.model.DownloadModel;
import com.evnovik.im.core.model.UploadModel;
import com.evnovik.im.core.response.FileResponse;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.util.ArrayList;

/**
 * The file service: uploads (multipart, answering the stored files' ids), downloads to a folder,
 * deletion, and the urls of stored files.
 */
public final class UpDownloadInterface {
    public static final UpDownloadInterface INSTANCE = new UpDownloadInterface();

    private static final String FILE_HOST = "https://file.example/file/";

    private UpDownloadInterface() {
    }

    /** The url of a stored file (the id as userFileId, where the first frames of videos are read from). */
    public static String getImageUrl(Long id) {
        return FILE_HOST + "download?userFileId=" + id;
    }

    public static String getImageUrl(String id) {
        return FILE_HOST + "download?userFileId=" + (id == null ? "" : id.trim());
    }

    /** The url of a stored picture reduced to width x height. */
    public static String getImageUrl(long id, int width, int height) {
        return FILE_HOST + "reduceImage?id=" + id + "&width=" + width + "&height=" + height;
    }

    /** Uploads the model's file; the callback gets the stored files, the progress, or the failure. */
    public static void uploadFile(UploadModel model, final OnUploadCallback callback) {
        File file = model.getFile();
        if (file == null || !file.exists()) {
            if (callback != null) callback.onFailure("file does not exist");
            return;
        }
        OkGo.<BaseNetworkRequest2<ArrayList<FileResponse>>>post(FILE_HOST + "upload")
                .headers("Authorization", String.valueOf(AppSharePre.getToken()))
                .params("file", file)
                .execute(new JsonCallback<BaseNetworkRequest2<ArrayList<FileResponse>>>() {
                    @Override
                    protected void onSuccess(BaseNetworkRequest2<ArrayList<FileResponse>> data) {
                        if (callback == null) return;
                        if (data != null && data.isSuccess() && data.getData() != null) callback.onSuccess(data.getData());
                        else callback.onFailure(data == null ? "upload failed" : data.getMessage());
                    }

                    @Override
                    public void onError(Response<BaseNetworkRequest2<ArrayList<FileResponse>>> response) {
                        super.onError(response);
                        if (callback != null) callback.onFailure(response == null ? "upload failed" : response.message());
                    }

                    @Override
                    public void uploadProgress(Progress progress) {
                        if (callback != null) callback.onProgress(progress);
                    }
                });
    }

    /**
     * Downloads the stored file userFileId into filePath/fileName; the callback gets the file, the
     * progress, or the failure. The model's fields are taken by position (crypto flag, file id,
     * folder, name), as its callers write them.
     */
    public static void downloadFile(DownloadModel model, final OnDownloadCallback callback) {
        OkGo.<File>get(getImageUrl(model.component2()))
                .headers("Authorization", String.valueOf(AppSharePre.getToken()))
                .execute(new FileCallback(model.component3(), model.component4()) {
                    @Override
                    public void onSuccess(Response<File> response) {
                        if (callback != null) callback.onSuccess(response.body());
                    }

                    @Override
                    public void onError(Response<File> response) {
                        super.onError(response);
                        if (callback != null) callback.onFailure(response == null ? "download failed" : response.message());
                    }

                    @Override
                    public void downloadProgress(Progress progress) {
                        if (callback != null) callback.onProgress(progress);
                    }
                });
    }

    /** Deletes a stored file (the id as number or text); a null id does nothing. */
    public static void deleteFile(Object fileId) {
        if (fileId == null) return;
        OkGo.<String>delete(FILE_HOST + "delete?id=" + fileId)
                .headers("Authorization", String.valueOf(AppSharePre.getToken()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                    }
                });
    }

    public interface OnUploadCallback {
        void onSuccess(ArrayList<FileResponse> data);

        default void onFailure(String msg) {
        }

        default void onProgress(Progress progress) {
        }
    }

    public interface OnDownloadCallback {
        void onSuccess(File file);

        default void onFailure(String msg) {
        }

        default void onProgress(Progress progress) {
        }
    }
}
