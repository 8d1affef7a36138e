/*
 * Recenters a Google map on the last known device location when clicked, reading both from shared
 * Ref holders that other code fills in after the listener is built.
 */
package com.evnovik.im.activity

import android.location.Location
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import kotlin.jvm.internal.Ref

/**
 * 定位到当前位置
 */
class CurrentLocationClickListener(
    private val googleMap: Ref.ObjectRef<GoogleMap?>,
    private val lastLocation: Ref.ObjectRef<Location?>
) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // If either holder is still null the click does nothing; newLatLng keeps the map's current
        // zoom.
        googleMap.element?.let { map ->
            lastLocation.element?.let { location ->
                map.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        LatLng(
                            location.latitude,
                            location.longitude
                        )
                    )
                )
            }
        }
    }
}
