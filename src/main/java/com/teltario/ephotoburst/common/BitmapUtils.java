package com.teltario.ephotoburst.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap operations the screens share.
 */
public class BitmapUtils {
    /**
     * Returns the bitmap turned clockwise by degrees; the source is recycled when recycle is set
     * and a new bitmap was made.
     */
    public static Bitmap rotateBitmap(Bitmap source, int degrees, boolean recycle) {
        if (source == null || degrees % 360 == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
        if (recycle && rotated != source) {
            source.recycle();
        }
        return rotated;
    }
}
