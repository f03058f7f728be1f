package com.teltario.ephotoburst.util;

import android.os.SystemProperties;

/**
 * Reads the device's system properties (mount points and the like).
 */
public class AsusSystemProperties {
    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
