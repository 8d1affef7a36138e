/*
 * Stand-in for AMap's MapView (com.amap.api.maps2d; map tiles come from a server that cannot be reached here).
 * A real view that layouts can name: it draws a plain background and grid, the markers, and the device's
 * position with its accuracy circle, at the camera its AMap holds.
 */
package com.amap.api.maps2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MyLocationStyle;

public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "com.amap.api.maps2d.camera";

    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public AMap getMap() {
        return map;
    }

    public final void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(STATE_CAMERA);
        if (camera != null) {
            map.setCamera(new LatLng(camera[0], camera[1]), (float) camera[2]);
        }
    }

    public final void onResume() {
        map.resume();
    }

    /**
     * onPause does nothing in this stub, unlike AMap's MapView, which pauses the map here.
     */
    public final void onPause() {
    }

    public final void onDestroy() {
        map.destroy();
    }

    public final void onSaveInstanceState(Bundle outState) {
        LatLng target = map.getTarget();
        outState.putDoubleArray(STATE_CAMERA, new double[]{target.latitude, target.longitude, map.getZoom()});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMap(canvas, getWidth(), getHeight());
    }

    void drawMap(Canvas canvas, int width, int height) {
        canvas.drawColor(0xFFF2EFE9);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0xFFD9D4CC);
        for (int x = 0; x < width; x += 64) {
            canvas.drawLine(x, 0, x, height, paint);
        }
        for (int y = 0; y < height; y += 64) {
            canvas.drawLine(0, y, width, y, paint);
        }
        Location location = map.myLocation();
        if (location != null) {
            MyLocationStyle style = map.myLocationStyle();
            float[] at = project(new LatLng(location.getLatitude(), location.getLongitude()), width, height);
            float radius = (float) (location.getAccuracy() / metersPerPixel(location.getLatitude()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(style.getRadiusFillColor());
            canvas.drawCircle(at[0], at[1], radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(style.getStrokeWidth());
            paint.setColor(style.getStrokeColor());
            canvas.drawCircle(at[0], at[1], radius, paint);
            drawIcon(canvas, style.getMyLocationIcon() == null ? null
                    : style.getMyLocationIcon().getBitmap(getContext()), at, 0xFF0391FF, true);
        }
        for (Marker marker : map.markers()) {
            if (marker.getPosition() != null) {
                drawIcon(canvas, marker.getIcon() == null ? null : marker.getIcon().getBitmap(getContext()),
                        project(marker.getPosition(), width, height), 0xFFE53935, false);
            }
        }
    }

    private void drawIcon(Canvas canvas, Bitmap icon, float[] at, int color, boolean centred) {
        if (icon != null) {
            canvas.drawBitmap(icon, at[0] - icon.getWidth() / 2f,
                    centred ? at[1] - icon.getHeight() / 2f : at[1] - icon.getHeight(), null);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawCircle(at[0], at[1], 12, paint);
        }
    }

    private float[] project(LatLng point, int width, int height) {
        double scale = Math.pow(2, map.getZoom());
        LatLng target = map.getTarget();
        double x = (AMap.worldX(point.longitude) - AMap.worldX(target.longitude)) * scale + width / 2.0;
        double y = (AMap.worldY(point.latitude) - AMap.worldY(target.latitude)) * scale + height / 2.0;
        return new float[]{(float) x, (float) y};
    }

    private double metersPerPixel(double latitude) {
        return 40075016.686 * Math.cos(Math.toRadians(latitude)) / (AMap.TILE_SIZE * Math.pow(2, map.getZoom()));
    }
}
