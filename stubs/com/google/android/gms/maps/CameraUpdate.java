/*
 * Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps, play-services-maps): a change of the
 * map's centre and zoom; a null target keeps the centre.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
