/*
 * Turns pixel sizes into display sizes and bitmaps. The size helpers compare an image's pixel
 * dimensions with dp limits, mostly 180dp on the long side, and convert the limits to pixels
 * through DisplayUtils. They write the result into a MeasureModel or into the view's existing
 * LayoutParams, which they change in place and return. getBitmapFromDrawable rasterizes drawable
 * resources, and readBitmap decodes, scales and may crop an image file. Every method is static and
 * they share no state.
 */
package com.evnovik.im.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.VectorDrawable;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.evnovik.im.application.MyApplication;
import com.evnovik.im.common.utils.CompressHelper;
import com.evnovik.im.common.utils.DisplayUtils;
import com.evnovik.im.core.model.MeasureModel;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class BitmapHelper {
    public static final BitmapHelper INSTANCE = new BitmapHelper();

    private BitmapHelper() {
    }

    /**
     * Rasterizes a drawable at its intrinsic size by drawing it onto a Canvas that covers a new
     * ARGB_8888 bitmap; a missing drawable ends in a NullPointerException from throwNpe.
     */
    private static Bitmap getBitmapFromVectorDrawableRes(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable != null) {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must be set before draw; a drawable's default bounds are empty, and the
            // bitmap would stay blank.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            Intrinsics.checkExpressionValueIsNotNull(bitmap, "bitmap");
            return bitmap;
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    /**
     * Bitmap-backed drawables return their own bitmap; vector and gradient drawables go to
     * getBitmapFromVectorDrawableRes, which loads the resource again and draws it into a new
     * bitmap.
     */
    public static Bitmap getBitmapFromDrawable(Context context, @DrawableRes int drawableId) {
        Bitmap bitmap;
        Intrinsics.checkParameterIsNotNull(context, "context");
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable instanceof BitmapDrawable) {
            Bitmap drawableBitmap = ((BitmapDrawable) drawable).getBitmap();
            Intrinsics.checkExpressionValueIsNotNull(drawableBitmap, "drawable.bitmap");
            bitmap = drawableBitmap;
        } else if (!(drawable instanceof VectorDrawable) && !(drawable instanceof VectorDrawableCompat) && !(drawable instanceof GradientDrawable)) {
            throw new IllegalArgumentException("unsupported drawable type");
        } else {
            bitmap = getBitmapFromVectorDrawableRes(context, drawableId);
        }

        return bitmap;
    }

    /**
     * Fits the model's pixel size into 180dp on its longer side, keeps the aspect ratio, and
     * writes the result back into the same model it returns. For example, if 180dp is 360 px, a
     * 900 x 600 image is divided by 900/360 = 2.5 and becomes 360 x 240. Sizes already within
     * 180dp are left unchanged.
     */
    public static MeasureModel getCropImageSize(MeasureModel measureModel) {
        Intrinsics.checkParameterIsNotNull(measureModel, "measureModel");
        int w = measureModel.getWidth();
        int h = measureModel.getHeight();
        Context context = MyApplication.getContext();
        if (w > h) {
            if (DisplayUtils.px2dp(context, (float) w) > 180) {
                int conent_width = DisplayUtils.dp2px(context, 180f);
                // The float division keeps the ratio exact, and the cast then truncates: 601 px /
                // 2.5 gives 240, not 240.4.
                h = (int) ((float) h / ((float) w / (float) conent_width));
                w = conent_width;
            }
        } else if (w == h) {
            if (DisplayUtils.px2dp(context, (float) h) > 180) {
                h = DisplayUtils.dp2px(context, 180f);
                w = DisplayUtils.dp2px(context, 180f);
            }
        } else if (DisplayUtils.px2dp(context, (float) h) > 180) {
            int bottom_height = DisplayUtils.dp2px(context, 180f);
            w = (int) ((float) w / ((float) h / (float) bottom_height));
            h = bottom_height;
        }

        measureModel.setWidth(w);
        measureModel.setHeight(h);
        return measureModel;
    }

    /**
     * Keeps the size between a minimum of 150dp wide by 100dp high and a maximum of 240dp by
     * 320dp. w_b and h_b are truncated integer quotients, so a side counts as too large only at
     * twice its maximum or more. A size with no side below its minimum and none at twice its
     * maximum passes through unchanged.
     */
    public static LayoutParams getImageLayoutParams(int w, int h, ConstraintLayout layout) {
        Intrinsics.checkParameterIsNotNull(layout, "layout");
        LayoutParams layoutParams = layout.getLayoutParams();
        Context context = layout.getContext();
        double width = (double) w;
        double height = (double) h;
        double min_width = (double) DisplayUtils.dp2px(context, 150f);
        double max_width = (double) DisplayUtils.dp2px(context, 240f);
        double min_height = (double) DisplayUtils.dp2px(context, 100f);
        double max_height = (double) DisplayUtils.dp2px(context, 320f);
        boolean widthInRange;
        boolean heightInRange;
        if (width >= min_width && width <= max_width) {
            widthInRange = true;
        } else {
            widthInRange = false;
        }

        if (height >= min_height && height <= max_height) {
            heightInRange = true;
        } else {
            heightInRange = false;
        }

        if (!widthInRange || !heightInRange) {
            double changeIn;
            // Example with limits of 300/480 px wide and 200/640 px high: 1200 x 400 gives w_b = 2
            // and h_b = 0, so both sides are divided by 2 to 600 x 200, and the Math.max floors
            // hold them at 300 and 200 or more.
            int w_a = (int) (width / min_width);
            int w_b = (int) (width / max_width);
            int h_a = (int) (height / min_height);
            int h_b = (int) (height / max_height);
            double w_rate;
            double h_rate;
            if (w_b > 1 || h_b > 1) {
                // too large: scale down by the larger factor, but not below the minimum size
                if (w_b >= h_b) {
                    w_rate = (double) w_b;
                } else {
                    w_rate = (double) h_b;
                }

                changeIn = w_rate;
                h_rate = height / changeIn;
                width = Math.max(width / changeIn, min_width);
                height = Math.max(h_rate, min_height);
                layoutParams.height = (int) height;
                layoutParams.width = (int) width;
            } else if (w_a < 1 || h_a < 1) {
                // too small: scale by the smaller factor, but not above the maximum size
                if (width / min_width <= height / min_height) {
                    w_rate = width / min_width;
                } else {
                    w_rate = height / min_height;
                }

                changeIn = w_rate;
                h_rate = height / changeIn;
                double w_rate2 = width / changeIn;
                h_rate = Math.min(h_rate, max_height);
                w_rate2 = Math.min(w_rate2, max_width);
                height = h_rate;
                width = w_rate2;
            }
        }

        // The small and unchanged cases are written only here; the large case has already written
        // these same values.
        layoutParams.height = (int) height;
        layoutParams.width = (int) width;
        Intrinsics.checkExpressionValueIsNotNull(layoutParams, "layoutParams");
        return layoutParams;
    }

    /**
     * Caps the longer side of a video preview at 180dp and sets the other side to WRAP_CONTENT.
     * Smaller sizes are used as raw pixels.
     */
    public static LayoutParams getVideoImageLayoutParams(int w, int h, ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "imageView");
        LayoutParams lp = imageView.getLayoutParams();
        Context mCx = imageView.getContext();
        if (w > h) {
            if (DisplayUtils.px2dp(mCx, (float) w) > 180) {
                lp.width = DisplayUtils.dp2px(mCx, 180f);
            } else {
                lp.width = w;
            }

            // WRAP_CONTENT leaves the short side to the ImageView's own measurement instead of
            // deriving it from the ratio.
            lp.height = LayoutParams.WRAP_CONTENT;
        } else if (w == h) {
            if (DisplayUtils.px2dp(mCx, (float) h) > 180) {
                lp.height = DisplayUtils.dp2px(mCx, 180f);
                lp.width = DisplayUtils.dp2px(mCx, 180f);
            } else {
                lp.height = h;
                lp.width = w;
            }
        } else {
            if (DisplayUtils.px2dp(mCx, (float) h) > 180) {
                lp.height = DisplayUtils.dp2px(mCx, 180f);
            } else {
                lp.height = h;
            }

            lp.width = LayoutParams.WRAP_CONTENT;
        }

        Intrinsics.checkExpressionValueIsNotNull(lp, "layoutParams");
        return lp;
    }

    /**
     * Same fitting as getCropImageSize, written into the view's LayoutParams, with an extra rule
     * for tall images. Landscape example, if 180dp is 360 px: 900 x 300 gives rate 2.5 and becomes
     * 360 x 120.
     */
    public static LayoutParams getImageLayoutParams(int w, int h, ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "imageView");
        LayoutParams lp = imageView.getLayoutParams();
        Context mCx = imageView.getContext();
        float rate;
        if (w > h) {
            if (DisplayUtils.px2dp(mCx, (float) w) > 180) {
                lp.width = DisplayUtils.dp2px(mCx, 180f);
                rate = (float) w / (float) lp.width;
                lp.height = (int) ((float) h / rate);
            } else {
                lp.width = w;
                lp.height = h;
            }
        } else if (w == h) {
            if (DisplayUtils.px2dp(mCx, (float) h) > 180) {
                lp.height = DisplayUtils.dp2px(mCx, 180f);
                lp.width = DisplayUtils.dp2px(mCx, 180f);
            } else {
                lp.height = h;
                lp.width = w;
            }
        } else if (DisplayUtils.px2dp(mCx, (float) h) > 180) {
            // Here rate is height over width. Above 2.5 the image gets a fixed 80dp x 180dp box:
            // 300 x 900 has rate 3.0 and takes the box, while 400 x 720 has rate 1.8 and is
            // divided by 720/360 = 2 to give 200 x 360.
            rate = (float) h / (float) w;
            if (rate > 2.5f) {
                lp.height = DisplayUtils.dp2px(mCx, 180f);
                lp.width = DisplayUtils.dp2px(mCx, 80f);
            } else {
                lp.height = DisplayUtils.dp2px(mCx, 180f);
                rate = (float) h / (float) lp.height;
                lp.width = (int) ((float) w / rate);
            }
        } else {
            lp.height = h;
            lp.width = w;
        }

        Intrinsics.checkExpressionValueIsNotNull(lp, "layoutParams");
        return lp;
    }

    /**
     * Sets a fixed 180dp square whatever the image size.
     */
    public static LayoutParams getImageLayoutParams(ImageView imageView) {
        Intrinsics.checkParameterIsNotNull(imageView, "imageView");
        LayoutParams lp = imageView.getLayoutParams();
        Context mCx = imageView.getContext();
        lp.height = DisplayUtils.dp2px(mCx, 180f);
        lp.width = DisplayUtils.dp2px(mCx, 180f);
        Intrinsics.checkExpressionValueIsNotNull(lp, "layoutParams");
        return lp;
    }

    /**
     * Decodes a file, keeps one requested side and derives the other from the file's aspect ratio.
     * Synchronized, so decodes through this helper run one at a time. Returns null if the file is
     * missing or does not decode.
     */
    public static synchronized Bitmap readBitmap(String filePath, int w, int h) {
        Intrinsics.checkParameterIsNotNull(filePath, "filePath");
        Bitmap bitmap = null;
        File imageFile = new File(filePath);

        if (imageFile != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels; a new
            // stream is opened for the real decode because this one has already been read.
            options.inJustDecodeBounds = true;

            try {
                try (FileInputStream boundsStream = new FileInputStream(imageFile)) {
                    BitmapFactory.decodeStream(boundsStream, null, options);
                }
                // ratio holds the file's height first and the sample size later. Portrait files
                // keep the requested w and derive h; landscape files keep h and derive w. A 1000 x
                // 3000 file with w = 200 gives radio 3.0 and h = 600.
                int ratio = options.outHeight;
                int realWidth = options.outWidth;
                boolean overRatio = false;
                float radio;
                boolean isWidthLayout;
                if (ratio > realWidth) {
                    radio = (float) ratio / (float) realWidth;
                    isWidthLayout = false;
                    overRatio = (double) radio > 2.5D;
                    h = (int) ((float) w * radio);
                } else {
                    radio = (float) realWidth / (float) ratio;
                    isWidthLayout = true;
                    overRatio = (double) radio > 2.5D;
                    w = (int) ((float) h * radio);
                }

                // The inSampleSize from CompressHelper lets the decoder shrink the image while
                // loading; createScaledBitmap then brings it to exactly w x h.
                ratio = CompressHelper.calculateInSampleSize(options, w, h);
                options.inSampleSize = ratio;
                options.inJustDecodeBounds = false;
                try (FileInputStream imageStream = new FileInputStream(imageFile)) {
                    bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                }
                // A failed decode returns null, like a missing file.
                if (bitmap == null) {
                    return null;
                }
                // createScaledBitmap returns the source itself when the size already matches, so
                // the recycle step below first checks that dst is a different bitmap.
                Bitmap dst = Bitmap.createScaledBitmap(bitmap, w, h, false);
                if (overRatio) {
                    // crop very long images to a fixed aspect ratio
                    if (isWidthLayout) {
                        // Landscape keeps a centred strip 1.77 times the height wide: h = 200 and
                        // w = 600 give cropWidth 354 starting at x = 123. radio above 2.5 keeps
                        // the offset non-negative.
                        int cropWidth = (int) ((float) h * (float) 1.77);
                        dst = Bitmap.createBitmap(dst, (w - cropWidth) / 2, 0, cropWidth, h);
                    } else {
                        // Portrait keeps a centred band 2.01 times the width high: w = 200 and h =
                        // 600 give cropHeight 402 starting at y = 99.
                        int cropHeight = (int) ((float) w * (float) 2.01);
                        dst = Bitmap.createBitmap(dst, 0, (h - cropHeight) / 2, w, cropHeight);
                    }

                    Intrinsics.checkExpressionValueIsNotNull(dst, "dst");
                    // The cropped image is drawn onto a new ARGB_8888 bitmap of the same size,
                    // which becomes the result.
                    Bitmap output = Bitmap.createBitmap(dst.getWidth(), dst.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(output);
                    canvas.drawColor(Color.TRANSPARENT);
                    Paint paint = new Paint();
                    Typeface typeface = Typeface.create("宋体", Typeface.BOLD);
                    paint.setAntiAlias(true);
                    paint.setColor(Color.WHITE);
                    paint.setTypeface(typeface);
                    Context appContext = MyApplication.getContext();
                    paint.setTextSize((float) DisplayUtils.dp2px(appContext, (float) 12));
                    canvas.drawBitmap(dst, 0.0F, 0.0F, paint);
                    Paint maskPaint = new Paint();
                    maskPaint.setColor(Color.parseColor("#77000000"));
                    canvas.save();
                    canvas.restore();
                    dst = output;
                }

                // The decoded bitmap is recycled only when the result is a separate bitmap; if
                // scaling returned it unchanged and no crop ran, it is the result and must stay
                // usable.
                if (!Intrinsics.areEqual(bitmap, dst)) {
                    bitmap.recycle();
                }

                bitmap = dst;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }
}
