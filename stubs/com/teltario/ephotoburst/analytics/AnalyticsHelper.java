package com.teltario.ephotoburst.analytics;

import android.content.Context;

import com.teltario.ephotoburst.common.LogUtil;

/**
 * Stand-in for the analytics service: screens and events are written to the log instead of
 * being sent.
 */
public class AnalyticsHelper {
    private static final String TAG = "AnalyticsHelper";

    public static void sendScreen(Context context, String screenName) {
        LogUtil.info(TAG, "screen " + screenName);
    }

    public static void sendEvent(Context context, String category, String action, String label, Long value) {
        LogUtil.info(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }
}
