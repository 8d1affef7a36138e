/*
 * Stand-in for AMap's LocationSource (com.amap.api.maps2d): where the map's my-location layer gets positions.
 */
package com.amap.api.maps2d;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
