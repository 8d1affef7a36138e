/*
 * Shows a shared place on a 2D AMap map together with the device's own position, and hands the
 * destination to NavigationHelper.jumpGDMap on request. start requests location and storage
 * permissions and launches the screen only when they are granted, passing the place as a
 * serializable extra. onCreate wires LocationSourceImpl into the map and marks the place.
 * setMyLocationEnabled(true) then has the map call activate, which creates an AMapLocationClient.
 * Its LocationListenerImpl takes one fix, fits the camera around both points and stops. Lifecycle
 * calls are forwarded to the MapView, and onPause tears the client down.
 */
package com.evnovik.im.amap

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Log

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.LocationSource
import com.amap.api.maps2d.model.BitmapDescriptor
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.MarkerOptions
import com.amap.api.maps2d.model.MyLocationStyle
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.core.model.ChatPlace
import com.evnovik.im.helper.NavigationHelper
import com.evnovik.im.util.AMapUtil

import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_amap_location.*

class AMapLocationActivity : BaseToolbarActivity() {

    // Last successful fix; it stays null until LocationListenerImpl gets one, so the re-centre
    // button does nothing before then.
    private var curLatlng: LatLng? = null
    // Set only when the intent carries a place; a missing latitude or longitude becomes 0.0.
    private var destLatlng: LatLng? = null
    private var destName: String? = null
    private var destAddress: String? = null
    private lateinit var aMap: AMap

    private val locationSource = LocationSourceImpl()
    private var mListener: LocationSource.OnLocationChangedListener? = null
    // Created in activate and nulled in deactivate, and activate builds one only when this is
    // null, so at most one client exists at a time.
    private var mlocationClient: AMapLocationClient? = null
    // Lazy, so one option object is built once and reused each time activate creates a new client.
    private val mLocationOption: AMapLocationClientOption by lazy {
        AMapLocationClientOption().apply {
            setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
        }
    }
    private val markerIcon: BitmapDescriptor by lazy {
        BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.mipmap.poi_marker))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_amap_location)
        setTitle(getString(R.string.location))

        // The MapView gets onCreate with the saved state before its map is read on the next line.
        map.onCreate(savedInstanceState)
        aMap = map.map.apply {
            setLocationSource(locationSource)
            uiSettings.setZoomControlsEnabled(false)
            uiSettings.setRotateGesturesEnabled(false)
            setMyLocationEnabled(true)
        }

        setupLocationStyle()

        if (intent.hasExtra(PLACE_MODEL)) {
            val place = intent.getSerializableExtra(PLACE_MODEL) as ChatPlace
            destLatlng = LatLng(place.latitude ?: 0.0, place.longitude ?: 0.0)
            destName = place.name
            destAddress = place.address
            // Zoom 18 centres closely on the place at once; the first location fix later widens
            // the view to include the user.
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(destLatlng, 18f))
            tvLocName.text = destName
            tvLocAddress.text = destAddress

            val markerOptions = MarkerOptions().apply {
                title(destName)
                position(destLatlng)
                icon(markerIcon)
            }
            aMap.addMarker(markerOptions)
        }

    }

    override fun initView() {
        super.initView()
        // Re-centres on the user's last fix at the same zoom 18.
        ivLocation.setOnClickListener { curLatlng?.let { aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 18f)) } }
        ivOpen.setOnClickListener {
            // Navigation is offered only when a place was passed in; otherwise the click does
            // nothing.
            if (intent.hasExtra(PLACE_MODEL)) {
                NavigationHelper.INSTANCE.jumpGDMap(this, destName, (destLatlng?.latitude
                        ?: 0.0), destLatlng?.longitude ?: 0.0)
            }
        }
    }

    private fun setupLocationStyle() {
        val myLocationStyle = MyLocationStyle().apply {
            myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_point))
            strokeColor(STROKE_COLOR)
            strokeWidth(5f)
            radiusFillColor(FILL_COLOR)
        }
        aMap.setMyLocationStyle(myLocationStyle)
    }

    override fun onDestroy() {
        super.onDestroy()
        map.onDestroy()
        if (mlocationClient != null) {
            mlocationClient?.onDestroy()
        }
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
        // Stops and destroys the location client on each pause, so location updates stop while the
        // screen is paused.
        locationSource.deactivate()
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        map.onSaveInstanceState(outState)
    }

    private inner class LocationSourceImpl : LocationSource {

        /**
         * Keeps the map's listener for LocationListenerImpl and starts a client only if none
         * exists, so repeated activation does not stack clients.
         */
        override fun activate(listener: LocationSource.OnLocationChangedListener) {
            mListener = listener
            if (mlocationClient == null) {
                mlocationClient = AMapLocationClient(this@AMapLocationActivity).apply {
                    setLocationListener(LocationListenerImpl())
                    setLocationOption(mLocationOption)
                    startLocation()
                }
            }
        }

        override fun deactivate() {
            mListener = null
            if (mlocationClient != null) {
                mlocationClient?.stopLocation()
                mlocationClient?.onDestroy()
            }
            mlocationClient = null
        }
    }

    private inner class LocationListenerImpl : AMapLocationListener {
        override fun onLocationChanged(amapLocation: AMapLocation?) {
            // Fixes that arrive after deactivate, when the listener is null, are dropped;
            // errorCode 0 marks a successful fix, and any other code is only logged.
            if (mListener != null && amapLocation != null) {
                if (amapLocation.errorCode == 0) {
                    mListener?.onLocationChanged(amapLocation)
                    curLatlng = LatLng(amapLocation.latitude, amapLocation.longitude)
                    val bounds = AMapUtil.getLatLngBounds(curLatlng, listOf(destLatlng))
                    // A padding of 50 keeps the user's position and the destination on screen
                    // together.
                    aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50))
                    // Stops after the first good fix, so location moves the camera only once per
                    // client.
                    mlocationClient?.stopLocation()
                } else {
                    Log.e("AmapErr", "定位失败," + amapLocation.errorCode + ": " + amapLocation.errorInfo)
                }
            }
        }

    }

    companion object {
        private const val PLACE_MODEL = "place_model_extra"

        /**
         * Alpha 180 of 255 keeps the accuracy-circle outline mostly opaque, while the fill at
         * alpha 10 is nearly transparent.
         */
        private val STROKE_COLOR = Color.argb(180, 3, 145, 255)
        private val FILL_COLOR = Color.argb(10, 0, 0, 180)

        @SuppressLint("CheckResult")
        fun start(context: Activity, place: ChatPlace) {
            // RxPermissions emits true only when all three permissions are granted; on denial the
            // consumer receives false and no activity starts.
            RxPermissions(context).request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(PermissionStartConsumer(context, place))
        }

        private class PermissionStartConsumer(private val activity: Activity, val place: ChatPlace) : Consumer<Boolean> {
            override fun accept(permission: Boolean) {
                if (permission) {
                    activity.startActivity(Intent(activity, AMapLocationActivity::class.java).putExtra(PLACE_MODEL, place))
                }
            }

        }
    }

}
