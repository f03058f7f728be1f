package com.teltario.ephotoburst.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours taken from the current theme.
 */
public class ThemeUtils {
    /** The theme's colour for the attribute, or transparent when the theme has none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, Color.TRANSPARENT);
        } finally {
            a.recycle();
        }
    }

    /** The theme's background colour with the alpha (0 to 255) held by the integer resource. */
    public static int getAlphaColor(Context context, int alphaResId) {
        int alpha = context.getResources().getInteger(alphaResId);
        int color = getAttrColor(context, android.R.attr.colorBackground);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
