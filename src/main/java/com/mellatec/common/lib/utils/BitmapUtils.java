/*
 * Decodes image files at reduced cost by sampling in powers of two, can then scale the result to
 * an exact size, and reports a bitmap's byte size.
 */
package com.mellatec.common.lib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /** Decodes a file sampled and scaled towards w x h; 0 keeps the original size. */
    public static Bitmap decodeBitmap(String path, int w, int h) {
        if (w <= 0 || h <= 0) {
            return BitmapFactory.decodeFile(path);
        }
        Bitmap bitmap = decodeSampledBitmapFromFile(path, w, h);
        // Sampling seldom lands on w x h exactly, so the sampled bitmap is scaled afterwards; a
        // failed decode returns null.
        if (bitmap == null || (bitmap.getWidth() == w && bitmap.getHeight() == h)) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        // createScaledBitmap may return the source itself, so the original is recycled only when
        // it is a distinct object.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // Doubles while the next halving still meets both targets: a 4000x3000 file with
            // 1000x700 requested gives 4 (1000x750), since 8 would give 500x375.
            while (options.outWidth / (sampleSize * 2) >= reqWidth
                    && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public static int getBitmapSize(Bitmap bitmap) {
        // Row bytes include any row padding, multiplied by the height.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
