/*
 * Formats timestamps and second counts into display strings, and computes dates relative to now.
 * The methods share no state. Those based on now read Calendar.getInstance, so their results
 * follow the device's default time zone and locale. getDateAfter also needs AppContextWrapper's
 * application context for its localized month and day labels.
 */
package com.rendara.aillo.common.utils

import com.rendara.aillo.common.R
import com.rendara.aillo.common.context.AppContextWrapper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Formatter
import java.util.Locale

object DateFormatHelper {

    /**
     * A null timestamp becomes 0, the epoch, shown in the default zone. A new SimpleDateFormat is
     * made on every call, so callers on different threads do not share one.
     */
    fun formatDate(timeStamp: Long?, format: String = "yyyy-MM-dd HH:mm:ss"): String {
        val simpleDateFormat = SimpleDateFormat(format, Locale.getDefault())
        val date = Date(timeStamp ?: 0)
        return simpleDateFormat.format(date)
    }

    fun getDuration(duration: String): String {
        // Throws NumberFormatException for text that is not an integer. Values up to 60 keep the
        // original text, so "45" gives 45".
        val temp = Integer.parseInt(duration)
        return if (temp > 60)
            formatSecond(temp)
        else
            "$duration\""
    }

    /**
     * 秒数--->格式化时间
     */
    fun stringForTime(second: Int): String {
        // Hours are shown when present. For example, 3725 shows as "1:02:05".
        val seconds = second % 60
        val minutes = second / 60 % 60
        val hours = second / 3600
        if (hours > 0) {
            return Formatter().format("%d:%02d:%02d", hours, minutes, seconds).toString()
        }
        return Formatter().format("%02d:%02d", minutes, seconds).toString()
    }

    /**
     * A negative distanceDay moves back. Calendar is lenient by default, so a day past the month's
     * range rolls into the adjacent month, for example day 3 minus 5. The current time of day is
     * kept.
     */
    fun getOldDate(distanceDay: Int): Long {
        val date = Date()
        val beginDate = Calendar.getInstance()
        beginDate.time = date
        beginDate.set(Calendar.DATE, beginDate.get(Calendar.DATE) + distanceDay)
        return beginDate.timeInMillis
    }


    fun getMonthGroup(timestamps: Long): String {
        val nowCalendar: Calendar = Calendar.getInstance()
        val nowDay: Int = nowCalendar.get(Calendar.DAY_OF_MONTH)
        val nowMonth: Int = nowCalendar.get(Calendar.MONTH) + 1
        val nowYear: Int = nowCalendar.get(Calendar.YEAR)
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamps
        val messageMonth: Int = calendar.get(Calendar.MONTH) + 1
        val messageYear: Int = calendar.get(Calendar.YEAR)
        // When now is in January and the message is from the previous December, this gives 12 + 1
        // - 12 = 1, which is last month. Future timestamps give a negative value and fall to the
        // month-name branch.
        val monthDiff: Int = (nowYear - messageYear) * 12 + nowMonth - messageMonth

        // Months are compared together with the year.
        return when {
            (monthDiff == 0) -> {
                "最近"
            }

            (monthDiff == 1) -> {
                "上个月"
            }

            else -> messageMonth.toString() + "月"
        }
    }

    /**
     * 时间格式化  3606 -> 1:0:6
     */
    private fun formatSecond(second: Int): String {
        val hours = second / 3600
        val minutes = (second / 60)
        // For 3725: hours is 1, minutes1 is 62 - 60 = 2, and seconds is 3725 - (120 + 3600) = 5,
        // which gives "1:2:5". No field is zero-padded.
        val minutes1 = (second / 60) - (hours * 60)
        val seconds = second - ((minutes1 * 60) + (hours * 60 * 60))
        var dateString = ""
        when {
            hours > 0 -> dateString = String.format("%1\$,d:%2\$,d:%3\$,d", hours, minutes1, seconds)
            // For 125: minutes1 is 2 and seconds is 5, which gives 2'5". The ',' flag adds
            // grouping only for values of 1000 or more.
            minutes1 > 0 -> dateString = String.format("%1\$,d'%2\$,d\"", minutes1, seconds)
            else -> dateString = String.format("%1\$,d'", seconds)
        }
        return dateString
    }


    fun getDateAfter(day: Int): String {
        val context = AppContextWrapper.applicationContext
        val calendar = Calendar.getInstance()
        calendar.time = Date(System.currentTimeMillis())
        // The two resource texts are joined into the SimpleDateFormat pattern itself, so any ASCII
        // letters in them would be read as pattern letters.
        val format = "MM" + context.getString(R.string.month) + "dd" + context.getString(R.string.day)
        val dateFormat = SimpleDateFormat(format, Locale.getDefault())
        // Lenient Calendar rolls overflowing days into the next month, as in getOldDate.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + day)
        return dateFormat.format(calendar.time)
    }

}
