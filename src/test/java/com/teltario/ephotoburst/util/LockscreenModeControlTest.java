/*
 * Robolectric tests that build an Activity whose launch intent carries secure_mode and attach a
 * LockscreenModeControl to it. They then send broadcasts and check the window's show-when-locked
 * flag and whether the activity is finishing.
 */
package com.teltario.ephotoburst.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LockscreenModeControlTest {
    private static Activity start(boolean secure) {
        Intent intent = new Intent().putExtra("secure_mode", secure);
        return Robolectric.buildActivity(Activity.class, intent).setup().get();
    }

    private static void send(Activity activity, Intent intent) {
        activity.sendBroadcast(intent);
        // Robolectric delivers broadcasts through the main looper, so receivers only run once it
        // is idled.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void secureLaunchShowsOverTheLockScreenAndFinishesWhenTheScreenGoesOff() {
        Activity activity = start(true);
        new LockscreenModeControl(activity, activity.getIntent());

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        send(activity, new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shutdownDisabledKeepsTheScreenUntilEnabledAgain() {
        Activity activity = start(true);
        new LockscreenModeControl(activity, activity.getIntent());

        // While shutdown is disabled, neither screen-off nor user-present finishes the activity;
        // once it is enabled again, user-present alone does.
        send(activity, new Intent("ACTION_SHUTDOWN_ENABLE").putExtra("KEY_SHUTDOWN_ENABLE", false));
        send(activity, new Intent(Intent.ACTION_SCREEN_OFF));
        send(activity, new Intent(Intent.ACTION_USER_PRESENT));
        assertFalse(activity.isFinishing());

        send(activity, new Intent("ACTION_SHUTDOWN_ENABLE").putExtra("KEY_SHUTDOWN_ENABLE", true));
        send(activity, new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void normalLaunchIgnoresTheScreenAndReleaseStopsListening() {
        Activity normal = start(false);
        new LockscreenModeControl(normal, normal.getIntent()).release();
        assertEquals(0, normal.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        Activity secure = start(true);
        new LockscreenModeControl(secure, secure.getIntent()).release();
        // After release, screen-off no longer finishes the secure activity.
        send(secure, new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast goes to the whole app, so the normal activity is checked as well.
        assertFalse(normal.isFinishing());
        assertFalse(secure.isFinishing());
    }
}
