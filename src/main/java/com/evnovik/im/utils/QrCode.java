/*
 * Turns text into a QR code bitmap, turns bytes into an uppercase hex string, and reads a QR code
 * back from an image file. Encoding runs on the caller's thread. Decoding loads the image with
 * BGAQRCodeUtil on a ThreadUtil worker thread, then passes the pixels through zxing's luminance
 * source, binarizer and reader, and sets the returned future only when a code is found.
 */
package com.evnovik.im.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import com.evnovik.im.common.listener.ListenableFuture;
import com.evnovik.im.common.listener.SettableFuture;
import com.evnovik.im.common.utils.ThreadUtil;

import java.io.File;

public class QrCode {
    public static final String TAG = "QrCode";

    /**
     * Asks for a 512x512 code and copies the matrix into an ARGB bitmap of the matrix's own size.
     * Only set modules are painted black; the rest keep the new bitmap's zero, transparent pixels,
     * so the code needs a light background behind it.
     */
    @NonNull
    public static Bitmap create(String content) {
        try {
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 512, 512);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        bitmap.setPixel(x, y, Color.BLACK);
                    }
                }
            }
            return bitmap;
        } catch (WriterException e) {
            Log.w(TAG, e);
            return Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Each byte becomes exactly two hex digits: masking with 0xFF drops sign extension, and single
     * digits get a leading zero, so -1 gives FF and 10 gives 0A. An empty array gives an empty
     * string.
     */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            stringBuilder.append(hex);
        }
        return stringBuilder.toString().toUpperCase();
    }

    /**
     * The future is returned at once and later set from the worker thread with the decoded text.
     * It is left unset when the path is empty, the file is missing, the bitmap cannot be loaded or
     * decoding throws.
     */
    public static ListenableFuture<String> decodeQRCode(final String path) {
        final SettableFuture<String > future = new SettableFuture<>();
        if (TextUtils.isEmpty(path)) return future;
        File file = new File(path);
        if (!file.exists()) return future;
        ThreadUtil.executeSubThread(new Runnable() {
            @Override
            public void run() {

                Bitmap tmpBmp = cn.bingoogolapple.qrcode.core.BGAQRCodeUtil.getDecodeAbleBitmap(path);
                if (tmpBmp == null) return;
                int tmpWidth = tmpBmp.getWidth();
                int tmpHeight = tmpBmp.getHeight();
                int[] pixels = new int[tmpWidth * tmpHeight];
                tmpBmp.getPixels(pixels, 0, tmpWidth, 0, 0, tmpWidth, tmpHeight);
                RGBLuminanceSource source = new RGBLuminanceSource(tmpWidth, tmpHeight, pixels);
                BinaryBitmap binarymap = new BinaryBitmap(new HybridBinarizer(source));
                QRCodeReader codeReader = new QRCodeReader();
                Result result = null;
                try {
                    result = codeReader.decode(binarymap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (result != null) {
                    future.set(result.getText());
                }
            }
        });
        return future;
    }


}
