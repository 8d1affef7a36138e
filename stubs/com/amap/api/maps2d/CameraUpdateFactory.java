/*
 * Stand-in for AMap's CameraUpdateFactory (com.amap.api.maps2d). Bounds are fitted to the map view's size with
 * the Web Mercator projection that the view draws with.
 */
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(map -> map.setCamera(target, zoom));
    }

    public static CameraUpdate changeLatLng(LatLng target) {
        return new CameraUpdate(map -> map.setCamera(target, map.getZoom()));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(map -> map.setCamera(null, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            double width = Math.max(1, map.viewWidth() - 2 * padding);
            double height = Math.max(1, map.viewHeight() - 2 * padding);
            double spanX = AMap.worldX(bounds.northeast.longitude) - AMap.worldX(bounds.southwest.longitude);
            double spanY = AMap.worldY(bounds.southwest.latitude) - AMap.worldY(bounds.northeast.latitude);
            double zoom = AMap.MAX_ZOOM;
            if (spanX > 0 || spanY > 0) {
                double scale = Math.min(width / Math.max(spanX, 1e-12), height / Math.max(spanY, 1e-12));
                zoom = Math.log(scale / AMap.TILE_SIZE) / Math.log(2);
            }
            map.setCamera(center, (float) zoom);
        });
    }
}
