/*
 * Stand-in for AMap's CameraUpdate (com.amap.api.maps2d): a change of the map's centre and zoom.
 */
package com.amap.api.maps2d;

public final class CameraUpdate {

    interface Change {
        void applyTo(AMap map);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
