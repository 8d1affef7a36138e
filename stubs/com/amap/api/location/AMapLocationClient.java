/*
 * Stand-in for AMap's AMapLocationClient (com.amap.api.location; the device's positioning). The device's
 * position comes from the setting -Ddevice.location=latitude,longitude (by default the middle of Tiananmen
 * Square, Beijing). Without a location permission a fix fails with error code 12. A fix is named after the
 * nearest place of PlaceList: within 1 km its name and address, within 50 km its city. While started, the client
 * delivers a fix on the main thread at once and then every two seconds.
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;

public class AMapLocationClient {
    public static final String LOCATION_SETTING = "device.location";
    private static final String DEFAULT_LOCATION = "39.9050,116.3976";
    private static final int ERROR_NO_PERMISSION = 12;
    private static final int ERROR_NO_FIX = 13;
    private static final long INTERVAL_MS = 2000;

    private final Context context;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            AMapLocationListener current = listener;
            if (current != null) {
                current.onLocationChanged(getLastKnownLocation());
            }
            if (started) {
                mainThread.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    /**
     * The option is stored but never read, so the location mode does not change how a fix is made
     * here, unlike AMap, where the mode chooses GPS, network or both.
     */
    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        if (!started) {
            started = true;
            mainThread.post(deliver);
        }
    }

    public void stopLocation() {
        started = false;
        mainThread.removeCallbacks(deliver);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /** The device's position now. */
    public AMapLocation getLastKnownLocation() {
        AMapLocation location = new AMapLocation("lbs");
        location.setTime(System.currentTimeMillis());
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            location.setError(ERROR_NO_PERMISSION, "location permission denied");
            return location;
        }
        String[] setting = System.getProperty(LOCATION_SETTING, DEFAULT_LOCATION).split(",");
        try {
            location.setLatitude(Double.parseDouble(setting[0].trim()));
            location.setLongitude(Double.parseDouble(setting[1].trim()));
        } catch (RuntimeException e) {
            location.setError(ERROR_NO_FIX, "no position: " + LOCATION_SETTING + " is not latitude,longitude");
            return location;
        }
        location.setAccuracy(30);
        LatLonPoint here = new LatLonPoint(location.getLatitude(), location.getLongitude());
        PoiItem nearest = null;
        for (PoiItem place : PlaceList.all()) {
            if (nearest == null || here.distanceTo(place.getLatLonPoint()) < here.distanceTo(nearest.getLatLonPoint())) {
                nearest = place;
            }
        }
        double distance = nearest == null ? Double.MAX_VALUE : here.distanceTo(nearest.getLatLonPoint());
        if (distance <= 1000) {
            String city = nearest.getCityName().equals(nearest.getProvinceName()) ? "" : nearest.getCityName();
            location.setPlace(nearest.getTitle(), nearest.getProvinceName() + city + nearest.getAdName()
                    + nearest.getSnippet(), nearest.getCityName());
        } else if (distance <= 50000) {
            location.setPlace("", "", nearest.getCityName());
        }
        return location;
    }
}
