package com.evnovik.im.utils

import android.text.Editable
import android.text.Selection
import com.evnovik.im.core.database.User

/**
 * Deletes a whole mention with one backspace: when the cursor stands right after a mention (a
 * User span) and nothing is selected, the mention is removed and true is returned; otherwise the
 * key is left to the field.
 */
object KeyCodeDeleteHelper {
    fun onDelDown(text: Editable): Boolean {
        val selectionStart = Selection.getSelectionStart(text)
        val selectionEnd = Selection.getSelectionEnd(text)
        if (selectionStart != selectionEnd || selectionStart <= 0) return false
        val mention = text.getSpans(selectionStart, selectionEnd, User::class.java)
            .firstOrNull { text.getSpanEnd(it) == selectionStart } ?: return false
        val start = text.getSpanStart(mention)
        text.removeSpan(mention)
        text.delete(start, selectionStart)
        return true
    }
}
