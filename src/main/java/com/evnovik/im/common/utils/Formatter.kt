/*
 * Helpers that turn raw values into display text: doubles to two decimals, byte counts to scaled
 * size strings, call-record statuses to localized call summaries, and user or room ids to display
 * names. The public formatFileSize hands the byte count to a private recursive overload that
 * returns the scaled value with a unit level, then maps that level to a suffix. formatShowName
 * reads the friend map and the current user's id, while formatUserName swaps the fixed room ids
 * declared in GenerateRecordUtils for localized names.
 */
package com.evnovik.im.common.utils

import android.content.Context
import android.widget.TextView
import com.evnovik.im.common.R
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.RtcMessageStatus
import java.text.DecimalFormat

object Formatter {

    private var GroupType = "Group:"

    fun formatDoubleToString(double: Double?): String {
        // A null input formats as 0.0, so it prints "0.00"; the pattern always keeps two decimals,
        // so 2.5 prints "2.50".
        return DecimalFormat("0.00").format(double ?: 0.0)
    }


    // 按 1024 逐级换算，返回换算后的数值与单位级别
    private fun formatFileSize(size: Float, unit: Int): Pair<Float, Int> {
        // Each division raises unit by one, so 5,242,880 bytes becomes 5120 at unit 1 and then 5.0
        // at unit 2; negative sizes are already below 1024 and return unchanged at unit 0.
        return if (size < 1024f) {
            Pair(size, unit)
        } else {
            formatFileSize(size / 1024f, unit + 1)
        }
    }

    fun formatFileSize(fileSize: Long?): String {
        // Null and zero both return "0.00B", but every other size uses the "#.##" pattern, so 512
        // prints "512B".
        if (fileSize == null || fileSize == 0L) {
            return "0.00B";
        }
        val df = DecimalFormat("#.##")
        val (size, unit) = formatFileSize(fileSize.toFloat(), 0)
        // Unit levels 0 to 4 get their own suffixes, and any level from 5 up is labelled PB.
        return when (unit) {
            0 -> df.format(size) + "B"
            1 -> df.format(size) + "KB"
            2 -> df.format(size) + "MB"
            3 -> df.format(size) + "GB"
            4 -> df.format(size) + "TB"
            else -> df.format(size) + "PB"
        }
    }

    fun formatRTCStatus(
        context: Context,
        message: ChatMessage,
        self: Boolean = true
    ): String {
        // rtcStatus is matched against the type value of each RtcMessageStatus entry.
        return when (message.rtcStatus) {
            RtcMessageStatus.RecordType_Cancel.type -> {
                if (self) {
                    context.getString(R.string.cancelled)
                } else {
                    context.getString(R.string.other_cancelled)
                }
            }
            RtcMessageStatus.RecordType_Timeout.type -> context.getString(R.string.call_wasn_answered)
            RtcMessageStatus.RecordType_Refuse.type -> {
                // The condition is negated here, so a false self gives refused_a and a true self
                // gives other_refused.
                if (!self) {
                    context.getString(R.string.refused_a)
                } else {
                    context.getString(R.string.other_refused)
                }
            }
            RtcMessageStatus.RecordType_BusyReceiver.type -> context.getString(R.string.busy_line)
            RtcMessageStatus.RecordType_DialingError.type -> context.getString(R.string.call_failed)
            RtcMessageStatus.RecordType_ConnectingError.type -> context.getString(R.string.connect_fail)
            RtcMessageStatus.RecordType_DisConnect.type, RtcMessageStatus.RecordType_Close.type -> {
                // This return leaves the function at once; a numeric duration gives the chat_time
                // label, a tab and the formatted time, and anything else falls back to the message
                // content.
                return if (StringUtils.isInteger(message.duration)) {
                    context.getString(R.string.chat_time) + "\t" + DateFormatHelper.stringForTime(message.duration.toInt())
                } else {
                    message.content
                }
            }
            else -> {
                // Any status not matched above shows the message's own content.
                message.content
            }
        }
    }

    /**
     * The passed name is replaced by the friend's showname when it is non-empty, otherwise by the
     * nickname; the current user's own id never triggers the lookup.
     */
    fun formatShowName(userId: String, name: String): String {
        val friendMap = DataHelper.getFriendMap()
        var showName = name
        if (userId != AppSharePre.getId()) {
            if (friendMap != null && friendMap.containsKey(userId)) {
                val friendInfo = friendMap[userId]
                if (friendInfo != null) {
                    if (!friendInfo.showname.isNullOrEmpty()) {
                        showName = friendInfo.showname
                    } else if (!friendInfo.nickname.isNullOrEmpty()) {
                        showName = friendInfo.nickname
                    }
                }
            }
        }
        return showName
    }

    /**
     * Only the four fixed room ids get localized names; a null or any other userId keeps the given
     * name, and the else branch does not change it.
     */
    fun formatUserName(context: Context, userId: String?, name: String): String {
        var showName = name
        when (userId) {
            GenerateRecordUtils.OFFICIAL_ROOM_ID -> {
                showName = context.getString(R.string.official_team)
            }
            GenerateRecordUtils.FILE_ASSISTANT_ROOM_ID -> {
                showName = context.getString(R.string.mine_computer)
            }
            GenerateRecordUtils.SYSTEM_NOTIFICATION_ROOM_ID -> {
                showName = context.getString(R.string.system_notification)
            }
            GenerateRecordUtils.OFFICIAL_ACCOUNT_ID -> {
                showName = context.getString(R.string.official_account)
            }
            else -> {
                showName
            }
        }
        return showName
    }

    /**
     * Returns "Group:", because no code shown here changes GroupType.
     */
    fun getGroupType(): String {
        return GroupType
    }

    fun formatAdminType(textView: TextView, type: Int) {
        // Forwards to the top-level formatAdminType in the ext package.
        com.evnovik.im.common.ext.formatAdminType(textView, type)

    }
}
