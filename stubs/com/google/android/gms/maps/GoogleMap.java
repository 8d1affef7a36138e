/*
 * Stand-in for Google Maps' GoogleMap controller (com.google.android.gms.maps, play-services-maps; the map
 * service and its tiles cannot be reached here). It keeps the camera and markers that its MapView draws, says
 * the map has loaded at once (there are no tiles to wait for) and snapshots a plain picture of the place.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Markers are drawn through its MapView at a camera it projects itself; the map type, buildings
 * and location flags are only stored in this stub and change nothing that is drawn.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    static final int TILE_SIZE = 256;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<LatLng> markers = new CopyOnWriteArrayList<>();
    private volatile LatLng target = new LatLng(0, 0);
    private volatile float zoom = 2;
    private boolean buildingsEnabled;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = Math.max(2, Math.min(21, update.zoom));
        }
        view.postInvalidate();
    }

    /**
     * Returns no Marker, unlike Google Maps' addMarker, so the caller gets no handle to move or
     * remove one marker.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options.getPosition());
        view.postInvalidate();
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * Only stored in this stub; Google Maps throws SecurityException here without a location
     * permission and shows the device's location.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        main.post(callback::onMapLoaded);
    }

    public void snapshot(SnapshotReadyCallback callback) {
        main.post(() -> {
            int width = view.getWidth() > 0 ? view.getWidth() : TILE_SIZE;
            int height = view.getHeight() > 0 ? view.getHeight() : TILE_SIZE;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.drawMap(new Canvas(bitmap), width, height);
            callback.onSnapshotReady(bitmap);
        });
    }

    void clear() {
        markers.clear();
    }

    List<LatLng> markers() {
        return markers;
    }

    /** Where point lies in a view of width x height centred on the camera (Web Mercator). */
    float[] project(LatLng point, int width, int height) {
        double scale = TILE_SIZE * Math.pow(2, zoom);
        return new float[]{(float) ((worldX(point.longitude) - worldX(target.longitude)) * scale + width / 2.0),
                (float) ((worldY(point.latitude) - worldY(target.latitude)) * scale + height / 2.0)};
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
