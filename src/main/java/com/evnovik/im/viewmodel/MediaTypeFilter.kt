/*
 * Keeps a uri/MIME pair only when its second value is judged an image or video type.
 */
package com.evnovik.im.viewmodel

import android.net.Uri
import android.util.Pair
import com.annimon.stream.function.Predicate
import com.evnovik.im.core.utils.MediaFileUtil

internal object MediaTypeFilter : Predicate<Pair<Uri, String>> {
    override fun test(pair: Pair<Uri, String>): Boolean =
        MediaFileUtil.isImageTypeForUri(pair.second) || MediaFileUtil.isVideoTypeForUri(pair.second)

}
