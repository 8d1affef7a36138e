/*
 * A Glide transformation that centre-crops to the target size and then rounds the corners.
 */
package com.evnovik.im.common.widget;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * A Glide transformation: centre crop, then round the corners by radius pixels.
 */
public class RoundedCornerCenterCrop extends BitmapTransformation {
    private final int radius;

    public RoundedCornerCenterCrop(int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        // Radius 0 or below becomes 1, so roundedCorners always gets a positive value.
        return TransformationUtils.roundedCorners(pool, cropped, Math.max(1, radius));
    }

    /**
     * Glide compares transformations to build cache keys, so equal radii must compare equal, and
     * hashCode must agree with this.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedCornerCenterCrop && ((RoundedCornerCenterCrop) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ("RoundedCornerCenterCrop" + radius).hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Feeds the disk cache key: results with different radii are cached apart, and equal radii
        // share an entry.
        messageDigest.update(("RoundedCornerCenterCrop" + radius).getBytes(StandardCharsets.UTF_8));
    }
}
