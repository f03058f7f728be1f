/*
 * Transcodes the video track by letting the decoder render straight into the encoder's input
 * surface, so setup has to create the encoder and its surface before it configures the decoder
 * against that surface. Each drainDecoder call handles one decoded frame: the shared
 * SlowMotionTimeline gives its stretched output time and says whether to keep it, and the frame is
 * rendered with that time or dropped. The decoder's end of stream is passed on with
 * signalEndOfInputStream, and release adds freeing the surface to the superclass's release.
 */
package net.mivivex.androidtranscoder.engine;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

/**
 * The video track: the decoder renders the frames it keeps straight onto the encoder's input
 * surface, each with its slow-motion output time.
 */
public class VideoTrackTranscoder extends CodecTrackTranscoder {
    private Surface mSurface;
    private boolean mDecoderDone;

    public VideoTrackTranscoder(MediaExtractor extractor, int trackIndex, MediaFormat outputFormat, QueuedMuxer muxer,
                                SlowMotionTimeline timeline) {
        super(extractor, trackIndex, outputFormat, muxer, QueuedMuxer.SampleType.VIDEO, timeline);
    }

    @Override
    public void setup() throws IOException {
        mEncoder = MediaCodec.createEncoderByType(mOutputFormat.getString(MediaFormat.KEY_MIME));
        mEncoder.configure(mOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mSurface = mEncoder.createInputSurface();
        mEncoder.start();
        MediaFormat inputFormat = mExtractor.getTrackFormat(mTrackIndex);
        mDecoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
        mDecoder.configure(inputFormat, mSurface, null, 0);
        mDecoder.start();
    }

    @Override
    boolean drainDecoder() {
        if (mDecoderDone) {
            return false;
        }
        int index = mDecoder.dequeueOutputBuffer(mBufferInfo, 0);
        if (index < 0) {
            // Negative indexes are status codes: a format change counts as progress, so the caller
            // steps again at once, while try-again-later and the other codes report that nothing
            // was done.
            return index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            mDecoderDone = true;
            mDecoder.releaseOutputBuffer(index, false);
            mEncoder.signalEndOfInputStream();
            return false;
        }
        // mapTime runs for every frame, kept or dropped, because the timeline adds up output time
        // from each input step; keepFrame must also see every frame so its count of skipped frames
        // stays right.
        long outputTimeUs = mTimeline.mapTime(mBufferInfo.presentationTimeUs);
        if (mTimeline.keepFrame(mBufferInfo.presentationTimeUs) && mBufferInfo.size > 0) {
            // the render time becomes the frame's time at the encoder
            mDecoder.releaseOutputBuffer(index, outputTimeUs * 1000);
        } else {
            mDecoder.releaseOutputBuffer(index, false);
        }
        return true;
    }

    @Override
    public void release() {
        super.release();
        if (mSurface != null) {
            mSurface.release();
        }
    }
}
