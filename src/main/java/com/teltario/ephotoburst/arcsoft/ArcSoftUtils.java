package com.teltario.ephotoburst.arcsoft;

/**
 * Helpers shared by the best-face and object-removal screens.
 */
public class ArcSoftUtils {
    // Largest side a shown frame may keep; larger frames are decoded at a power-of-two fraction.
    private static final int MAX_SHOWN_SIDE = 2048;

    /** The BitmapFactory inSampleSize that brings a w x h image within MAX_SHOWN_SIDE. */
    public static int getScaleRatio(int w, int h) {
        int ratio = 1;
        while (Math.max(w, h) / ratio > MAX_SHOWN_SIDE) {
            ratio *= 2;
        }
        return ratio;
    }
}
