package com.evnovik.im.viewmodel

import android.net.Uri
import android.util.Pair
import c.c.a.e.c_2
import com.evnovik.im.core.utils.MediaFileUtil

/**
 * Keeps only image or video pairs. Any other MIME type is dropped from the share.
 */
internal object MediaTypeFilter : c_2<Pair<Uri, String>> {
    override fun test(pair: Pair<Uri, String>): Boolean =
        MediaFileUtil.isImageTypeForUri(pair.second) || MediaFileUtil.isVideoTypeForUri(pair.second)

}
