package com.evnovik.im.common.utils;

import android.content.Context;
import android.net.Uri;

public final class PathUtils {
    private PathUtils() {
    }

    /** The file path of a picked media uri. */
    public static String getPath(Context context, Uri uri) {
        return FileUtils.getPathByUri4kitkat(context, uri);
    }
}
