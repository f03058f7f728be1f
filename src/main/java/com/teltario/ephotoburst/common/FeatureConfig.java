package com.teltario.ephotoburst.common;

import android.os.Build;

/**
 * Build-wide feature switches.
 */
public class FeatureConfig {
    /**
     * Media is reached through MediaStore URIs (scoped storage, Android 11 and later): the editors
     * then need read and write grants on the URI they are given.
     */
    public static final boolean IS_MEDIA_STORE_MODE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
}
