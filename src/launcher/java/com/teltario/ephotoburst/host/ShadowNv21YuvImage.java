/*
 * Replaces YuvImage.compressToJpeg: each pixel of the requested rectangle is converted from the
 * NV21 buffer to ARGB, and the result goes through Bitmap's JPEG encoder at the given quality.
 */
package com.teltario.ephotoburst.host;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * The device's YuvImage JPEG encoder, which Robolectric lacks: NV21 (BT.601, Y 16..235) to RGB,
 * then Bitmap's JPEG encoder. The launcher and the burst editors' tests use it.
 */
@Implements(YuvImage.class)
public class ShadowNv21YuvImage {
    @RealObject private YuvImage mImage;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] yuv = mImage.getYuvData();
        int stride = mImage.getStrides()[0];
        // The interleaved chroma plane starts after height rows of luma.
        int uvStart = stride * mImage.getHeight();
        int[] px = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // One V,U pair serves each 2x2 block: for x = 5, y = 3 the pair is in chroma row 1
                // at column 4, with V first and then U.
                int uv = uvStart + (y / 2) * stride + (x & ~1);
                // Fixed point with 256 as one: 298/256 stretches Y 16..235 to 0..255, and +128
                // rounds before the shift. Y = 235 with U = V = 128 gives 65390 >> 8 = 255.
                int c = 298 * ((yuv[y * stride + x] & 0xFF) - 16);
                int v = (yuv[uv] & 0xFF) - 128, u = (yuv[uv + 1] & 0xFF) - 128;
                px[(y - rect.top) * rect.width() + x - rect.left] = 0xFF000000
                        | clamp((c + 409 * v + 128) >> 8) << 16
                        | clamp((c - 100 * u - 208 * v + 128) >> 8) << 8
                        | clamp((c + 516 * u + 128) >> 8);
            }
        }
        return Bitmap.createBitmap(px, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * Keeps each channel within 0..255 before it is shifted into place.
     */
    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
