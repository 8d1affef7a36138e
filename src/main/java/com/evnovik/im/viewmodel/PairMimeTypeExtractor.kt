package com.evnovik.im.viewmodel

import android.net.Uri
import android.util.Pair
import c.c.a.e.b_2

/**
 * Yields the MIME type half of each pair, which getResolvedInternal reads as the entry value.
 */
internal object PairMimeTypeExtractor : b_2<Pair<Uri, String>, String> {
    override fun apply(value: Pair<Uri, String>): String = value.second
}
