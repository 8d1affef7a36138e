/*
 * Takes the MIME string from a uri/MIME pair, serving as map value extractor.
 */
package com.evnovik.im.viewmodel

import android.net.Uri
import android.util.Pair
import com.annimon.stream.function.Function

internal object PairMimeTypeExtractor : Function<Pair<Uri, String>, String> {
    override fun apply(value: Pair<Uri, String>): String = value.second
}
