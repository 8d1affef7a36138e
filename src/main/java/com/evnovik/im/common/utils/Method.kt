package com.evnovik.im.common.utils

import android.text.Spannable
import android.widget.EditText
import com.evnovik.im.core.database.User

/**
 * How @mentions work in an input field: init prepares the field, newSpannable makes the text of a
 * mention that carries the mentioned user as its span.
 */
interface Method {
    fun init(editText: EditText)

    fun newSpannable(user: User): Spannable
}
