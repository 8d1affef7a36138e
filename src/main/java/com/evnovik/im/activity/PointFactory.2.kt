package com.evnovik.im.activity

import android.graphics.Point

object PointFactory : () -> Point {
    /**
     * Returns a new Point at (0, 0) on every call, so callers never share one.
     */
    override fun invoke(): Point {
        return Point()
    }
}
