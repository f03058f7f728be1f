/*
 * Starts TrimService under Robolectric with an intent that carries an input path, a start and end
 * in milliseconds and, optionally, a ResultReceiver. Each test then checks the answer code and
 * message, the MP4 written (tracks, durations, sample bytes, chunk table), its MediaStore insert
 * and media scan, or the broadcasts the service sends. setUp copies the bundled sample clip into
 * DCIM/Camera with legacy external storage turned on. run() blocks on a latch that the receiver
 * counts down, so a test goes on only after the service has answered. The cancel test has no
 * receiver and polls the recorded broadcasts instead.
 */
package com.teltario.ephotoburst.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.provider.MediaStore;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.LongStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class TrimServiceTest {
    /**
     * Prefix of the broadcast actions; the cancel test appends "cancel" to send one and
     * "cancelled", "error" or "completed" to count the replies.
     */
    private static final String ACTION = "com.teltario.ephotoburst.app.trim.";
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * run() replaces this latch before each start, and onReceiveResult counts it down once, on
     * whatever thread calls send.
     */
    private CountDownLatch mAnswered;
    /**
     * -1 means no answer yet; aMissingInputAnswers1 resets it between its two runs so the second
     * check can't pass on the first answer.
     */
    private int mCode = -1;
    private Bundle mData;
    private File mDir;
    private File mInput;

    @Before
    public void setUp() throws Exception {
        // legacy storage: the trim goes beside the input, as the trim editor's files are
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        mDir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // assertTrue fails if the directory is already there, so each test needs storage without
        // it.
        assertTrue(mDir.mkdirs());
        mInput = new File(mDir, "clip.mp4");
        try (InputStream in = getClass().getResourceAsStream("/sample.mp4")) {
            Files.copy(in, mInput.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void trimsTheRangeIntoName1BesideTheInputAndRegistersIt() throws Exception {
        // Asks for 1500 to 3200 ms, a 1.7 s range, with a receiver attached.
        run(trimIntent(mInput.getPath(), 1500, 3200, true));

        // Code 0 is success, and RESULT_MESSAGE then carries the output path.
        assertEquals(0, mCode);
        // With no clip_1.mp4 present, the first free name is the input's base name plus "_1".
        File out = new File(mDir, "clip_1.mp4");
        assertEquals(out.getPath(), mData.getString("RESULT_MESSAGE"));
        // the start goes back to the key frame at 1 s, no re-encoding: 2.2 s of the 1.7 s asked
        Movie movie = MovieCreator.build(out.getPath());
        assertEquals(2, movie.getTracks().size());
        for (Track track : movie.getTracks()) {
            double seconds = (double) track.getDuration() / track.getTrackMetaData().getTimescale();
            // Each track must last at least the 1.7 s asked (less 0.03 s of slack) and at most 2.7
            // s, leaving room for the start to move back to a key frame.
            assertTrue(track.getHandler() + " " + seconds, seconds >= 1.7 - 0.03 && seconds <= 2.7);
            if ("vide".equals(track.getHandler())) {
                // Start 1.5 s snaps back to the key frame at 1.0 s and the end stays at 3.2 s: 3.2
                // - 1.0 = 2.2 s.
                assertEquals(2.2, seconds, 0.001);
                // MP4 sync sample numbers count from 1, so the first sample of the cut is a key
                // frame.
                assertEquals(1, track.getSyncSamples()[0]);
                // 2.2 s at 30 frames a second gives 66 samples.
                assertEquals(66, track.getSamples().size());
                assertEquals("avc1", track.getSampleDescriptionBox().getSampleEntry().getType());
            } else {
                assertEquals("mp4a", track.getSampleDescriptionBox().getSampleEntry().getType());
            }
        }
        // the samples are the source's, byte for byte (frame 30 is the key frame at 1 s)
        Track source = videoTrack(MovieCreator.build(mInput.getPath()));
        // Sample index 30 counts from 0, so it is the frame at 1.0 s; its bytes must equal the
        // cut's first sample.
        assertEquals(source.getSamples().get(30).asByteBuffer(),
                videoTrack(movie).getSamples().get(0).asByteBuffer());

        // The shadow resolver records inserts in order; the first one is the trim's registration.
        ShadowContentResolver.InsertStatement insert = shadowOf(mApp.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), insert.getUri());
        assertEquals("clip_1.mp4", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // Besides the insert, the output path must also have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.getPath()));
    }

    @Test
    public void picksTheFirstFreeName() throws Exception {
        // Takes clip_1.mp4 so the service must move on to clip_2.mp4.
        assertTrue(new File(mDir, "clip_1.mp4").createNewFile());
        run(trimIntent(mInput.getPath(), 0, 1000, true));
        assertEquals(0, mCode);
        assertEquals(new File(mDir, "clip_2.mp4").getPath(), mData.getString("RESULT_MESSAGE"));
        // a cut of one second with one key frame: its 30 frames all sit in chunks, so a player finds them
        try (IsoFile iso = new IsoFile(new File(mDir, "clip_2.mp4").getPath())) {
            TrackBox video = iso.getMovieBox().getBoxes(TrackBox.class).stream()
                    .filter(t -> "vide".equals(t.getMediaBox().getHandlerBox().getHandlerType())).findFirst().get();
            SampleTableBox table = video.getSampleTableBox();
            // blowup turns the sample-to-chunk runs into one sample count per chunk offset; their
            // sum equals the sample count only if every sample sits in some chunk.
            long[] perChunk = table.getSampleToChunkBox().blowup(table.getChunkOffsetBox().getChunkOffsets().length);
            // One second at 30 frames a second: 30 samples.
            assertEquals(30, table.getSampleSizeBox().getSampleCount());
            assertEquals(30, LongStream.of(perChunk).sum());
            assertEquals(1.0, (double) video.getMediaBox().getMediaHeaderBox().getDuration()
                    / video.getMediaBox().getMediaHeaderBox().getTimescale(), 0.001);
        }
    }

    @Test
    public void scopedStorageTrimsIntoTheTrimFolder() throws Exception {
        // Overrides setUp's legacy flag; mDir is still created but must not receive the output.
        ShadowEnvironment.setIsExternalStorageLegacy(false);
        run(trimIntent(mInput.getPath(), 0, 1000, true));
        assertEquals(0, mCode);
        File out = new File(mData.getString("RESULT_MESSAGE"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), out.getParentFile());
        // The name is "VID_", eight digits, an underscore, six digits and ".mp4".
        assertTrue(out.getName(), out.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertTrue(out.length() > 0);
    }

    @Test
    public void aMissingInputAnswers1() throws Exception {
        // A null path and, below, a path to a deleted file must both answer code 1.
        run(trimIntent(null, 0, 1000, true));
        assertEquals(1, mCode);

        mCode = -1;
        assertTrue(mInput.delete());
        run(trimIntent(mInput.getPath(), 0, 1000, true));
        assertEquals(1, mCode);
    }

    @Test
    public void aStartPastTheEndAnswers1AndLeavesNoFile() throws Exception {
        // Starts at 4.5 s, past the sample's end; the directory must still hold only the input.
        run(trimIntent(mInput.getPath(), 4500, 5000, true));
        assertEquals(1, mCode);
        assertEquals(Arrays.asList("clip.mp4"), Arrays.asList(mDir.list()));
    }

    @Test
    public void theCancelBroadcastStopsTheTrim() throws Exception {
        // A hundred copies make the trim long enough for a cancel to land while it runs.
        longInput(100);
        ServiceController<TrimService> service = Robolectric.buildService(TrimService.class,
                trimIntent(mInput.getPath(), 0, 600_000, false)).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 60_000;
        // Sends the cancel repeatedly rather than once, so the test doesn't hang on exactly when
        // the service starts listening; idleMainLooper delivers the queued broadcasts and the
        // sleep lets the trim go on.
        while (sent(ACTION + "cancelled") == 0 && sent(ACTION + "error") == 0
                && System.currentTimeMillis() < deadline) {
            mApp.sendBroadcast(new Intent(ACTION + "cancel"));
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // Exactly one "cancelled", no "error" or "completed", and no output file left behind.
        assertEquals(1, sent(ACTION + "cancelled"));
        assertEquals(0, sent(ACTION + "error") + sent(ACTION + "completed"));
        assertFalse(new File(mDir, "clip_1.mp4").exists());
        service.destroy();
    }

    private Intent trimIntent(String path, long startMs, long endMs, boolean answer) {
        Intent intent = new Intent(mApp, TrimService.class)
                .putExtra("KEY_INPUT_PATH", path)
                .putExtra("KEY_START_MS", startMs)
                .putExtra("KEY_END_MS", endMs);
        if (answer) {
            // A ResultReceiver built with a null handler runs onReceiveResult on the thread that
            // calls send, which is why the latch hands the result to the test thread.
            intent.putExtra("KEY_RECEIVER", new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    mCode = resultCode;
                    mData = resultData;
                    mAnswered.countDown();
                }
            });
        }
        return intent;
    }

    private void run(Intent intent) throws Exception {
        mAnswered = new CountDownLatch(1);
        Robolectric.buildService(TrimService.class, intent).create().startCommand(0, 1);
        // Fails the test if no answer comes within 30 seconds.
        assertTrue(mAnswered.await(30, TimeUnit.SECONDS));
    }

    private long sent(String action) {
        // Counts every intent with this action that the shadow application recorded as broadcast.
        return shadowOf(mApp).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    private static Track videoTrack(Movie movie) {
        // Picks the first track whose handler is "vide"; get() throws if there is none.
        return movie.getTracks().stream().filter(t -> "vide".equals(t.getHandler())).findFirst().get();
    }

    /** Makes the input the sample played the given number of times, so the trim runs long enough to cancel. */
    private void longInput(int times) throws Exception {
        Movie sample = MovieCreator.build(mInput.getPath());
        Movie movie = new Movie();
        // Each track is appended to itself the given number of times, keeping audio and video the
        // same length.
        for (Track track : sample.getTracks()) {
            Track[] copies = new Track[times];
            Arrays.fill(copies, track);
            movie.addTrack(new AppendTrack(copies));
        }
        // The sample's tracks still read from the input while the builder writes, so the result
        // goes to a separate file in the parent folder and replaces the input only afterwards.
        File tmp = new File(mDir.getParentFile(), "long.mp4");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        Files.move(tmp.toPath(), mInput.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
