package com.teltario.ephotoburst.app;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.teltario.ephotoburst.common.LogUtil;
import com.teltario.ephotoburst.saf.BurstFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Cuts an MP4 between two times without re-encoding: the start moves back to the key frame at or
 * before it, so the cut can be up to one key-frame interval longer than asked.
 */
public class VideoTrimmer {
    private static final String TAG = "VideoTrimmer";

    public interface Listener {
        void onProgress(int progress);

        void onCompleted();

        void onError();

        void onCancelled();
    }

    private final Listener mListener;
    private volatile boolean mCancelled;

    public VideoTrimmer(Listener listener) {
        mListener = listener;
    }

    /** Stops a running trim at its next write; the trim then deletes its output and reports onCancelled. */
    public void cancel() {
        mCancelled = true;
    }

    /**
     * Runs on the calling thread. Every failure (unreadable input, a start at or past the end, an
     * empty range, a write error) deletes the output and is reported through onError.
     */
    public void trim(File in, BurstFile out, long startMs, long endMs) throws IOException {
        boolean opened = false;
        try (FileDataSourceImpl source = new FileDataSourceImpl(in)) {
            Movie movie = MovieCreator.build(source);
            long durationMs = 0;
            double start = startMs / 1000.0;
            Map<Track, double[]> trackTimes = new IdentityHashMap<>();
            for (Track track : movie.getTracks()) {
                trackTimes.put(track, sampleTimes(track));
                durationMs = Math.max(durationMs,
                        track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
                long[] sync = track.getSyncSamples();
                if (sync != null && sync.length > 0) {
                    start = syncTimeAtOrBefore(track, trackTimes.get(track), start);
                }
            }
            if (startMs < 0 || startMs >= durationMs || endMs <= startMs) {
                throw new IOException("range " + startMs + "-" + endMs + " outside 0-" + durationMs);
            }
            Movie cut = new Movie();
            cut.setMatrix(movie.getMatrix());
            for (Track track : movie.getTracks()) {
                double[] times = trackTimes.get(track);
                int from = 0;
                while (from + 1 < times.length - 1 && times[from + 1] <= start) {
                    from++;
                }
                int to = from;
                while (to < times.length - 1 && times[to] < endMs / 1000.0) {
                    to++;
                }
                if (to > from) {
                    // AppendTrack keeps the cropped sample durations, which CroppedTrack copies on each call
                    cut.addTrack(new AppendTrack(new CroppedTrack(track, from, to)));
                }
            }
            if (cut.getTracks().isEmpty()) {
                throw new IOException("no samples in range");
            }
            LogUtil.debug(TAG, "trim " + in + " from " + start + " s to " + endMs + " ms");

            DefaultMp4Builder builder = new DefaultMp4Builder();
            // chunks of up to two seconds, so a cut of one second or less gets a chunk too
            builder.setFragmenter(new DefaultFragmenterImpl(2));
            Container container = builder.build(cut);
            long total = 0;
            for (Box box : container.getBoxes()) {
                total += box.getSize();
            }
            opened = true;
            out.createNewFile();
            try (FileOutputStream stream = out.getFileOutputStream()) {
                container.writeContainer(new ProgressChannel(stream, total));
            }
        } catch (Exception e) {
            if (opened) {
                out.delete();
            }
            if (mCancelled) {
                LogUtil.info(TAG, "trim cancelled");
                mListener.onCancelled();
            } else {
                LogUtil.error(TAG, "trim failed: " + e);
                mListener.onError();
            }
            return;
        }
        mListener.onCompleted();
    }

    /** Start time in seconds of each sample, plus the track's end as the last entry. */
    private static double[] sampleTimes(Track track) {
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        double[] times = new double[durations.length + 1];
        long sum = 0;
        for (int i = 0; i < durations.length; i++) {
            times[i] = sum / timescale;
            sum += durations[i];
        }
        times[durations.length] = sum / timescale;
        return times;
    }

    private static double syncTimeAtOrBefore(Track track, double[] times, double seconds) {
        double result = 0;
        for (long sync : track.getSyncSamples()) {
            // sync sample numbers start at 1
            double time = times[(int) sync - 1];
            if (time <= seconds) {
                result = time;
            }
        }
        return result;
    }

    /** Writes through to the output, reporting progress by bytes and stopping once cancelled. */
    private class ProgressChannel implements WritableByteChannel {
        private final WritableByteChannel mChannel;
        private final long mTotal;
        private long mWritten;
        private int mProgress = -1;

        ProgressChannel(FileOutputStream stream, long total) {
            mChannel = stream.getChannel();
            mTotal = total;
        }

        @Override
        public int write(ByteBuffer src) throws IOException {
            if (mCancelled) {
                throw new IOException("cancelled");
            }
            int count = 0;
            while (src.hasRemaining()) {
                count += mChannel.write(src);
            }
            mWritten += count;
            int progress = (int) (mWritten * 100 / Math.max(mTotal, 1));
            if (progress != mProgress) {
                mProgress = progress;
                mListener.onProgress(progress);
            }
            return count;
        }

        @Override
        public boolean isOpen() {
            return mChannel.isOpen();
        }

        @Override
        public void close() throws IOException {
            mChannel.close();
        }
    }
}
