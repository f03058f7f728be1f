/*
 * Robolectric tests of TrimEditorActivity on a 4 s sample clip copied to external storage, with
 * result receivers shadowed to act as they do on a device. Helpers register the clip, start the
 * editor past its consent dialog, prepare a real MediaPlayer in the video view's place, run
 * TrimService and poll the main looper until a condition holds. The tests cover a trim that
 * returns the new file after a media scan, an export title that returns only the range, game-event
 * markers read from an appended box, the video error dialog, a failed trim, a missing duration,
 * the storage permission redirect and the toolbar overlay.
 */
package com.teltario.ephotoburst.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.VideoView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.teltario.ephotoburst.R;
import com.teltario.ephotoburst.game.GameEventTimelineView;
import com.teltario.ephotoburst.host.Device;
import com.teltario.ephotoburst.ui.RangeSeekMediaController;
import com.teltario.ephotoburst.ui.ToolbarOverlay;
import com.teltario.ephotoburst.util.EPhotoUtils;
import com.teltario.ephotoburst.host.ShadowDeviceResultReceiver;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceResultReceiver.class)
public class TrimEditorActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private File mFile;
    private Uri mUri;

    @Before
    public void setUp() throws Exception {
        Device.installMediaStore();
        Device.grantStorage(mApp);
        // the primary volume, which Environment.isExternalStorageManager() looks at
        ShadowEnvironment.addExternalDir("emulated/0");
        mFile = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        try (InputStream in = getClass().getResourceAsStream("/sample.mp4")) {
            Files.copy(in, mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void exportTrimsTheRangeAndReturnsTheNewFile() throws Exception {
        TrimEditorActivity editor = start(editIntent(1000, 3000));
        MediaPlayer player = prepare(editor);
        // 4000 ms video: the bar works in thousandths, and playback starts at the range start
        assertArrayEquals(new int[]{250, 750}, controller(editor).getRange());
        assertEquals(1000, player.getCurrentPosition());

        export(editor);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent trim = shadowOf(mApp).getNextStartedService();
        // The service gets the range in milliseconds again: 250 and 750 thousandths of 4000 ms are
        // 1000 and 3000.
        assertEquals(1000, trim.getLongExtra("KEY_START_MS", -1));
        assertEquals(3000, trim.getLongExtra("KEY_END_MS", -1));
        runTrim(trim);
        // The toast comes from the receiver's answer on the main thread, so the test polls, idling
        // the looper, instead of checking once.
        await(() -> ShadowToast.shownToastCount() > 0);

        assertEquals(mApp.getString(R.string.export_done_message), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The trimmed file is found through the path given to the media scanner.
        String path = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        try (IsoFile iso = new IsoFile(path)) {
            MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
            // duration × 1000 / timescale turns the header's duration into ms; for example 1200
            // units at timescale 600 give 2000, and the check allows 50 ms either way.
            assertEquals(2000, mvhd.getDuration() * 1000 / mvhd.getTimescale(), 50);
        }
        // Robolectric's scanner records the scan without answering: answer as the device's would
        Uri outUri = Device.addVideo(mApp, new File(path), false);
        // Answering the scan directly finishes the editor with the scanned URI as its result.
        editor.onScanCompleted(path, outUri);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(outUri, shadowOf(editor).getResultIntent().getData());
    }

    @Test
    public void anExportTitleReturnsTheRangeInMs() throws Exception {
        TrimEditorActivity editor = start(editIntent(1003, 2999).putExtra("KEY_EXPORT_TITLE", "Use"));
        prepare(editor);
        assertEquals("Use", shadowOf(editor).getOptionsMenu()
                .findItem(R.id.menu_slowmotion_editor_export).getTitle().toString());
        // ms to thousandths truncates, and back again it lands a few ms early
        assertArrayEquals(new int[]{250, 749}, controller(editor).getRange());

        export(editor);
        // With an export title, export finishes with the range and starts no trim service.
        assertTrue(editor.isFinishing());
        assertNull(shadowOf(mApp).getNextStartedService());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Back in ms: 250 × 4000 / 1000 = 1000 exactly, but 749 gives 2996, 3 ms before the 2999
        // passed in.
        assertEquals(1000, result.getLongExtra("KEY_START_MS", -1));
        assertEquals(2996, result.getLongExtra("KEY_END_MS", -1));
    }

    @Test
    public void gameEventsShowAsMarkers() throws Exception {
        byte[] json = "[{\"time\":500,\"kind\":\"KILL\"},{\"time\":3000,\"kind\":\"VICTORY\"}]"
                .getBytes(StandardCharsets.UTF_8);
        // Builds a top-level box of type game: a 4-byte big-endian size that counts the 8-byte
        // header plus the JSON, then the type, then the JSON list of events with time and kind.
        ByteBuffer box = ByteBuffer.allocate(8 + json.length).putInt(8 + json.length)
                .put("game".getBytes(StandardCharsets.US_ASCII)).put(json);
        Files.write(mFile.toPath(), box.array(), StandardOpenOption.APPEND);
        TrimEditorActivity editor = start(editIntent(-1, -1));
        GameEventTimelineView timeline = controller(editor).getGameEventTimelineView();
        // The markers are added asynchronously; the test waits until there is one child for each
        // of the two events.
        await(() -> timeline.getChildCount() == 2);

        ImageView kill = (ImageView) timeline.getChildAt(0), victory = (ImageView) timeline.getChildAt(1);
        assertEquals(R.drawable.game_marker_kill, shadowOf(kill.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.game_marker_victory, shadowOf(victory.getDrawable()).getCreatedFromResId());
        // The event at 500 ms must sit left of the one at 3000 ms.
        assertTrue(kill.getLeft() < victory.getLeft());
    }

    @Test
    public void aUriWithoutAFileShowsTheVideoError() throws Exception {
        // No media-store row backs this id, so the editor finds no file for it.
        mUri = Uri.parse("content://media/external_primary/video/media/999");
        TrimEditorActivity editor = start(new Intent(mApp, TrimEditorActivity.class).setData(mUri));
        AlertDialog error = videoError();
        // Confirming the error dialog closes the editor.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aPlayerErrorShowsTheVideoError() throws Exception {
        TrimEditorActivity editor = start(editIntent(1000, 3000));
        MediaPlayer player = prepare(editor);
        // onError returns true, showing the error was handled; it shows the same dialog and drops
        // the controller's player.
        assertTrue(editor.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        videoError();
        assertTrue(controller(editor).hasNoMediaPlayer());
    }

    @Test
    public void aFailedTrimToastsAndStaysOpen() throws Exception {
        TrimEditorActivity editor = start(editIntent(1000, 3000));
        prepare(editor);
        export(editor);
        // Deleting the source after the export intent was built makes the trim fail when it runs.
        assertTrue(mFile.delete());
        runTrim(shadowOf(mApp).getNextStartedService());
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(mApp.getString(R.string.export_fail_message), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failure hides the progress dialog, shows the failure toast and leaves the editor open.
        assertFalse(editor.isFinishing());
    }

    @Test
    public void noDurationNoExport() throws Exception {
        // a row whose file the retriever was not told about
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, mFile.getPath());
        mUri = mApp.getContentResolver().insert(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), row);
        // With no duration known, export starts no service and shows the failure toast.
        TrimEditorActivity editor = start(new Intent(mApp, TrimEditorActivity.class).setData(mUri));
        export(editor);
        assertNull(shadowOf(mApp).getNextStartedService());
        assertEquals(mApp.getString(R.string.export_fail_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noStoragePermissionGoesToItsScreen() throws Exception {
        mUri = Device.addVideo(mApp, mFile, false);
        // Storage is denied after the video is registered, so the editor has to redirect during
        // create.
        shadowOf(mApp).denyPermissions(EPhotoUtils.getStoragePermissions());
        TrimEditorActivity editor = Robolectric.buildActivity(TrimEditorActivity.class,
                new Intent(mApp, TrimEditorActivity.class).setData(mUri)).setup().get();
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PermissionSettingActivity.class.getName(), next.getComponent().getClassName());
        // The redirect carries the editor's class name and the data URI, which the permission
        // screen uses to start it again.
        assertEquals(TrimEditorActivity.class.getName(), next.getStringExtra("KEY_BACK_TO_SPECIFIC_ACTIVITY"));
        assertEquals(mUri, next.getData());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void searchModeDuringAHideSlideLeavesTheBarShown() throws Exception {
        TrimEditorActivity editor = start(editIntent(-1, -1));
        ToolbarOverlay overlay = editor.findViewById(R.id.toolbar_overlay_layout_root);
        // Switching to search mode straight after hideToolbar, while the hide slide is still
        // running, must leave the overlay and action bar shown and the toolbar at y 0.
        overlay.hideToolbar();
        overlay.setMode(ToolbarOverlay.ToolbarMode.SEARCH_MODE);
        ShadowLooper.idleMainLooper();
        assertTrue(overlay.isVisible());
        assertTrue(editor.getActionBar().isShowing());
        assertEquals(0, editor.findViewById(R.id.toolbar).getY(), 0);
    }

    private Intent editIntent(long startMs, long endMs) throws Exception {
        mUri = Device.addVideo(mApp, mFile, false);
        Intent intent = new Intent(mApp, TrimEditorActivity.class).setData(mUri);
        // A negative start means no range extras at all, so the editor gets only the URI.
        return startMs < 0 ? intent : intent.putExtra("KEY_START_MS", startMs).putExtra("KEY_END_MS", endMs);
    }

    /** Starts the editor and agrees to the consent dialog, as the user would. */
    private TrimEditorActivity start(Intent intent) {
        TrimEditorActivity editor = Robolectric.buildActivity(TrimEditorActivity.class, intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    /** Plays the video view's part: prepares a player on the file it was given. */
    private MediaPlayer prepare(TrimEditorActivity editor) throws Exception {
        VideoView view = editor.findViewById(R.id.activity_slowmotion_editor_videoview);
        // The view must have been given the clip's file path, not the content URI.
        assertEquals(mFile.getPath(), shadowOf(view).getVideoPath());
        // the shadow player has no playback params; a device player has them
        MediaPlayer player = new MediaPlayer() {
            @Override
            public PlaybackParams getPlaybackParams() {
                return new PlaybackParams().setSpeed(1f);
            }
        };
        player.setDataSource(mFile.getPath());
        player.prepare();
        // Passing the prepared player to the view's listener does what a device would do on
        // preparation, which includes seeking to the range start checked in the first test.
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        ShadowLooper.idleMainLooper();
        return player;
    }

    private AlertDialog videoError() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.video_err), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** Runs the trim; the device's ResultReceiver posts its answer to the main thread. */
    private static void runTrim(Intent trim) {
        // startCommand with flags 0 and start id 1 hands the trim intent to the service's
        // onStartCommand.
        Robolectric.buildService(TrimService.class, trim).create().startCommand(0, 1);
    }

    private static void export(Activity editor) {
        assertTrue(editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_slowmotion_editor_export)));
    }

    private static RangeSeekMediaController controller(Activity editor) {
        return editor.findViewById(R.id.activity_slowmotion_editor_controller);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checks the condition every 20 ms for up to 30 s, idling the main looper each round so
        // posted answers run, and fails with "timed out" after the deadline.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }
}
