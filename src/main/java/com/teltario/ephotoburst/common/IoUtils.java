/*
 * Closes any AutoCloseable: null does nothing, and a failure to close is logged as a warning
 * instead of thrown.
 */
package com.teltario.ephotoburst.common;

/**
 * Stream and resource helpers.
 */
public class IoUtils {
    private static final String TAG = "IoUtils";

    public static void closeSilently(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            LogUtil.warn(TAG, "close fail: " + e);
        }
    }
}
