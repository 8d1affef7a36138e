/*
 * Function object that returns a new Point on every call, so callers never share one instance.
 */
package com.rendara.bluebean

import android.graphics.Point

internal object DefaultPointFactory : () -> Point {

    override fun invoke(): Point {
        return Point()
    }

}
