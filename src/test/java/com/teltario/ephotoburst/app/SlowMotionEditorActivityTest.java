/*
 * Robolectric tests of SlowMotionEditorActivity on a 1 s, 120 fps clip copied into the camera
 * folder before each test. The editor keeps the chosen slow range as JSON in an XML box at the end
 * of the video file. start opens the editor and accepts the consent dialog when needed, leave
 * moves the range bar and backs out so the range is written, and storedRange reads the box back
 * with an ISO file parser. The tests cover reopening with the stored range, the export service
 * intent and its result, read-only trashed videos, repeated rewrites, all-files access and
 * frame-rate rounding.
 */
package com.teltario.ephotoburst.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.XmlBox;
import com.teltario.ephotoburst.R;
import com.teltario.ephotoburst.data.ExportResultReceiver;
import com.teltario.ephotoburst.data.ExportSMVService;
import com.teltario.ephotoburst.host.Device;
import com.teltario.ephotoburst.ui.RangeSeekMediaController;

import net.mivivex.androidtranscoder.data.SlowInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SlowMotionEditorActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private File mFile;

    @Before
    public void setUp() throws Exception {
        Device.installMediaStore();
        Device.grantStorage(mApp);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        // 1 s, 120 frames at 120 fps
        mFile = new File(dir, "slow.mp4");
        try (InputStream in = getClass().getResourceAsStream("/smv120.mp4")) {
            Files.copy(in, mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void editsTheStoredRangeAndExportsItSlowedDown() throws Exception {
        // The last argument is false here and true in the trashed-video test.
        Uri uri = Device.addVideo(mApp, mFile, false);
        // Range values are thousandths of the duration: on this 1 s clip, 200 and 700 mean 200 ms
        // and 700 ms.
        leave(start(uri), 200, 700);
        assertArrayEquals(new int[]{200, 700}, storedRange());

        ActivityController<SlowMotionEditorActivity> second = start(uri);
        SlowMotionEditorActivity editor = second.get();
        assertEquals("slow.mp4", editor.getActionBar().getTitle().toString());
        assertArrayEquals(new int[]{200, 700}, controller(editor).getRange());
        assertTrue(controller(editor).getRangeSeekBar().isEnabled());
        assertTrue(shadowOf(editor).getOptionsMenu().findItem(R.id.menu_slowmotion_editor_export).isVisible());

        // Export starts ExportSMVService and shows a progress dialog; the service is not run here,
        // and its result receiver is called directly below.
        assertTrue(editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_slowmotion_editor_export)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent export = shadowOf(mApp).getNextStartedService();
        assertEquals(ExportSMVService.class.getName(), export.getComponent().getClassName());
        assertEquals(uri, export.getParcelableExtra("KEY_INPUT_URI"));
        assertEquals(mFile.getPath(), export.getStringExtra("KEY_INPUT_PATH"));
        // 120 fps: every 4th frame outside the range, all of them inside, 4 times as long
        assertEquals(4, export.getIntExtra("KEY_SAMPLES_PER_FRAME", 0));
        // The range reaches the service in microseconds: 200 thousandths of 1 s is 200000 µs and
        // 700 is 700000, both ends included, so 199999 and 700001 lie outside.
        List<?> slow = (ArrayList<?>) export.getSerializableExtra("KEY_SLOWINFO_LIST");
        SlowInfo info = (SlowInfo) slow.get(0);
        assertEquals(4, info.getSlowCoefficient());
        assertEquals(Arrays.asList(false, true, true, false), Arrays.asList(info.isInSlowRange(199_999),
                info.isInSlowRange(200_000), info.isInSlowRange(700_000), info.isInSlowRange(700_001)));

        // Result code 1 with a URI string counts as success: the dialog closes and the editor
        // finishes with RESULT_OK and that URI as its data.
        Bundle done = new Bundle();
        done.putString("KEY_RESULT_MESSAGE", "content://media/external_primary/video/media/77");
        ((ExportResultReceiver) export.getParcelableExtra("KEY_RECEIVER")).deliver(1, done);
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(Uri.parse("content://media/external_primary/video/media/77"),
                shadowOf(editor).getResultIntent().getData());
    }

    @Test
    public void aTrashedVideoOpensReadOnlyAndKeepsItsFile() throws Exception {
        byte[] before = Files.readAllBytes(mFile.toPath());
        ActivityController<SlowMotionEditorActivity> trashed = start(Device.addVideo(mApp, mFile, true));
        SlowMotionEditorActivity editor = trashed.get();
        // A trashed video opens with the range bar disabled and export hidden.
        assertFalse(controller(editor).getRangeSeekBar().isEnabled());
        assertFalse(shadowOf(editor).getOptionsMenu().findItem(R.id.menu_slowmotion_editor_export).isVisible());
        leave(trashed, 100, 900);
        // Leaving with a new range must not touch the file: its bytes have to be unchanged.
        assertArrayEquals(before, Files.readAllBytes(mFile.toPath()));
    }

    @Test
    public void rewritingTheRangeReplacesTheLastBoxOnly() throws Exception {
        // Three saves in a row must leave only the last range, and the file may be longer than the
        // original by the size of one box only, so each save replaces the earlier box instead of
        // adding another.
        long length = mFile.length();
        Uri uri = Device.addVideo(mApp, mFile, false);
        leave(start(uri), 5, 1000);
        leave(start(uri), 250, 500);
        leave(start(uri), 10, 20);
        assertArrayEquals(new int[]{10, 20}, storedRange());
        try (IsoFile iso = new IsoFile(mFile.getPath())) {
            List<Box> boxes = iso.getBoxes();
            assertEquals(length + boxes.get(boxes.size() - 1).getSize(), mFile.length());
            // the movie before it is whole
            assertEquals(120, iso.getMovieBox().getBoxes(com.coremedia.iso.boxes.TrackBox.class).get(0)
                    .getSampleTableBox().getSampleSizeBox().getSampleCount());
        }
    }

    @Test
    public void withAllFilesAccessTheStoredRangeIsReadByPathAndAnUneditedVideoIsLeftAlone() throws Exception {
        // Gives the app all-files access through app ops, the case in which the editor reads the
        // stored range by file path.
        shadowOf(mApp.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), mApp.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Uri uri = Device.addVideo(mApp, mFile, false);
        leave(start(uri), 200, 700);
        // The modified time is set to a known value, so a second save can be detected: leaving
        // with the same range must keep it at 1000, meaning an unchanged range is not written
        // again.
        assertTrue(mFile.setLastModified(1000));

        ActivityController<SlowMotionEditorActivity> again = start(uri);
        assertArrayEquals(new int[]{200, 700}, controller(again.get()).getRange());
        leave(again, 200, 700);
        assertEquals(1000, mFile.lastModified());
        assertArrayEquals(new int[]{200, 700}, storedRange());
    }

    @Test
    public void captureRatesRoundToWholeMultiplesOfThirty() throws Exception {
        // roundFrameRate is private, so it is called through reflection on an editor that was
        // never started.
        Method round = SlowMotionEditorActivity.class.getDeclaredMethod("roundFrameRate", float.class);
        round.setAccessible(true);
        SlowMotionEditorActivity editor = new SlowMotionEditorActivity();
        float[] rates = {0f, 24f, 29.97f, 30f, 45f, 49f, 50f, 59.94f, 119.88f, 120f, 125f, 240f};
        // Rates below 30 become 30, and 29.97, 59.94 and 119.88 land on the nearest multiple of
        // 30; 45, 49 and 125 stay as they are, while 50 becomes 60.
        int[] rounded = {30, 30, 30, 30, 45, 49, 60, 60, 120, 120, 125, 240};
        for (int i = 0; i < rates.length; i++) {
            assertEquals("rate " + rates[i], rounded[i], (int) round.invoke(editor, rates[i]));
        }
    }

    /** Starts the editor and agrees to the consent dialog, as the user would. */
    private ActivityController<SlowMotionEditorActivity> start(Uri uri) {
        ActivityController<SlowMotionEditorActivity> controller = Robolectric.buildActivity(
                SlowMotionEditorActivity.class, new Intent(mApp, SlowMotionEditorActivity.class).setData(uri)).setup();
        // The grant is remembered, so only the first start in a test shows the consent dialog.
        if (!CtaPermission.isGranted(mApp)) {
            AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(mApp.getString(R.string.cta_title), shadowOf(consent).getTitle().toString());
            consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Runs what setup and the consent click posted to the main thread before the caller looks
        // at the editor.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Moves the range bar's handles to min and max (in thousandths), goes back and closes. */
    private void leave(ActivityController<SlowMotionEditorActivity> editor, int min, int max) throws Exception {
        // The JSON has the same shape the file stores: an array holding one object with min and
        // max.
        controller(editor.get()).setRange(new JSONArray("[{\"KEY_JSON_RANGE_MIN\":" + min
                + ",\"KEY_JSON_RANGE_MAX\":" + max + "}]"));
        // Going back is what writes the range, and the editor must be finishing afterwards.
        editor.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.get().isFinishing());
        // Ends the lifecycle, so each editor is torn down before the next start in the same test.
        editor.pause().stop().destroy();
    }

    /** The range in the file's last box, which must be the XML box. */
    private int[] storedRange() throws Exception {
        try (IsoFile iso = new IsoFile(mFile.getPath())) {
            List<Box> boxes = iso.getBoxes();
            // The XML box holds the JSON array as text, and only its first object is read.
            JSONObject range = new JSONArray(((XmlBox) boxes.get(boxes.size() - 1)).getXml()).getJSONObject(0);
            return new int[]{range.getInt("KEY_JSON_RANGE_MIN"), range.getInt("KEY_JSON_RANGE_MAX")};
        }
    }

    private static RangeSeekMediaController controller(Activity editor) {
        return editor.findViewById(R.id.activity_slowmotion_editor_controller);
    }
}
