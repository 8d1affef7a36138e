/*
 * Reads the length and a frame of a local video file through one MediaMetadataRetriever that is
 * built on first use by MediaRetrieverFactory and then kept for the life of the class. Each public
 * method first points that shared retriever at the file's absolute path and then queries it. Every
 * call therefore replaces the data source set by the call before it.
 */
package com.evnovik.im.helper;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.io.File;

public final class MediaHelper {
    public static final MediaHelper INSTANCE;
    /**
     * Holds the lazy wrapper whose getValue() builds the retriever once and returns the same
     * object afterwards.
     */
    private static final Lazy retrieverLazy;

    static {
        INSTANCE = new MediaHelper();
        retrieverLazy = LazyKt.lazy(MediaRetrieverFactory.INSTANCE);
    }

    private MediaHelper() {
    }

    /**
     * Returns 0 for a null or missing file, for a missing duration key and for any exception,
     * including a non-numeric value.
     */
    public final long getLocalVideoLength(File file) {
        if (file != null && file.exists()) {
            try {
                getRetriever().setDataSource(file.getAbsolutePath());
                String time = getRetriever().extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The duration is a decimal string in milliseconds, for example "12500" becomes
                // 12500L.
                return time != null ? Long.parseLong(time) : 0L;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0L;
    }

    /**
     * The argument must not be null, since exists() is called outside the try block.
     */
    public final Bitmap getLocalVideoFramePic(File mTargetFile) {

        if (mTargetFile.exists()) {
            try {
                getRetriever().setDataSource(mTargetFile.getAbsolutePath());
                return getRetriever().getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    private final MediaMetadataRetriever getRetriever() {
        return (MediaMetadataRetriever) retrieverLazy.getValue();
    }
}
