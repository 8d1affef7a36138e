/*
 * Stand-in for Google Maps' MapView (com.google.android.gms.maps, play-services-maps; a map renderer whose
 * tiles come from a service that cannot be reached here). A real view that layouts can name: it draws a plain
 * background and the markers at the camera its GoogleMap holds.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public final void onCreate(Bundle savedInstanceState) {
    }

    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onStop() {
    }

    public final void onDestroy() {
        map.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMap(canvas, getWidth(), getHeight());
    }

    void drawMap(Canvas canvas, int width, int height) {
        canvas.drawColor(0xFFE8EAED);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFEA4335);
        for (LatLng marker : map.markers()) {
            float[] at = map.project(marker, width, height);
            canvas.drawCircle(at[0], at[1], 12, paint);
        }
    }
}
