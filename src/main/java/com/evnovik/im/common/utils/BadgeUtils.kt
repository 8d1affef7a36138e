package com.evnovik.im.common.utils

/**
 * Where the unread badges of the bottom tabs sit. With isDelayed, the offset is measured from the
 * laid-out tab and kept in spaceWidth.
 */
object BadgeUtils {
    var isDelayed: Boolean = true
    var spaceWidth: Float = 0f
}
