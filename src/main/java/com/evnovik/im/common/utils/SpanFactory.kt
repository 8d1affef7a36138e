package com.evnovik.im.common.utils

import android.text.Spannable
import android.text.SpannableString

/**
 * Makes a Spannable of the text with each given object spanning all of it.
 */
object SpanFactory {
    fun newSpannable(source: CharSequence, vararg spans: Any): Spannable {
        val spannable = SpannableString.valueOf(source)
        spans.forEach { spannable.setSpan(it, 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        return spannable
    }
}
