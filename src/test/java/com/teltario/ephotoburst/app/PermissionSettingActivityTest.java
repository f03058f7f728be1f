/*
 * Tests the detour through PermissionSettingActivity when storage permission is missing. redirect
 * starts a screen, expects it to finish and hand over to the permission screen, then sets that
 * screen up; answer replays the runtime permission result and returns whatever the permission
 * screen started next. A grant must restart an editor with its action, data, extras and the
 * result-forwarding flag, and must restart PicbestActivity with the intent the application kept,
 * clearing it afterwards; a denial must start nothing after the permission request.
 */
package com.teltario.ephotoburst.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.teltario.ephotoburst.arcsoft.PicbestActivity;
import com.teltario.ephotoburst.util.EPhotoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionSettingActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Starts the screen without storage permission and returns the permission screen it went to. */
    private PermissionSettingActivity redirect(Class<? extends Activity> screen, Intent intent) {
        Activity activity = Robolectric.buildActivity(screen, intent).create().get();
        // Nothing here grants storage, so the screen has to finish during create and start the
        // permission screen instead.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionSettingActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionSettingActivity.class, next).setup().get();
    }

    /** Answers the permission screen's request and returns what it started. */
    private Intent answer(PermissionSettingActivity settings, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        // The request must ask for exactly the app's storage permissions, in the same order.
        assertArrayEquals(EPhotoUtils.getStoragePermissions(), request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant is written into the shadow application before the callback, so any check
            // of the real permission state agrees with the results passed in.
            shadowOf(mApp).grantPermissions(request.requestedPermissions);
        }
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(settings.isFinishing());
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void editorWithoutStoragePermissionIsStartedAgainWithItsIntentOnceGranted() {
        Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("content://media/external/video/media/7"))
                .setClassName(mApp, TrimEditorActivity.class.getName()).putExtra("KEY_START_MS", 1500L);

        Intent back = answer(redirect(TrimEditorActivity.class, intent), PackageManager.PERMISSION_GRANTED);

        assertEquals(TrimEditorActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, back.getAction());
        assertEquals(intent.getData(), back.getData());
        assertEquals(1500L, back.getLongExtra("KEY_START_MS", -1));
        // The forwarding flag lets the restarted editor return its result to whoever started the
        // original one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
    }

    @Test
    public void burstScreenComesBackWithTheIntentTheApplicationKept() {
        Intent intent = new Intent("com.teltario.camera.burst.action").setClass(mApp, PicbestActivity.class)
                .putExtra("BurstFolder", "/sdcard/DCIM/Burst_1").putExtra("ImageCount", "5");

        Intent back = answer(redirect(PicbestActivity.class, intent), PackageManager.PERMISSION_GRANTED);

        // filterEquals compares action, data, type, class, package and categories but not extras,
        // so an extra is checked on its own.
        assertTrue(intent.filterEquals(back));
        assertEquals("/sdcard/DCIM/Burst_1", back.getStringExtra("BurstFolder"));
        // The application's kept intent is used up: it is null once the screen has been started
        // again.
        assertNull(((EPhotoAppImpl) mApp).getIntent());
    }

    @Test
    public void refusedPermissionClosesWithoutStartingTheScreen() {
        Intent intent = new Intent(Intent.ACTION_EDIT).setClass(mApp, PicbestActivity.class);

        PermissionSettingActivity settings = redirect(PicbestActivity.class, intent);

        // The only activity it started is the permission request itself.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, answer(settings, PackageManager.PERMISSION_DENIED).getAction());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
