/*
 * Supplies a new Point at (0, 0) on each call.
 */
package com.rendara.bluebean

import android.graphics.Point

internal object GroupChatPointProvider : () -> Point {
    override fun invoke(): Point {
        return Point()
    }
}
