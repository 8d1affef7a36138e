/*
 * Stand-in for BGAQRCode-core (cn.bingoogolapple.qrcode.core.BGAQRCodeUtil), which no registry serves: loads a
 * picture file scaled down to a size that QR decoding handles quickly.
 */
package cn.bingoogolapple.qrcode.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BGAQRCodeUtil {
    private static final int MAX_SIDE = 400;

    private BGAQRCodeUtil() {
    }

    /** The picture at picturePath, sampled down so neither side is much above 400 px, or null if unreadable. */
    public static Bitmap getDecodeAbleBitmap(String picturePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(picturePath, options);
    }
}
