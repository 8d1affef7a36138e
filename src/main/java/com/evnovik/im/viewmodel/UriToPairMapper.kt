package com.evnovik.im.viewmodel

import android.net.Uri
import android.util.Pair
import com.annimon.stream.function.Function
import com.evnovik.im.common.ext.getType

internal object UriToPairMapper : Function<Uri, Pair<Uri, String>> {
    /**
     * Pairs each Uri with the type string its getType extension returns, feeding the media filter.
     */
    override fun apply(value: Uri): Pair<Uri, String> = Pair(value, value.getType())
}
