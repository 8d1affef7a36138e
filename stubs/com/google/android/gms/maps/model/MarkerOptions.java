/*
 * Stand-in for Google Maps' MarkerOptions (com.google.android.gms.maps.model, play-services-maps).
 */
package com.google.android.gms.maps.model;

/**
 * Holds only a position in this stub; Google Maps' MarkerOptions also carries a title, an icon and
 * more.
 */
public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
