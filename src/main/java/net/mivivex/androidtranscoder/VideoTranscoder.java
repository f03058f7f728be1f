/*
 * Transcodes a video into an MPEG-4 file or file descriptor. transcodeVideo queues the work on a
 * single worker thread, so calls run one after another. transcode takes the first video track and
 * the first audio track, gets their output formats from the strategy, and steps a video transcoder
 * and an audio transcoder, which share one extractor and one QueuedMuxer, until both finish.
 * Progress and the final outcome reach the Listener through a Handler on the main looper.
 * Cancelling the Future with cancel(true) interrupts the loop, and the listener is then told the
 * transcode was cancelled.
 */
package net.mivivex.androidtranscoder;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import net.mivivex.androidtranscoder.data.SlowInfo;
import net.mivivex.androidtranscoder.engine.AudioTrackTranscoder;
import net.mivivex.androidtranscoder.engine.EmptyTrackTranscoder;
import net.mivivex.androidtranscoder.engine.QueuedMuxer;
import net.mivivex.androidtranscoder.engine.SlowMotionTimeline;
import net.mivivex.androidtranscoder.engine.TrackTranscoder;
import net.mivivex.androidtranscoder.engine.VideoTrackTranscoder;
import net.mivivex.androidtranscoder.format.MediaFormatStrategy;

/**
 * Transcodes one video at a time on a worker thread, as a MediaFormatStrategy says, and reports to
 * its Listener on the main thread. Cancelling the returned Future interrupts the work.
 */
public class VideoTranscoder {
    private static final String TAG = "VideoTranscoder";
    /**
     * The pause taken when neither track moved in a step, so the loop waits for the codecs instead
     * of spinning.
     */
    private static final long IDLE_SLEEP_MS = 10;
    // below this much free space in the output folder, a failure is told as storage full
    private static final long LOW_SPACE_BYTES = 1024 * 1024;
    private static VideoTranscoder sInstance;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance and therefore only
     * one executor.
     */
    public static synchronized VideoTranscoder getInstance() {
        if (sInstance == null) {
            sInstance = new VideoTranscoder();
        }
        return sInstance;
    }

    /** Writes to outFd, or to outPath when outFd is null. */
    public Future<Void> transcodeVideo(String inPath, String outPath, FileDescriptor outFd,
                                       MediaFormatStrategy strategy, Listener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        AtomicReference<Future<Void>> futureReference = new AtomicReference<>();
        // The task returns normally only on success; a failure is first posted to the listener and
        // then rethrown, so a caller waiting on a Future that was not cancelled gets it as the
        // cause of an ExecutionException.
        Future<Void> future = mExecutor.submit(() -> {
            Exception failure = null;
            try {
                transcode(inPath, outPath, outFd, strategy,
                        progress -> handler.post(() -> listener.onTranscodeProgress(progress)));
            } catch (Exception e) {
                Log.w(TAG, "transcode fail: " + e);
                // An interruption is kept as it is; any other failure is wrapped as the
                // storage-full IOException when the output folder has less usable space than
                // LOW_SPACE_BYTES, e.g. a folder with 512 KB left.
                failure = !(e instanceof InterruptedException) && isStorageFull(outPath)
                        ? new IOException("EXCEPTION_STORAGE_FULL", e) : e;
            }
            Exception result = failure;
            handler.post(() -> {
                if (result == null) {
                    listener.onTranscodeCompleted();
                } else if (futureReference.get() != null && futureReference.get().isCancelled()) {
                    listener.onTranscodeCanceled();
                } else {
                    listener.onTranscodeFailed(result);
                }
            });
            if (result != null) {
                throw result;
            }
            return null;
        });
        // Set after submit returns, because the task has no other way to reach its own Future; the
        // task reads it only inside the posted runnable.
        futureReference.set(future);
        return future;
    }

    private interface ProgressCallback {
        void onProgress(double progress);
    }

