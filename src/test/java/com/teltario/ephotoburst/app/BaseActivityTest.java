/*
 * Robolectric tests of BaseActivity's consent and frame-rate handling, through a subclass Screen
 * that shows CtaPermission's dialog, counts grants and, after a grant, collects file infos from
 * the application's holder. Accepting the dialog has to grant once, deliver the info for the
 * intent's file and be remembered, so a second start shows no dialog. Declining has to finish the
 * screen. A pending frame rate set before start has to become the window's preferred display mode
 * once the window is attached.
 */
package com.teltario.ephotoburst.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;

import com.teltario.ephotoburst.util.FileInfoHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /** A screen as the editors are: it offers CtaPermission's dialog and waits for the file info. */
    public static class Screen extends BaseActivity {
        int granted;
        float pendingFrameRate = -2;
        final List<FileInfoHolder.FileInfo> fileInfos = new ArrayList<>();

        @Override
        protected Dialog onCreateCtaDialog() {
            return CtaPermission.createDialog(this, this);
        }

        @Override
        public void onCtaPermissionGranted() {
            granted++;
            ((EPhotoAppImpl) getApplication()).getFileInfoHolder().addListener(info -> {
                fileInfos.add(info);
                return null;
            });
        }

        @Override
        protected float getPendingFrameRate() {
            return pendingFrameRate;
        }
    }

    private static Screen start() {
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("file:///sdcard/DCIM/game.mp4"));
        return Robolectric.buildActivity(Screen.class, intent).setup().get();
    }

    @Test
    public void acceptingTheConsentGoesOnOnceAndIsRememberedOnTheNextStart() throws Exception {
        Screen screen = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(CtaPermission.isGranted(screen));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, screen.granted);
        assertTrue(CtaPermission.isGranted(screen));
        // The info arrives asynchronously, so this polls for up to about one second (50 rounds of
        // 20 ms) before checking that exactly one came in.
        for (int i = 0; i < 50 && screen.fileInfos.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, screen.fileInfos.size());
        assertEquals("/sdcard/DCIM/game.mp4", screen.fileInfos.get(0).uri.getPath());

        Screen next = start();
        // The latest dialog is still the first one, so the second start showed no consent dialog
        // and did not count a new grant.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, next.granted);
        assertFalse(next.isFinishing());
    }

    @Test
    public void decliningTheConsentClosesTheScreen() {
        Screen screen = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
        assertEquals(0, screen.granted);
        assertFalse(CtaPermission.isGranted(screen));
    }

    @Test
    public void pendingFrameRateIsAppliedOnceTheWindowIsAttached() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).create();
        // After create alone there is no controller yet; it only exists once start, resume and
        // visible have attached the window.
        assertNull(controller.get().frameRateController);
        controller.get().pendingFrameRate = 30;
        Screen screen = controller.start().resume().visible().get();

        assertNotNull(screen.frameRateController);
        Display.Mode mode = screen.getWindowManager().getDefaultDisplay().getMode();
        assertEquals(mode.getModeId(), screen.getWindow().getAttributes().preferredDisplayModeId);

        // Without a pending rate the controller is still made, but no display mode is chosen, so
        // the preferred id stays 0.
        Screen unset = Robolectric.buildActivity(Screen.class).setup().get();
        assertNotNull(unset.frameRateController);
        assertEquals(0, unset.getWindow().getAttributes().preferredDisplayModeId);
    }
}
