/*
 * Base class for a track that flows from extractor to decoder to encoder to QueuedMuxer.
 * stepPipeline first empties encoder output into the muxer, then lets the subclass move decoder
 * output to the encoder, then feeds this track's compressed samples from the shared extractor to
 * the decoder, repeating each stage until it stalls. Samples of the other track are left for its
 * own transcoder. The track counts as finished once the encoder emits end of stream.
 */
package net.mivivex.androidtranscoder.engine;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

/**
 * A track read from the shared extractor into a decoder, whose output the subclass hands to an
 * encoder that writes to the muxer.
 */
abstract class CodecTrackTranscoder extends TrackTranscoder {
    final MediaExtractor mExtractor;
    final int mTrackIndex;
    final MediaFormat mOutputFormat;
    final SlowMotionTimeline mTimeline;
    /**
     * Decoder output info, filled by the subclass's drainDecoder.
     */
    final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    MediaCodec mDecoder;
    MediaCodec mEncoder;
    private final QueuedMuxer mMuxer;
    private final QueuedMuxer.SampleType mSampleType;
    private final MediaCodec.BufferInfo mEncodedInfo = new MediaCodec.BufferInfo();
    private MediaFormat mDeterminedFormat;
    private boolean mExtractorDone;
    private boolean mEncoderDone;
    /**
     * Presentation time of the last sample written, read for progress.
     */
    private long mWrittenPresentationTimeUs;

    CodecTrackTranscoder(MediaExtractor extractor, int trackIndex, MediaFormat outputFormat, QueuedMuxer muxer,
                         QueuedMuxer.SampleType sampleType, SlowMotionTimeline timeline) {
        mExtractor = extractor;
        mTrackIndex = trackIndex;
        mOutputFormat = outputFormat;
        mMuxer = muxer;
        mSampleType = sampleType;
        mTimeline = timeline;
    }

    /** Takes one decoded buffer on (or the pending work it left); false when there was none. */
    abstract boolean drainDecoder();

    @Override
    public boolean stepPipeline() {
        // True when any stage moved; the transcode loop sleeps only when neither track returns
        // true.
        boolean busy = false;
        while (drainEncoder()) {
            busy = true;
        }
        while (drainDecoder()) {
            busy = true;
        }
        while (feedDecoder()) {
            busy = true;
        }
        return busy;
    }

    private boolean feedDecoder() {
        if (mExtractorDone) {
            return false;
        }
        int track = mExtractor.getSampleTrackIndex();
        // The next sample belongs to the other track, so it stays in the extractor for that
        // track's transcoder.
        if (track >= 0 && track != mTrackIndex) {
            return false;
        }
        // A sample is read only once an input buffer is free, so nothing is taken from the
        // extractor without a place to put it.
        int index = mDecoder.dequeueInputBuffer(0);
        if (index < 0) {
            return false;
        }
        // A negative track index means the extractor has no samples left; that, or a negative read
        // size, sends end of stream to the decoder once.
        int size = track < 0 ? -1 : mExtractor.readSampleData(mDecoder.getInputBuffer(index), 0);
        if (size < 0) {
            mExtractorDone = true;
            mDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return false;
        }
        boolean sync = (mExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        mDecoder.queueInputBuffer(index, 0, size, mExtractor.getSampleTime(), sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        mExtractor.advance();
        return true;
    }

    private boolean drainEncoder() {
        if (mEncoderDone) {
            return false;
        }
        int index = mEncoder.dequeueOutputBuffer(mEncodedInfo, 0);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            mDeterminedFormat = mEncoder.getOutputFormat();
            // The muxer cannot start until it has every track's format, and the encoder reports
            // its format through this event.
            mMuxer.setOutputFormat(mSampleType, mDeterminedFormat);
            return true;
        }
        if (index < 0) {
            return false;
        }
        mEncoderDone = (mEncodedInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // Codec config buffers are not written as samples, and empty buffers, such as one carrying
        // only end of stream, are skipped; the end flag was already recorded above.
        if ((mEncodedInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mEncodedInfo.size > 0) {
            mMuxer.writeSampleData(mSampleType, mEncoder.getOutputBuffer(index), mEncodedInfo);
            mWrittenPresentationTimeUs = mEncodedInfo.presentationTimeUs;
        }
        // Given back right after the write; QueuedMuxer copies the data when it cannot write it
        // yet.
        mEncoder.releaseOutputBuffer(index, false);
        return true;
    }

    @Override
    public MediaFormat getDeterminedFormat() {
        return mDeterminedFormat;
    }

    @Override
    public boolean isFinished() {
        return mEncoderDone;
    }

    @Override
    public long getWrittenPresentationTimeUs() {
        return mWrittenPresentationTimeUs;
    }

    @Override
    public void release() {
        // Each codec is checked for null because setup can fail before both codecs exist.
        if (mDecoder != null) {
            mDecoder.release();
        }
        if (mEncoder != null) {
            mEncoder.release();
        }
    }
}
