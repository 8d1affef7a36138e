package com.evnovik.im.common.utils

import android.text.NoCopySpan
import android.text.Selection
import android.text.SpanWatcher
import android.text.Spannable
import com.evnovik.im.core.database.User

/**
 * Keeps the cursor out of mentions: a cursor or selection end that lands inside a mention (a User
 * span) moves to the nearer edge of that mention, so a mention is edited only as a whole.
 */
class SelectionSpanWatcher : SpanWatcher, NoCopySpan {
    private var selStart = 0
    private var selEnd = 0

    override fun onSpanChanged(text: Spannable, what: Any, ostart: Int, oend: Int, nstart: Int, nend: Int) {
        if (what === Selection.SELECTION_END && selEnd != nstart) {
            selEnd = nstart
            text.getSpans(nstart, nend, User::class.java).firstOrNull()?.let {
                val start = text.getSpanStart(it)
                val end = text.getSpanEnd(it)
                if (nstart in (start + 1) until end) {
                    Selection.setSelection(text, Selection.getSelectionStart(text), if (nstart - start < end - nstart) start else end)
                }
            }
        }
        if (what === Selection.SELECTION_START && selStart != nstart) {
            selStart = nstart
            text.getSpans(nstart, nend, User::class.java).firstOrNull()?.let {
                val start = text.getSpanStart(it)
                val end = text.getSpanEnd(it)
                if (nstart in (start + 1) until end) {
                    Selection.setSelection(text, if (nstart - start < end - nstart) start else end, Selection.getSelectionEnd(text))
                }
            }
        }
    }

    override fun onSpanAdded(text: Spannable, what: Any, start: Int, end: Int) {}

    override fun onSpanRemoved(text: Spannable, what: Any, start: Int, end: Int) {}
}
