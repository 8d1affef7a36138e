/*
 * Shows one chat place on a map and lets the user recenter on their own position. initView reads
 * the ChatPlace from the intent, fills the name and address labels, and places a marker once the
 * map is ready. After the map has loaded, location permissions are requested; a grant starts fused
 * location updates, whose latest fix goes into a local variable that the recenter button reads.
 * The lifecycle overrides forward to the MapView and stop or restart updates, with
 * locationUpdatesStarted deciding whether onResume restarts them.
 */
package com.rendara.bluebean

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import base.BaseToolbarActivity

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.tbruyelle.rxpermissions2.RxPermissions
import com.rendara.aillo.core.model.ChatPlace

import helper.NavigationHelper

import java.io.Serializable

class LocationViewActivity : BaseToolbarActivity() {

    /**
     * The place travels as a Serializable extra under PLACE_MODEL, and a null place is put in as a
     * null extra.
     */
    companion object {
        private const val PLACE_MODEL = "place_model_extra"
        fun start(context: Activity, chatPlace: ChatPlace?) {
            context.startActivity(
                Intent(
                    context,
                    LocationViewActivity::class.java
                ).putExtra(PLACE_MODEL, chatPlace as Serializable?)
            )
        }
    }

    private lateinit var locationProviderClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private lateinit var locationRequest: LocationRequest
    private var locationUpdatesStarted = false

    override fun initView() {
        // The non-null cast throws if the extra is missing or null, so callers of start must pass
        // a place.
        val chatPlace = intent.getSerializableExtra(PLACE_MODEL) as ChatPlace
        findViewById<TextView>(R.id.tvAddressName).text = chatPlace.name
        findViewById<TextView>(R.id.tvAddressDetail).text = chatPlace.address
        // The MapView gets no saved state, so the camera is rebuilt from the place each time.
        findViewById<MapView>(R.id.mapView).onCreate(null)
        var googleMap: GoogleMap? = null
        // A missing latitude or longitude becomes 0.0, which puts the marker at that coordinate
        // and does not skip it.
        val latLng = LatLng(chatPlace.latitude ?: 0.0, chatPlace.longitude ?: 0.0)
        locationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        // Asks for high-accuracy fixes every 1000 ms, and no faster than that.
        locationRequest = LocationRequest().apply {
            interval = 1000
            fastestInterval = 1000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        // Shared by the location callback and the recenter button; it stays null until the first
        // fix arrives.
        var currentLocation: Location? = null
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(p0: LocationResult?) {
                super.onLocationResult(p0)
                // A null result is ignored, so currentLocation keeps its previous fix.
                p0 ?: return
                currentLocation = p0.lastLocation
            }
        }
        // googleMap stays null until this runs, and until then the recenter button does nothing.
        findViewById<MapView>(R.id.mapView).getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(p0: GoogleMap) {
                googleMap = p0
                p0.uiSettings.apply {
                    isMyLocationButtonEnabled = false
                    isZoomControlsEnabled = false
                }
                p0.addMarker(MarkerOptions().position(latLng))
                // Zoom is set first; the pan done in onMapLoaded keeps this 15x level and only
                // changes the center.
                p0.moveCamera(CameraUpdateFactory.zoomTo(15f))
                p0.setOnMapLoadedCallback(object : GoogleMap.OnMapLoadedCallback {
                    override fun onMapLoaded() {
                        p0.moveCamera(
                            CameraUpdateFactory.newLatLng(
                                latLng
                            )
                        )
                        // Each permission result is handled on its own; a granted location
                        // permission turns on the location layer and updates, otherwise they stay
                        // off and the recenter button does nothing.
                        RxPermissions(this@LocationViewActivity).requestEach(
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                            .subscribe {
                                // requestEach emits once per permission, so granting both fine and
                                // coarse location runs this block twice.
                                if (it.granted && it.name != android.Manifest.permission.READ_EXTERNAL_STORAGE) {
                                    // Lets onResume restart updates after onPause has removed
                                    // them.
                                    locationUpdatesStarted = true
                                    p0.isMyLocationEnabled = true
                                    locationProviderClient.requestLocationUpdates(
                                        locationRequest,
                                        locationCallback,
                                        Looper.getMainLooper()
                                    )
                                }
                            }

                    }
                })

            }
        })
        // Moves the camera to the last stored fix, and only when both the map and a fix exist.
        findViewById<ImageView>(R.id.ivLocation).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val gl = googleMap
                val cl = currentLocation
                if (gl != null && cl!=null) {
                    gl.moveCamera(
                        com.google.android.gms.maps.CameraUpdateFactory.newLatLng(
                            LatLng(cl.latitude, cl.longitude)
                        )
                    )
                }
            }

        })
        findViewById<ConstraintLayout>(R.id.constraintLayout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Hands the place's coordinates, with an empty string, to the external navigation
                // helper.
                NavigationHelper.jumpMap(this@LocationViewActivity, "", latLng)
            }

        })
    }

    /**
     * Reads lateinit fields set in initView, so initView must have run before any pause or
     * destroy.
     */
    private fun stopLocationUpdates() {
        locationProviderClient.removeLocationUpdates(locationCallback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_main)

        val title = getString(R.string.location)
        setTitle(title)
    }

    override fun onResume() {
        super.onResume()
        val mapView = findViewById<MapView>(R.id.mapView)
        mapView.onResume()
        // Updates are restarted only if a location permission was granted earlier, so a resume
        // before any grant starts nothing.
        if (locationUpdatesStarted) {
            locationProviderClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }
    }

    override fun onPause() {
        super.onPause()
        val mapView = findViewById<MapView>(R.id.mapView)
        mapView.onPause()
        // Updates are removed on every pause, even if they were never started.
        stopLocationUpdates()
    }

    override fun onStop() {
        super.onStop()
        val mapView = findViewById<MapView>(R.id.mapView)
        mapView.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        val mapView = findViewById<MapView>(R.id.mapView)
        mapView.onDestroy()
        // Location updates started after the permission grant are also removed here, when the
        // activity is destroyed.
        stopLocationUpdates()
    }


}
