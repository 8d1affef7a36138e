package com.evnovik.im.kxt

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The date of a message in lists (search results, favorites): "HH:mm" today, "MM-dd" earlier this
 * year, "yyyy-MM-dd" before.
 */
fun Long.toMessageDate(): String {
    val then = Calendar.getInstance().apply { timeInMillis = this@toMessageDate }
    val now = Calendar.getInstance()
    val pattern = when {
        then.get(Calendar.YEAR) != now.get(Calendar.YEAR) -> "yyyy-MM-dd"
        then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) -> "HH:mm"
        else -> "MM-dd"
    }
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(this))
}

/** A date and time: "yyyy-MM-dd HH:mm:ss". */
fun Long.toDate(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(this))
