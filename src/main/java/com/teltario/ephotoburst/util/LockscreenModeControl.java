/*
 * Lets an activity opened over the lock screen show there and close itself when the screen turns
 * off or the user unlocks. The constructor checks the launch intent. In secure mode it marks the
 * window to show when locked and registers one receiver for three actions; release must be called
 * later to unregister it. An ACTION_SHUTDOWN_ENABLE broadcast can switch the auto-finish off or
 * back on.
 */
package com.teltario.ephotoburst.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.Window;

import androidx.core.content.ContextCompat;

public class LockscreenModeControl{
    private static final String TAG = LockscreenModeControl.class.getSimpleName();

    private boolean mIsLockscreenMode = false;
    private Activity mActivity = null;
    /**
     * True by default; only the ACTION_SHUTDOWN_ENABLE broadcast changes it.
     */
    private boolean mIsEnable = true;

    public LockscreenModeControl(Activity activity, Intent intent) {
        mActivity = activity;
        Window win = activity.getWindow();

        boolean isInSecureMode = EPhotoUtils.isInSecureMode(intent);
        Log.d(TAG, "launch in secure_mode=" + isInSecureMode);

        if (isInSecureMode) {
            EPhotoUtils.setShowWhenLocked(win);
            // The receiver field's initializer runs before this constructor body, so it is
            // non-null here. All three registrations share that one object.
            activity.registerReceiver(mShutdownReceiver,
                    new IntentFilter(Intent.ACTION_SCREEN_OFF));
            activity.registerReceiver(mShutdownReceiver,
                    new IntentFilter(Intent.ACTION_USER_PRESENT));
            ContextCompat.registerReceiver(activity, mShutdownReceiver,
                    new IntentFilter("ACTION_SHUTDOWN_ENABLE"), ContextCompat.RECEIVER_EXPORTED);
            mIsLockscreenMode = true;
        }
        else {
            mIsLockscreenMode = false;
        }
    }

    public void release() {
        // The receiver was registered only in lockscreen mode. A single unregister call removes
        // all three filters because they share one receiver.
        if (mIsLockscreenMode && mActivity != null) {
            Log.d(TAG, "unregisterReceiver");
            mActivity.unregisterReceiver(mShutdownReceiver);
        }
    }

    private final BroadcastReceiver mShutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive intent=" + intent.getAction());
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                case Intent.ACTION_USER_PRESENT:
                    if (mActivity != null && mIsEnable) {
                        mActivity.finish();
                    }
                    break;
                case "ACTION_SHUTDOWN_ENABLE":
                    // If the extra is missing, the default is true, which re-enables auto-finish.
                    mIsEnable = intent.getBooleanExtra("KEY_SHUTDOWN_ENABLE", true);
                    Log.d(TAG, "value =" + mIsEnable);
                    break;
            }
        }
    };
}
