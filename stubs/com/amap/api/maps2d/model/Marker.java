/*
 * Stand-in for AMap's Marker (com.amap.api.maps2d.model): a marker that the map view draws.
 */
package com.amap.api.maps2d.model;

public final class Marker {
    private volatile LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final Runnable changed;

    /** Made by the map, which is told through changed when the marker moves. */
    public Marker(MarkerOptions options, Runnable changed) {
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.changed = changed;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed.run();
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
