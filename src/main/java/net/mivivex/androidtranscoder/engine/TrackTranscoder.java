package net.mivivex.androidtranscoder.engine;

import android.media.MediaFormat;

import java.io.IOException;

/**
 * One track of the output, stepped by the transcoder until it is finished.
 */
public abstract class TrackTranscoder {
    public abstract void setup() throws IOException;

    /** Moves the pipeline on without blocking; false when there was nothing to do. */
    public abstract boolean stepPipeline();

    /** The track's output format once the encoder has told it, else null. */
    public abstract MediaFormat getDeterminedFormat();

    public abstract boolean isFinished();

    public abstract void release();

    public abstract long getWrittenPresentationTimeUs();
}
