package com.evnovik.im.common.utils

import android.content.Context
import com.evnovik.im.common.R

/**
 * The colour theme the user picked (0 green, 1 blue; saved as "theme_color_position") and what
 * depends on it: the accent colour and the icons of the built-in accounts.
 */
class Theme {
    companion object {
        const val THEME_COLOR_POSITION = "theme_color_position"
        private const val GREEN = 0xFF1AAD19.toInt()
        private const val BLUE = 0xFF2F7CF6.toInt()

        private var position = 1
        private var context: Context? = null

        /** Reads the saved theme; call once the application starts. */
        fun init(context: Context) {
            this.context = context.applicationContext
            position = SharedPreferencesHelper.getInt(context, THEME_COLOR_POSITION, position)
        }

        fun getThemePosition(): Int = position

        fun setThemePosition(themePosition: Int) {
            position = themePosition
            context?.let { SharedPreferencesHelper.putInt(it, THEME_COLOR_POSITION, themePosition) }
        }

        @get:JvmName("themePositionValue")
        @set:JvmName("themePositionValue")
        var themePosition: Int
            get() = getThemePosition()
            set(value) = setThemePosition(value)

        fun getThemeColor(): Int = if (position == 0) GREEN else BLUE

        @get:JvmName("themeColorValue")
        val themeColor: Int
            get() = getThemeColor()

        fun getFileAssistantSmall(): Int = R.mipmap.ic_file_assistant

        @get:JvmName("fileAssistantSmallValue")
        val fileAssistantSmall: Int
            get() = getFileAssistantSmall()

        fun getSystemNotification(): Int = R.mipmap.ic_system_notification

        fun getOfficialAccountDrable(): Int = R.mipmap.ic_official_account

        fun getProduceInfoDrable(): Int = R.mipmap.ic_produce_info
    }
}
