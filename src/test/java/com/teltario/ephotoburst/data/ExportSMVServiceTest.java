/*
 * Robolectric tests that drive ExportSMVService with intents parcelled the way another process
 * would send them. An ExportResultReceiver listener posts to the main looper and appends each
 * result as a text line to the shared reports list. waitFor pumps that looper and polls the list,
 * so every check on the service runs only after a matching report has arrived. The success test
 * checks the output file's timestamped name, its MediaStore insert and the progress notification,
 * then cancels the export by local broadcast. The failure test starts the service three times in a
 * row, so its counts of deleted URIs and of folder entries add up from one start to the next.
 */
package com.teltario.ephotoburst.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltario.ephotoburst.R;
import com.teltario.ephotoburst.host.ShadowDeviceResultReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.mivivex.androidtranscoder.data.SlowInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceResultReceiver.class)
public class ExportSMVServiceTest {

    /**
     * Filled on the main looper by the listener built in exportIntent, and read by waitFor on the
     * test thread after each idle of that looper.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> reports = new ArrayList<>();
    private File input;

    @Before
    public void copySample() throws Exception {
        // Each test starts with only clip.mp4 in the camera folder; mkdirs must create the folder,
        // so the assertion requires that it not exist yet, and Files.copy fails if the target is
        // already there.
        input = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4");
        assertTrue(input.getParentFile().mkdirs());
        Files.copy(new File("src/test/resources/sample.mp4").toPath(), input.toPath());
    }

    @Test
    public void exportNamesAndRegistersItsOutputReportsProgressAndStopsOnCancel() throws Exception {
        // Robolectric's extractor reads no file and selects one track: it gets the sample's video
        // (no audio); its codecs give the encoder's input surface no frames, so it runs until cancelled
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 160, 120);
        // 4_000_000 µs gives the stub track a 4 s length, so progress can be reported as a share
        // of it.
        video.setLong(MediaFormat.KEY_DURATION, 4_000_000);
        // The track is registered under the input path's data source, so an extractor opened on
        // that same path finds it; the failure test registers none.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input.getPath()), video, new byte[8192]);
        // Taken before the start, so it is the lower bound for the seconds value in the output
        // name.
        long startSeconds = System.currentTimeMillis() / 1000;

        startService(exportIntent(input.getPath()));
        // A progress report means the export is running, so the output file and its MediaStore row
        // already exist.
        waitFor("progress");

        // Only names of the form clip_<digits>.mp4 match, so the input clip.mp4 itself is not
        // counted.
        File[] outputs = input.getParentFile().listFiles((dir, name) -> name.matches("clip_\\d+\\.mp4"));
        assertEquals(1, outputs.length);
        // The digits are epoch seconds, for example clip_1700000000.mp4 gives 1700000000, and they
        // must fall between the start and the present moment.
        long seconds = Long.parseLong(outputs[0].getName().replaceAll("clip_(\\d+)\\.mp4", "$1"));
        assertTrue(seconds >= startSeconds && seconds <= System.currentTimeMillis() / 1000);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        // The output is inserted into the video collection of the primary external volume.
        assertEquals(MediaStore.Video.Media.getContentUri("external_primary"), insert.getUri());
        assertEquals(outputs[0].getName(), insert.getContentValues().getAsString("_display_name"));
        // Notification id 1 carries the progress text, which ends in a percent sign.
        Notification progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertTrue(progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("%"));

        // Sent through LocalBroadcastManager, so only receivers registered within this app see the
        // cancel action.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_EXPORT_CANCEL"));
        waitFor("cancelled");

        // Cancelling removes the output file as well as its row: the deleted URI is an item under
        // the collection URI that the insert used.
        assertFalse(outputs[0].exists());
        assertTrue(resolver.getDeletedUris().get(0).toString().startsWith(insert.getUri() + "/"));
        assertEquals(app.getString(R.string.export_cancel_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedExportReportsItAndLeavesNoOutput() throws Exception {
        // no input path: fails before making an output
        startService(exportIntent(null));
        // With a null input path, the service reports an IllegalArgumentException before any
        // MediaStore insert happens.
        waitFor("failed java.lang.IllegalArgumentException: input parameter null");
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());

        // no track the extractor can read: fails after making the output
        startService(exportIntent(input.getPath()));
        // No track is registered for this start, so the extractor finds no video after the output
        // was made; the folder is back to just the input, and its row is the first deletion.
        waitFor("failed java.io.IOException: no video track");
        assertEquals(1, input.getParentFile().list().length);
        assertEquals(1, shadowOf(app.getContentResolver()).getDeletedUris().size());
        assertEquals(app.getString(R.string.export_fail_message), ShadowToast.getTextOfLatestToast());

        // an output name taken by a folder: the output can't be opened for writing
        long now = System.currentTimeMillis() / 1000;
        // Thirty folders cover every second from now to now plus 29, so any name the service picks
        // within that window is already taken by a directory.
        for (long s = now; s < now + 30; s++) {
            assertTrue(new File(input.getParentFile(), "clip_" + s + ".mp4").mkdir());
        }
        startService(exportIntent(input.getPath()));
        waitFor("failed java.io.FileNotFoundException");
        // The output row made for this third start is deleted too, which brings the total to two.
        assertEquals(2, shadowOf(app.getContentResolver()).getDeletedUris().size());
        assertEquals(30, input.getParentFile().list().length);
    }

    private Intent exportIntent(String inputPath) {
        ArrayList<SlowInfo> slowInfoList = new ArrayList<>();
        // One SlowInfo, with the values 1_000_000, 2_000_000, 4 and true, is enough for the
        // service to build its export.
        slowInfoList.add(new SlowInfo(1_000_000, 2_000_000, 4, true));
        // The output path is the same as the input path, and the null case passes null for both.
        return new Intent(app, ExportSMVService.class)
                .putExtra("KEY_INPUT_URI", Uri.parse("content://media/external/video/media/7"))
                .putExtra("KEY_INPUT_PATH", inputPath)
                .putExtra("KEY_OUTPUT_PATH", inputPath)
                .putExtra("KEY_SLOWINFO_LIST", slowInfoList)
                .putExtra("KEY_SAMPLES_PER_FRAME", 4)
                .putExtra("KEY_RECEIVER", new ExportResultReceiver(new Handler(Looper.getMainLooper()),
                        new ExportResultReceiver.Listener() {
                            // Each callback records a fixed prefix followed by its value, so
                            // waitFor can match on the prefix alone, for example "failed
                            // java.io.FileNotFoundException".
                            public void onExportProgress(int progress) { reports.add("progress " + progress); }
                            public void onExportSucceeded(String result) { reports.add("succeeded " + result); }
                            public void onExportFailed(String result) { reports.add("failed " + result); }
                            public void onExportCancelled() { reports.add("cancelled"); }
                        }));
    }

    /** Starts the service with the intent parcelled, as another process gets it. */
    private void startService(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 after writing; otherwise createFromParcel would
        // read from its end.
        parcel.setDataPosition(0);
        // startCommand(0, 1) passes no flags and start id 1, which runs onStartCommand once on the
        // unparcelled copy.
        Robolectric.buildService(ExportSMVService.class, Intent.CREATOR.createFromParcel(parcel)).create().startCommand(0, 1);
        parcel.recycle();
    }

    private void waitFor(String report) throws InterruptedException {
        // At most 1000 rounds of 10 ms each, about 10 s, before the test fails.
        for (int i = 0; i < 1000; i++) {
            // Results are posted to the main looper's handler, so they reach reports only when
            // that looper is idled here.
            ShadowLooper.idleMainLooper();
            // Prefix matching lets a failure report that carries a longer exception message still
            // count.
            if (reports.stream().anyMatch(r -> r.startsWith(report))) {
                return;
            }
            Thread.sleep(10);
        }
        // The failure message lists every report received so far, which shows what arrived in
        // place of the expected one.
        fail("no report " + report + " in " + reports);
    }
}
