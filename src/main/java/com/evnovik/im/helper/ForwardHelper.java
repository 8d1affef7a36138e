/*
 * Prepares a favorite record for forwarding and opens ForwardLinkActivity with it. start clears
 * the record's file key and source id, then branches on the type. For images it looks for a local
 * copy in the thumbnail, then the original, then the stored chat message, and downloads through
 * UpDownloadHelper only when none exists. File records get their local file path; every other type
 * opens the activity directly.
 */
package com.evnovik.im.helper;

import android.content.Context;

import com.lzy.okgo.model.Progress;

import com.evnovik.im.activity.ForwardLinkActivity;
import com.evnovik.im.common.ext.FormatterKt;
import com.evnovik.im.common.net.UpDownloadInterface;
import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.database.FavoriteRecord;
import com.evnovik.im.core.database.dao.MessageDao;
import com.evnovik.im.core.model.MessageType;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class ForwardHelper {
    public static final ForwardHelper INSTANCE = new ForwardHelper();

    private ForwardHelper() {
    }

    /**
     * Same flow as ForwardDownloadCallback: the caller's callback hears each event first, and on
     * success the downloaded path becomes both local_path and image_path before the activity
     * opens.
     */
    private void downloadFile(final Context context, final FavoriteRecord favoriteRecord, final UpDownloadInterface.OnDownloadCallback callback) {
        UpDownloadHelper.INSTANCE.downloadFile(favoriteRecord, new UpDownloadInterface.OnDownloadCallback() {
            @Override
            public void onFailure( String msg) {
                callback.onFailure(msg);
            }

            @Override
            public void onProgress(Progress progress ) {
                callback.onProgress(progress);
            }

            @Override
            public void onSuccess(File file) {
                callback.onSuccess(file);
                String path;

                if(file != null){
                    path = file.getAbsolutePath();
                }else{
                    path = null;
                }

                favoriteRecord.setLocal_path(path);

                if(file != null){
                    path = file.getAbsolutePath();
                }else{
                    path = null;
                }
                favoriteRecord.setImage_path(path);
                ForwardLinkActivity.Companion.start(context, favoriteRecord);
            }
        });
    }

    public static void start(Context context, FavoriteRecord favoriteRecord, UpDownloadInterface.OnDownloadCallback callback) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(favoriteRecord, "favoriteRecord");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        // Both ids are cleared before any branch, so every route, the download included, forwards
        // the record without them.
        favoriteRecord.setFileKey(null);
        favoriteRecord.setSourceId(null);
        String type = favoriteRecord.getType();
        if (Intrinsics.areEqual(type, MessageType.IMAGE.type)) {
            // The thumbnail becomes local_path; the original fills image_path only if it exists,
            // otherwise image_path keeps whatever the record already held.
            if (FormatterKt.thumbnail(favoriteRecord).exists()) {
                favoriteRecord.setLocal_path(FormatterKt.thumbnail(favoriteRecord).getAbsolutePath());
                if (FormatterKt.original(favoriteRecord).exists()) {
                    favoriteRecord.setImage_path(FormatterKt.original(favoriteRecord).getAbsolutePath());
                }

                ForwardLinkActivity.Companion.start(context, favoriteRecord);
            } else if (FormatterKt.original(favoriteRecord).exists()) {
                favoriteRecord.setLocal_path(FormatterKt.original(favoriteRecord).getAbsolutePath());
                favoriteRecord.setImage_path(FormatterKt.original(favoriteRecord).getAbsolutePath());
                ForwardLinkActivity.Companion.start(context, favoriteRecord);
            } else {
                // Falls back to the chat message stored under the record's messageId, prefers its
                // local file to its image file, and copies the found path into both fields.
                ChatMessage chatMessage = MessageDao.INSTANCE.getMessage(favoriteRecord.getMessageId());
                // When no message exists for that id, nothing happens: no activity opens and the
                // callback is never called.
                if (chatMessage != null) {
                    if (chatMessage.localFileExists()) {
                        favoriteRecord.setLocal_path(chatMessage.getLocal_path());
                        favoriteRecord.setImage_path(chatMessage.getLocal_path());
                        ForwardLinkActivity.Companion.start(context, favoriteRecord);
                    } else if (chatMessage.localImageExists()) {
                        favoriteRecord.setLocal_path(chatMessage.getImage_path());
                        favoriteRecord.setImage_path(chatMessage.getImage_path());
                        ForwardLinkActivity.Companion.start(context, favoriteRecord);
                    } else {
                        // Only this branch is asynchronous; the activity opens later from the
                        // download callback, or not at all if the download fails.
                        INSTANCE.downloadFile(context, favoriteRecord, callback);
                    }
                }
            }
        } else if (Intrinsics.areEqual(type, MessageType.FILE.type)) {
            File localFile = FormatterKt.localFile(favoriteRecord);
            // With no local file, local_path is set to null and the activity still opens.
            favoriteRecord.setLocal_path(localFile != null ? localFile.getAbsolutePath() : null);
            ForwardLinkActivity.Companion.start(context, favoriteRecord);
        } else {
            ForwardLinkActivity.Companion.start(context, favoriteRecord);
        }

    }
}
