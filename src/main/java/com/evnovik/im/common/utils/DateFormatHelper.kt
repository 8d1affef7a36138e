/*
 * Turns timestamps, millisecond counts and second counts into display strings: date patterns,
 * clock-style durations, a localized month-and-day label, month group labels and timestamped file
 * names. Most methods read the current time through Calendar or System.currentTimeMillis, so their
 * results depend on the device clock and default time zone. The shared sf formatter backs both
 * getCreateFileName overloads.
 */
package com.evnovik.im.common.utils

import android.content.Context

import com.evnovik.im.common.R
import com.evnovik.im.common.context.AppContextWrapper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateFormatHelper {
    private val sf: SimpleDateFormat = SimpleDateFormat("yyyyMMdd_HHmmssSS")

    /**
     * Splits seconds into hours, minutes and seconds. 3725 gives 1, 2, 5 and so "1:2:5", while 125
     * gives "2'5\"". Parts are not zero-padded, and the ',' flag adds locale grouping for values
     * of 1000 or more.
     */
    private fun formatSecond(totalSeconds: Int): String {
        val hours = totalSeconds / 3600
        val minutes = totalSeconds / 60 - hours * 60
        val seconds = totalSeconds - minutes * 60 - hours * 60 * 60
        val format: String
        val args: Array<Any>
        if (hours > 0) {
            args = arrayOf(hours, minutes, seconds)
            format = "%1\$,d:%2\$,d:%3\$,d"
        } else if (minutes > 0) {
            args = arrayOf(minutes, seconds)
            format = "%1\$,d'%2\$,d\""
        } else {
            args = arrayOf(seconds)
            format = "%1\$,d'"
        }
        return String.format(format, *args)
    }

    /**
     * Pads a single digit with a leading zero, so 7 gives "07" and 12 stays "12".
     */
    private fun getTime(value: Long): String {
        return if (value < 10) "0$value" else "" + value
    }

    /**
     * A null timestamp falls back to 0, the epoch, formatted in the default time zone.
     */
    fun formatDate(timeStamp: Long?, format: String = "yyyy-MM-dd HH:mm:ss"): String {
        val sdf = SimpleDateFormat(format, Locale.getDefault())
        val date = Date(timeStamp ?: 0)
        return sdf.format(date)
    }

    /**
     * Whole seconds only, with the sub-second remainder dropped. 3725000 ms gives "01:02:05", and
     * 65000 ms gives "01:05" because the hour part is left out when it is zero.
     */
    fun formatSecond2(millis: Long): String {
        val totalSeconds = millis / 1000
        val hours: Long = totalSeconds / 3600
        val minutes: Long = totalSeconds / 60 - (hours * 60)
        val seconds: Long = (totalSeconds - (minutes * 60)) - (hours * 60 * 60)
        return if (hours > 0L) {
            getTime(hours) + ":" + getTime(minutes) + ":" + getTime(seconds)
        } else getTime(minutes) + ":" + getTime(seconds)
    }

    fun getCreateFileName(): String {
        return sf.format(java.lang.Long.valueOf(System.currentTimeMillis()))
    }

    /**
     * days may be negative. The month and day suffixes come from string resources, so the label
     * follows the app's locale.
     */
    fun getDateAfter(days: Int): String {
        val context: Context = AppContextWrapper.getApplicationContext()
        val calendar: Calendar = Calendar.getInstance()
        calendar.time = Date(System.currentTimeMillis())
        // The lenient calendar rolls over, so the 30th plus 5 days in a 31-day month gives the 4th
        // of the next month.
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + days)
        return SimpleDateFormat(
            "MM" + context.getString(R.string.month) + "dd" + context.getString(R.string.day),
            Locale.getDefault()
        ).format(calendar.time)
    }

    /**
     * A null input counts as "0". Values up to and including 60 come back as the input plus a
     * quote, so "60" gives "60\"". Above that, formatSecond is used, so "61" gives "1'1\"".
     * Non-numeric text makes parseInt throw NumberFormatException.
     */
    fun getDuration(str: String?): String {
        val value = str ?: "0"
        val seconds = Integer.parseInt(value)
        return if (seconds > 60) {
            formatSecond(seconds)
        } else "$value\""
    }

    fun getMonthGroup(timestamp: Long): String {
        val instance = Calendar.getInstance()
        instance.get(Calendar.DATE)
        // Calendar.MONTH is zero-based, hence the +1.
        val currentMonth = instance.get(Calendar.MONTH) + 1
        instance.get(Calendar.YEAR)
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        val month = calendar.get(Calendar.MONTH) + 1
        // Months are counted across years, so with the current month January, a December timestamp
        // of the previous year gives a difference of 1.
        val monthDiff = (instance.get(Calendar.YEAR) - calendar.get(Calendar.YEAR)) * 12 + currentMonth - month
        // Only differences of 0 and 1 get fixed labels. Any other difference, including 12 for the
        // same month a year earlier or a negative value for a future timestamp, falls to the month
        // number plus suffix. For example, March now and a January timestamp give a difference of
        // 2 and so "1" plus the suffix.
        return if (monthDiff == 0) {
            "最近"
        } else if (monthDiff == 1) {
            "上个月"
        } else {
            month.toString() + "月"
        }
    }

    /**
     * Shifts today by days, negative for the past, and keeps the current time of day in the
     * returned epoch milliseconds.
     */
    fun getOldDate(days: Int): Long {
        val date = Date()
        val calendar: Calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + days)
        return calendar.timeInMillis
    }

    /**
     * Shows minutes modulo 60 and drops hours, so 3725 gives "02:05".
     */
    fun stringForTime(totalSeconds: Int): String {
        val seconds = totalSeconds % 60
        return java.util.Formatter().format("%02d:%02d", Integer.valueOf(totalSeconds / 60 % 60), Integer.valueOf(seconds)).toString()
    }

    /**
     * Same timestamp pattern as the no-argument overload, with prefix put in front.
     */
    fun getCreateFileName(prefix: String): String {
        return prefix + sf.format(java.lang.Long.valueOf(System.currentTimeMillis()))
    }
}
