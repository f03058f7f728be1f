/*
 * A track transcoder with nothing to do: setup and release do nothing, stepPipeline always returns
 * true, it reports itself finished from the start, has no output format and reports zero written
 * time.
 */
package net.mivivex.androidtranscoder.engine;

import android.media.MediaFormat;

public class EmptyTrackTranscoder extends TrackTranscoder{

    @Override
    public void setup() {

    }

    @Override
    public boolean stepPipeline() {
        return true;
    }

    @Override
    public MediaFormat getDeterminedFormat() {
        return null;
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public void release() {

    }

    @Override
    public long getWrittenPresentationTimeUs() {
        return 0;
    }
}
