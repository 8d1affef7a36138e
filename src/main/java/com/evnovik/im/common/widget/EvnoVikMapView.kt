/*
 * Shows a place as a map preview. The constructor inflates the layout, so the map, image and text
 * views exist before display runs. display starts the MapView, centres it on the place at zoom 16
 * with a marker and gestures off, and waits for the map to load. It then takes a snapshot,
 * completes the returned future with it, and swaps the live map for an ImageView of that bitmap,
 * pausing and destroying the MapView.
 */
package com.evnovik.im.common.widget

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evnovik.im.common.R
import com.evnovik.im.common.listener.ListenableFuture
import com.evnovik.im.common.listener.SettableFuture
import com.evnovik.im.core.model.ChatPlace

class EvnoVikMapView : LinearLayout {

    private var mapView: MapView? = null
    private var imageView: ImageView? = null

    constructor(context: Context) : this(context, null) {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context)
    }

    private fun initialize(context: Context) {
        orientation = LinearLayout.VERTICAL
        val view = LayoutInflater.from(context).inflate(R.layout.widget_map_view, this, true)
        mapView = view.findViewById(R.id.map)
        imageView = view.findViewById(R.id.imageView)
    }

    fun display(place: ChatPlace): ListenableFuture<Bitmap> {
        val future = SettableFuture<Bitmap>()
        // The MapView's lifecycle is driven here, starting without saved state, rather than by the
        // hosting screen.
        mapView?.onCreate(null)
        mapView?.onResume()
        mapView?.visibility = View.VISIBLE
        imageView?.visibility = View.GONE
        // A missing latitude or longitude becomes 0.0, so such a place is centred at that
        // coordinate.
        val lng = LatLng(place.latitude ?: 0.0, place.longitude ?: 0.0)
        mapView?.getMapAsync { mGoogleMap ->
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lng, 16f))
            mGoogleMap.addMarker(MarkerOptions().position(lng))
            mGoogleMap.isBuildingsEnabled = true
            mGoogleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            mGoogleMap.uiSettings.setAllGesturesEnabled(false)
            // Swap the live map for a static snapshot once it has rendered
            mGoogleMap.setOnMapLoadedCallback {
                mGoogleMap.snapshot { bitmap ->
                    future.set(bitmap)
                    imageView?.setImageBitmap(bitmap)
                    imageView?.visibility = View.VISIBLE
                    mapView?.visibility = View.GONE
                    mapView?.onPause()
                    mapView?.onDestroy()
                }
            }
        }
        val textView: TextView = findViewById(R.id.textView)
        // Name and address are joined with no separator.
        textView.text = (place.name + place.address)
        return future
    }
}
