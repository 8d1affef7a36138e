package com.evnovik.im.viewmodel

import android.net.Uri
import android.util.Pair
import c.c.a.e.b_2

/**
 * Yields the URI half of each pair, which getResolvedInternal reads as the entry key.
 */
internal object PairUriExtractor : b_2<Pair<Uri, String>, Uri> {
    override fun apply(value: Pair<Uri, String>): Uri = value.first
}
