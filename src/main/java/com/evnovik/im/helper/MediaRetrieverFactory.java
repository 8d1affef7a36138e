/*
 * Supplies the zero-argument function that kotlin's lazy() calls to create the
 * MediaMetadataRetriever shared inside MediaHelper.
 */
package com.evnovik.im.helper;

import android.media.MediaMetadataRetriever;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MediaRetrieverFactory extends Lambda<MediaMetadataRetriever> implements Function0<MediaMetadataRetriever> {
    public static final MediaRetrieverFactory INSTANCE = new MediaRetrieverFactory();

    MediaRetrieverFactory() {
        // Passes arity 0 to match Function0.
        super(0);
    }

    @Override
    public final MediaMetadataRetriever invoke() {
        return new MediaMetadataRetriever();
    }
}
