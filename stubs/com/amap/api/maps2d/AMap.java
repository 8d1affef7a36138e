/*
 * Stand-in for AMap's AMap controller (com.amap.api.maps2d; the map service and its tiles cannot be reached
 * here). It keeps the camera, markers and my-location layer that its MapView draws, runs the location source the
 * app gives it, and takes screenshots of the view.
 */
package com.amap.api.maps2d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AMap {
    static final double TILE_SIZE = 256;
    static final float MIN_ZOOM = 3;
    static final float MAX_ZOOM = 19;

    /** Told the screenshot that getMapScreenShot takes. */
    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private volatile LatLng target = new LatLng(39.9087, 116.3975);
    private volatile float zoom = 10;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private volatile Location myLocation;
    private final LocationSource.OnLocationChangedListener locationListener = location -> {
        myLocation = location;
        changed();
    };

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public void setMyLocationEnabled(boolean enabled) {
        boolean wasEnabled = myLocationEnabled;
        myLocationEnabled = enabled;
        if (enabled && locationSource != null) {
            locationSource.activate(locationListener);
        } else if (!enabled && wasEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        changed();
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
        changed();
    }

    public void moveCamera(CameraUpdate update) {
        update.change.applyTo(this);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::changed);
        markers.add(marker);
        changed();
        return marker;
    }

    public void clear() {
        markers.clear();
        changed();
    }

    public void getMapScreenShot(OnMapScreenShotListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            int width = view.getWidth() > 0 ? view.getWidth() : (int) TILE_SIZE;
            int height = view.getHeight() > 0 ? view.getHeight() : (int) TILE_SIZE;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.drawMap(new Canvas(bitmap), width, height);
            listener.onMapScreenShot(bitmap);
        });
    }

    void setCamera(LatLng newTarget, float newZoom) {
        if (newTarget != null) {
            target = newTarget;
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        changed();
    }

    float getZoom() {
        return zoom;
    }

    LatLng getTarget() {
        return target;
    }

    int viewWidth() {
        return view.getWidth() > 0 ? view.getWidth() : (int) TILE_SIZE;
    }

    int viewHeight() {
        return view.getHeight() > 0 ? view.getHeight() : (int) TILE_SIZE;
    }

    List<Marker> markers() {
        return markers;
    }

    Location myLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    MyLocationStyle myLocationStyle() {
        return myLocationStyle;
    }

    /** The map view came back on screen: the my-location layer asks its source for positions again. */
    void resume() {
        if (myLocationEnabled && locationSource != null) {
            locationSource.activate(locationListener);
        }
    }

    /** The map view is destroyed: the my-location layer stops its source. */
    void destroy() {
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        myLocationEnabled = false;
        markers.clear();
    }

    private void changed() {
        view.postInvalidate();
    }

    /** Web Mercator x of a longitude on the zoom-0 world of TILE_SIZE pixels. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * TILE_SIZE;
    }

    /** Web Mercator y of a latitude on the zoom-0 world of TILE_SIZE pixels. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE;
    }
}
