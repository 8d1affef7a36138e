package com.evnovik.im.util

import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.LatLngBounds
import com.amap.api.services.core.LatLonPoint
import com.evnovik.im.R
import com.evnovik.im.common.context.AppContextWrapper

/**
 * Conversions between the map (LatLng) and the search service (LatLonPoint), camera bounds and
 * the text of a search error.
 */
object AMapUtil {
    fun convertToLatLonPoint(latLng: LatLng?): LatLonPoint? = latLng?.let { LatLonPoint(it.latitude, it.longitude) }

    /** Bounds that hold the center and every given point (null points are skipped). */
    fun getLatLngBounds(center: LatLng?, points: List<LatLng?>): LatLngBounds {
        val builder = LatLngBounds.builder().include(center)
        for (point in points) {
            builder.include(point)
        }
        return builder.build()
    }

    fun errorMsg(rCode: Int): String = AppContextWrapper.getApplicationContext().getString(R.string.load_failed) + " ($rCode)"
}
