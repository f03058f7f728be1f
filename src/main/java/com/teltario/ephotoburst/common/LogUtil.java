/*
 * Each method passes its tag and message straight to one android.util.Log method, with no
 * formatting or filtering of its own.
 */
package com.teltario.ephotoburst.common;

import android.util.Log;

/**
 * The app's log calls, by level, onto android.util.Log.
 */
public class LogUtil {
    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Log.wtf marks a condition that should never happen, and depending on system settings it may
     * end the process.
     */
    public static void fatal(String tag, String message) {
        Log.wtf(tag, message);
    }
}
