/*
 * Shows a place shared in chat on a Google map with its name and address, and can recenter the map
 * on the device's own position. initView wires everything. The MapView's async callback places a
 * marker, and once the map has loaded it centers on the place and asks for location permissions
 * before starting fused location updates. Those updates fill a shared lastLocation holder that the
 * locate button reads, and the map goes into a second holder. The lifecycle methods forward to the
 * MapView and stop or restart the updates, with a flag recording whether they were ever started.
 */
package com.evnovik.im.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.core.model.ChatPlace
import com.tbruyelle.rxpermissions2.RxPermissions as PermissionRequester
import kotlin.jvm.internal.Ref

/**
 * 谷歌地图获取经纬度
 */

class LocationViewActivity : BaseToolbarActivity() {

    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback
    private lateinit var locationProviderClient: FusedLocationProviderClient
    /**
     * Set only after a location permission is granted. onResume registers updates again only when
     * this is true, since onPause removes them.
     */
    private var locationUpdatesStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_main)
        setTitle(getString(R.string.location))
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.mapView).onDestroy()
        stopLocationUpdates()
    }

    /**
     * Removing updates here pairs with onResume requesting them again, so no updates are delivered
     * while the screen is paused.
     */
    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView).onPause()
        stopLocationUpdates()
    }

    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView).onResume()
        if (locationUpdatesStarted) {
            locationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        }
    }

    override fun onStop() {
        super.onStop()
        findViewById<MapView>(R.id.mapView).onStop()
    }

    private fun stopLocationUpdates() {
        locationProviderClient.removeLocationUpdates(locationCallback)
    }

    @SuppressLint("MissingPermission")
    override fun initView() {
        // The extra must hold a non-null ChatPlace, because the cast to a non-null type fails
        // otherwise.
        val location = intent.getSerializableExtra(PLACE_MODEL) as ChatPlace
        findViewById<TextView>(R.id.tvAddressName).text = location.name
        findViewById<TextView>(R.id.tvAddressDetail).text = location.address
        findViewById<MapView>(R.id.mapView).onCreate(null as Bundle?)

        // Missing coordinates fall back to 0.0, so a place without latitude or longitude is marked
        // at 0,0.
        val latLng = LatLng(location.latitude ?: 0.0, location.longitude ?: 0.0)
        locationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        // Asks for high-accuracy fixes every 1000 ms, and no faster than that.
        locationRequest = LocationRequest().let {
            it.setInterval(1000L)
            it.setFastestInterval(1000L)
            it.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            it
        }

        // Written by the callback on each result and read by the locate button; stays null until a
        // first fix arrives.
        val lastLocation = Ref.ObjectRef<Location?>()
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(location: LocationResult?) {
                super.onLocationResult(location)
                location?.let {
                    lastLocation.element = it.lastLocation
                }
            }
        }
        val googleMap = Ref.ObjectRef<GoogleMap?>()
        findViewById<MapView>(R.id.mapView).getMapAsync { map ->
            googleMap.element = map
            val uiSettings = map?.uiSettings
            uiSettings?.setMyLocationButtonEnabled(false)
            uiSettings?.setZoomControlsEnabled(false)
            val markerOptions = MarkerOptions()
            markerOptions.apply {
                position(latLng)
            }
            map.addMarker(markerOptions)
            // The zoom is set first; the later newLatLng move keeps this level of 15 while it
            // centers the map.
            map.moveCamera(CameraUpdateFactory.zoomTo(15f))
            map.setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback {
                map.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                // Updates are requested only after a location permission is granted. Without
                // one, lastLocation stays null, and the MissingPermission suppression depends
                // on this check.
                PermissionRequester(this@LocationViewActivity).request(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ).subscribe {
                    // The request emits true only when all three permissions are granted, so fine
                    // or coarse location alone is checked separately. For example, fine granted
                    // but storage denied still starts updates.
                    if (it || PermissionRequester(this@LocationViewActivity).isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
                        || PermissionRequester(this@LocationViewActivity).isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        locationUpdatesStarted = true
                        map.setMyLocationEnabled(true)
                        locationProviderClient.requestLocationUpdates(
                            locationRequest,
                            locationCallback,
                            Looper.getMainLooper()
                        )
                    }
                }
            })
        }

        // Gets the same holders that the map and location callbacks fill, so it sees their latest
        // values.
        findViewById<ImageView>(R.id.ivLocation).setOnClickListener(CurrentLocationClickListener(googleMap,lastLocation))

        // The shared no-op listener makes this layout consume taps on itself.
        findViewById<ConstraintLayout>(R.id.constraintLayout).setOnClickListener(
            NoOpClickListener.NO_OP_LISTENER
        )
    }

    companion object {

        private const val PLACE_MODEL = "place_model_extra"

        fun start(context: Activity, place: ChatPlace?) {
            val intent = Intent(context, LocationViewActivity::class.java)
            intent.putExtra(PLACE_MODEL, place)
            context.startActivity(intent)
        }
    }
}
