/*
 * A shared factory function that returns a new, zeroed Point on each call.
 */
package com.evnovik.im.activity

import android.graphics.Point

internal object PointFactory : () -> Point {
    override fun invoke() = Point()
}
