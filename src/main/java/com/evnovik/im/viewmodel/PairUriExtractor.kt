/*
 * Takes the Uri from a uri/MIME pair, serving as map key extractor.
 */
package com.evnovik.im.viewmodel

import android.net.Uri
import android.util.Pair
import com.annimon.stream.function.Function

internal object PairUriExtractor : Function<Pair<Uri, String>, Uri> {
    override fun apply(value: Pair<Uri, String>): Uri = value.first
}
