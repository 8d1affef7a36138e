package com.evnovik.im.kxt

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import com.alibaba.fastjson.JSON
import com.evnovik.im.common.utils.Formatter
import com.evnovik.im.common.utils.Theme

/**
 * The name a group member is shown under: a friend's remark or nickname wins over the member's
 * own name (see Formatter.formatShowName); null without a name.
 */
@JvmName("formatShowNameOf")
fun String?.formatShowName(userId: String?): String? = formatShowName(this, userId)

fun formatShowName(showName: String?, userId: String?): String? {
    if (showName == null) return null
    return if (userId == null) showName else Formatter.formatShowName(userId, showName)
}

/** The text with every occurrence of query (ignoring case) in the theme colour, as search results show. */
fun String?.setColorSpan(query: String?): SpannableString {
    val text = this ?: ""
    val spannable = SpannableString(text)
    if (query.isNullOrEmpty()) return spannable
    var index = text.indexOf(query, ignoreCase = true)
    while (index >= 0) {
        spannable.setSpan(ForegroundColorSpan(Theme.getThemeColor()), index, index + query.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        index = text.indexOf(query, index + query.length, ignoreCase = true)
    }
    return spannable
}

/** A file size given as text, in B/KB/MB...; not a number counts as 0. */
fun String?.formatFileSize(): String = Formatter.formatFileSize(this?.trim()?.toLongOrNull() ?: 0L)

/** A JSON object text as a map; null when it is not one. */
fun String?.toHashMap(): HashMap<String, Any?>? {
    if (this.isNullOrEmpty()) return null
    return try {
        HashMap(JSON.parseObject(this) ?: return null)
    } catch (e: Exception) {
        null
    }
}

/** Copies the text to the clipboard. */
fun Context.copy(text: String?) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager? ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText("text", text ?: ""))
}
