/*
 * Weibo is a Method that prepares an EditText for mentions and turns a User into a blue "@name"
 * span, which it hands with the user to SpanFactory.
 */
package com.evnovik.im.common.utils

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.EditText

import com.evnovik.im.common.R
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.core.database.User

object Weibo : Method {

    override fun init(editText: EditText) {
        editText.text = null
        editText.setEditableFactory(NoCopySpanEditableFactory(SelectionSpanWatcher()))
    }

    override fun newSpannable(user: User): Spannable {
        // A null userName gives just "@".
        return SpanFactory.newSpannable(getSpannedName(user.userName ?: ""), user)
    }

    private fun getSpannedName(userName: String): Spannable {
        val name = SpannableString("@$userName")
        // The color span covers the whole name, '@' included; exclusive bounds leave text typed at
        // either edge uncolored.
        name.setSpan(ForegroundColorSpan(AppContextWrapper.getApplicationContext().resources.getColor(R.color.colorBlue)), 0, name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return name
    }

}