    private static void transcode(String inPath, String outPath, FileDescriptor outFd, MediaFormatStrategy strategy,
                                  ProgressCallback callback) throws IOException, InterruptedException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        TrackTranscoder video = null;
        TrackTranscoder audio = null;
        try {
            extractor.setDataSource(inPath);
            int videoTrack = -1;
            int audioTrack = -1;
            // Only the first track of each kind is used; further video or audio tracks and tracks
            // of other kinds are never selected, so the extractor never returns their samples.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (videoTrack < 0 && mime.startsWith("video/")) {
                    videoTrack = i;
                } else if (audioTrack < 0 && mime.startsWith("audio/")) {
                    audioTrack = i;
                }
            }
            if (videoTrack < 0) {
                throw new IOException("no video track in " + inPath);
            }
            MediaFormat videoFormat = extractor.getTrackFormat(videoTrack);
            MediaFormat videoOutput = strategy.createVideoOutputFormat(videoFormat);
            // With no audio track, or a strategy that returns null, audio is left out: the
            // QueuedMuxer waits for no audio format and an EmptyTrackTranscoder takes its place.
            MediaFormat audioOutput = audioTrack < 0 ? null : strategy.createAudioOutputFormat(extractor.getTrackFormat(audioTrack));
            muxer = outFd != null ? new MediaMuxer(outFd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                    : new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Carries the input rotation into the output as the muxer's orientation hint.
            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(videoFormat.getInteger(MediaFormat.KEY_ROTATION));
            }
            QueuedMuxer queuedMuxer = new QueuedMuxer(muxer, audioOutput != null);
            List<SlowInfo> slowInfo = strategy.getSlowInfo();
            video = new VideoTrackTranscoder(extractor, videoTrack, videoOutput, queuedMuxer,
                    new SlowMotionTimeline(slowInfo, videoOutput.getInteger("KEY_SAMPLES_PER_FRAME")));
            audio = audioOutput == null ? new EmptyTrackTranscoder()
                    : new AudioTrackTranscoder(extractor, audioTrack, audioOutput, queuedMuxer, new SlowMotionTimeline(slowInfo, 1));
            // Selecting the tracks makes the shared extractor return the samples of both
            // interleaved; each track transcoder leaves the other track's samples in place.
            extractor.selectTrack(videoTrack);
            if (audioOutput != null) {
                extractor.selectTrack(audioTrack);
            }
            video.setup();
            audio.setup();

            // Progress is measured against the output length, which slow motion stretches, so the
            // input duration is mapped through the timeline; without a duration no progress is
            // reported.
            long outputDurationUs = videoFormat.containsKey(MediaFormat.KEY_DURATION)
                    ? new SlowMotionTimeline(slowInfo, 1).mapTime(videoFormat.getLong(MediaFormat.KEY_DURATION)) : 0;
            double lastProgress = -1;
            while (!(video.isFinished() && audio.isFinished())) {
                // The non-short-circuit | steps the audio pipeline even when the video one moved;
                // with || audio would step only after a video step that moved nothing.
                boolean stepped = video.stepPipeline() | audio.stepPipeline();
                if (outputDurationUs > 0) {
                    double progress = progressOf(video, outputDurationUs);
                    if (audioOutput != null) {
                        // With audio, the two fractions are averaged, e.g. video at 5 s of a 10 s
                        // output (0.5) and audio finished (1) gives 0.75.
                        progress = (progress + progressOf(audio, outputDurationUs)) / 2;
                    }
                    // Only changes are posted, so the main thread gets no repeats of the same
                    // value.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        callback.onProgress(progress);
                    }
                }
                // Thread.interrupted also clears the flag that cancel(true) sets; the sleep below
                // throws InterruptedException on the flag as well.
                if (Thread.interrupted()) {
                    throw new InterruptedException("transcode cancelled");
                }
                if (!stepped) {
                    Thread.sleep(IDLE_SLEEP_MS);
                }
            }
            // Called only after both tracks finish; after an exception the muxer is released
            // without being stopped.
            muxer.stop();
        } finally {
            if (video != null) {
                video.release();
            }
            if (audio != null) {
                audio.release();
            }
            extractor.release();
            if (muxer != null) {
                // A release failure is only logged, so it cannot replace an exception already
                // leaving the try block.
                try {
                    muxer.release();
                } catch (RuntimeException e) {
                    Log.w(TAG, "muxer release fail: " + e);
                }
            }
        }
    }

    private static double progressOf(TrackTranscoder track, long durationUs) {
        // A finished track counts as 1; otherwise the last written time over the output duration,
        // capped at 1, e.g. 2,500,000 µs of 10,000,000 µs gives 0.25.
        return track.isFinished() ? 1 : Math.min(1, track.getWrittenPresentationTimeUs() / (double) durationUs);
    }

    private static boolean isStorageFull(String outPath) {
        // Output to a descriptor has no path, so no storage-full check is made for it.
        File folder = outPath == null ? null : new File(outPath).getParentFile();
        return folder != null && folder.isDirectory() && folder.getUsableSpace() < LOW_SPACE_BYTES;
    }
}
