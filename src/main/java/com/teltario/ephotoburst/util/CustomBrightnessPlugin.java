/*
 * Turns a screen-brightness override on and off for the app, but only on platform versions below
 * Android 9 (API 28); on newer versions every public method returns at once. One shared instance
 * is used. init reads a global setting to decide whether the system side supports the override.
 * enable and disable then either broadcast on/off intents to the system side or, without that
 * support, set the activity window's own brightness. Broadcast enables are reference-counted, so
 * nested enable/disable pairs send one on intent and one off intent. Call init before enable:
 * until then support reads as false and the window path is taken.
 */
package com.teltario.ephotoburst.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

public class CustomBrightnessPlugin {
    private static CustomBrightnessPlugin sInstance;
    private static final boolean sIsSupportCustomBrightnessAPI = (Build.VERSION.SDK_INT < Build.VERSION_CODES.P); // below Android 9.0

    /**
     * Counts outstanding framework enables. The on intent goes out when the count moves from 0 to
     * 1, and the off intent when it moves from 1 to 0.
     */
    private int mFrameworkReferenceCount = 0;
    private boolean mIsSupportCustomBrightness = false;
    /**
     * 0 here and -1 in the field below mean "not yet set". The framework enable and disable paths
     * both do nothing while either field still holds its marker.
     */
    private float mBrightnessRatio = 0;
    private float mBrightnessMiniLevel = -1;

    private CustomBrightnessPlugin() {}

    public static CustomBrightnessPlugin getInstance() {
        if (sInstance == null) {
            sInstance = new CustomBrightnessPlugin();
        }
        return sInstance;
    }

    public void init(Context context) {
        if (!sIsSupportCustomBrightnessAPI) {
            return;
        }
        // Resetting the count forgets enables made before a re-init. A later disable then
        // decrements to -1, is clamped to 0, and sends no off intent.
        mFrameworkReferenceCount = 0;
        checkIfFrameworkSupportCustomBrightness(context);
    }

    public void enableCustomBrightness(Activity act, float acAutoBrightness, float brightnessRatio, int mini) {
        if (!sIsSupportCustomBrightnessAPI) {
            return;
        }
        if (isFrameworkSupportCustomBrightness()) {
            enableFrameworkCustomBrightness(act, brightnessRatio, mini);
        } else {
            // Without framework support, acAutoBrightness is applied to the window as a
            // percentage.
            enableActivityCustomBrightness(act, acAutoBrightness);
        }
    }

    public void disableCustomBrightness(Context context) {
        if (!sIsSupportCustomBrightnessAPI) {
            return;
        }
        // Only the broadcast path is undone here; brightness set on the activity window by the
        // fallback is left as it is.
        if (isFrameworkSupportCustomBrightness()) {
            disableFrameworkCustomBrightness(context);
        }
    }

    public void forceDisableCustomBrightness(Context context) {
        if (!sIsSupportCustomBrightnessAPI) {
            return;
        }
        if (isFrameworkSupportCustomBrightness()) {
            Log.i("CustomBrightnessPlugin", "forceDisableCustomBrightness");
            // Sends off and clears the count however many enables are outstanding; for example,
            // after 3 enables a single call here ends the override.
            sendDisableCustomBrightnessIntent(context);
            mFrameworkReferenceCount = 0;
        }
    }

    private void checkIfFrameworkSupportCustomBrightness(Context context) {
        // A missing setting reads as the default 0, which counts as unsupported.
        int autoBrightness = Settings.Global.getInt(context.getContentResolver(), "ro.asus.autobrightness",0);
        mIsSupportCustomBrightness = (autoBrightness == 1 ? true : false);
    }

    private boolean isFrameworkSupportCustomBrightness() {
        return mIsSupportCustomBrightness;
    }

    private void enableFrameworkCustomBrightness(Context context, float brightnessRatio, int mini) {
        mBrightnessRatio = brightnessRatio;
        mBrightnessMiniLevel = (float)mini;
        // The values are stored before this check. A call with ratio 0 or mini -1 therefore
        // overwrites earlier valid values, and the matching disable will then skip too.
        if (mIsSupportCustomBrightness && 0 != mBrightnessRatio && -1 != mBrightnessMiniLevel) {
            Log.i("CustomBrightnessPlugin", "enableFrameworkCustomBrightness:"
                    + mFrameworkReferenceCount);
            if (mFrameworkReferenceCount == 0) {
                Intent intentOn = new Intent("com.teltario.action.appoverride.on");
                intentOn.addCategory("com.teltario.category.autobrightness");
                intentOn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle b = new Bundle();
                // The sender's package name is sent as a char array under FROM, the same way as in
                // the off intent.
                b.putCharArray("FROM", context.getPackageName().toCharArray());
                b.putFloat("RATIO", mBrightnessRatio);
                b.putInt("MIN", mini);
                intentOn.putExtras(b);
                context.sendBroadcast(intentOn);
            }
            else {
                Log.w("CustomBrightnessPlugin", "enableFrameworkCustomBrightness(), "
                        + "Warning! custom brightness has been already enabled,"
                        + " (before++) mFrameworkReferenceCount: " + mFrameworkReferenceCount);
            }
            // The count rises even when no intent was sent, so each enable needs its own disable.
            mFrameworkReferenceCount++;
        }
    }

    private void disableFrameworkCustomBrightness(Context context) {
        if (mIsSupportCustomBrightness && 0 != mBrightnessRatio && -1 != mBrightnessMiniLevel) {
            Log.i("CustomBrightnessPlugin", "disableFrameworkCustomBrightness:"
                    + mFrameworkReferenceCount);
            // Only the last outstanding enable sends off: going from 2 to 1 sends nothing, going
            // from 1 to 0 sends the off intent.
            if (1 == mFrameworkReferenceCount) {
                sendDisableCustomBrightnessIntent(context);
            }
            mFrameworkReferenceCount--;
            // Disabling more often than enabling would drive the count negative, so it is held at
            // 0.
            if (mFrameworkReferenceCount < 0) {
                Log.e("CustomBrightnessPlugin", "disableFrameworkCustomBrightness(), "
                        + "this is impossible! mFrameworkReferenceCount: "
                        + mFrameworkReferenceCount);
                mFrameworkReferenceCount = 0;
            }
        }
    }

    private void sendDisableCustomBrightnessIntent(Context context) {
        Intent intentOff = new Intent("com.teltario.action.appoverride.off");
        intentOff.addCategory("com.teltario.category.autobrightness");
        intentOff.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle b = new Bundle();
        b.putCharArray("FROM", context.getPackageName().toCharArray());
        intentOff.putExtras(b);
        context.sendBroadcast(intentOff);
    }

    private void enableActivityCustomBrightness(Activity act, float acAutoBrightness) {
        // -1 leaves the window untouched. Values above 0 are percentages, so 60 gives
        // screenBrightness 0.6. 0 or other negative values write the attributes back unchanged.
        if (-1 == acAutoBrightness) {
            return;
        }
        WindowManager.LayoutParams l = act.getWindow().getAttributes();
        if (acAutoBrightness > 0) {
            l.screenBrightness = acAutoBrightness / 100;
        }
        act.getWindow().setAttributes(l);
    }
}
