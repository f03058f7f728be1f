package com.teltario.ephotoburst.util;

import android.content.Context;

/**
 * Device configuration: dialog themes and the tablet layout switch.
 */
public class ConfigUtil {
    /** The alert dialog theme that matches a light or a dark screen. */
    public static int getThemeResId(Context context, boolean light) {
        return light ? android.R.style.Theme_Material_Light_Dialog_Alert
                : android.R.style.Theme_Material_Dialog_Alert;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
