package com.evnovik.im.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.evnovik.im.core.model.MeasureModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads picture sizes and writes bitmaps to files as JPEG.
 */
public final class PhotoBitmapUtils {
    private PhotoBitmapUtils() {
    }

    /** The pixel size of the picture file, or null when it can't be decoded. */
    public static MeasureModel getBitmapWidthHeight(String path) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        MeasureModel size = new MeasureModel();
        size.setWidth(options.outWidth);
        size.setHeight(options.outHeight);
        return size;
    }

    /** The pixel size as "WIDTHxHEIGHT", "0x0" when the file can't be decoded. */
    public static String getBitmapSize(String path) {
        MeasureModel size = getBitmapWidthHeight(path);
        return size == null ? "0x0" : size.getWidth() + "x" + size.getHeight();
    }

    /** Writes the bitmap as JPEG of the given quality; returns the path, or null when writing failed. */
    public static String savePhoto(Bitmap bitmap, String path, int quality) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            LogUtils.e("PhotoBitmapUtils", String.valueOf(e));
            return null;
        }
    }

    /** Writes the bitmap at full quality to the path and returns it. */
    public static Bitmap savePhotoToSD(Bitmap bitmap, String path) {
        savePhoto(bitmap, path, 100);
        return bitmap;
    }

    /** Writes the bitmap under the given name into the image folder; returns its path. */
    public static String savePhotoToSD(Context context, Bitmap bitmap, String fileName) {
        return savePhoto(bitmap, new File(FolderUtil.getImageFileDir(), fileName).getAbsolutePath(), 100);
    }

    /** A copy of the bitmap with its corners rounded by the radius in pixels. */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
