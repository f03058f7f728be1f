/*
 * setOutputFormat stores each encoder's format. Once every needed format is present, it adds the
 * video track and then the audio track, starts the muxer and writes out the queued samples in the
 * order they arrived. Until then, writeSampleData copies each sample, because the caller gives the
 * codec buffer back right after the call.
 */
package net.mivivex.androidtranscoder.engine;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * MediaMuxer takes every track before it starts, but each encoder tells its format only with its
 * first output: samples wait here until the video format, and the audio one when there is audio,
 * are known.
 */
public class QueuedMuxer {
    public enum SampleType { VIDEO, AUDIO }

    private final MediaMuxer mMuxer;
    private final boolean mHasAudio;
    private final List<Sample> mQueue = new ArrayList<>();
    private MediaFormat mVideoFormat;
    private MediaFormat mAudioFormat;
    /**
     * Muxer track indices, valid only once mStarted is true.
     */
    private int mVideoTrack;
    private int mAudioTrack;
    private boolean mStarted;

    public QueuedMuxer(MediaMuxer muxer, boolean hasAudio) {
        mMuxer = muxer;
        mHasAudio = hasAudio;
    }

    public void setOutputFormat(SampleType type, MediaFormat format) {
        if (type == SampleType.VIDEO) {
            mVideoFormat = format;
        } else {
            mAudioFormat = format;
        }
        // After the start, a later format is only stored, because a started MediaMuxer accepts no
        // new tracks.
        if (mStarted || mVideoFormat == null || (mHasAudio && mAudioFormat == null)) {
            return;
        }
        mVideoTrack = mMuxer.addTrack(mVideoFormat);
        if (mHasAudio) {
            mAudioTrack = mMuxer.addTrack(mAudioFormat);
        }
        mMuxer.start();
        mStarted = true;
        for (Sample sample : mQueue) {
            // mStarted is already true, so these samples go straight to the muxer.
            writeSampleData(sample.mType, sample.mData, sample.mInfo);
        }
        mQueue.clear();
    }

    public void writeSampleData(SampleType type, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (mStarted) {
            mMuxer.writeSampleData(type == SampleType.VIDEO ? mVideoTrack : mAudioTrack, buffer, info);
            return;
        }
        ByteBuffer data = ByteBuffer.allocateDirect(info.size);
        ByteBuffer source = buffer.duplicate();
        source.limit(info.offset + info.size).position(info.offset);
        data.put(source).flip();
        MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
        // The copied data starts at offset 0, so the copied info keeps the size, time and flags
        // but resets the offset.
        copy.set(0, info.size, info.presentationTimeUs, info.flags);
        mQueue.add(new Sample(type, data, copy));
    }

    private static class Sample {
        final SampleType mType;
        final ByteBuffer mData;
        final MediaCodec.BufferInfo mInfo;

        Sample(SampleType type, ByteBuffer data, MediaCodec.BufferInfo info) {
            mType = type;
            mData = data;
            mInfo = info;
        }
    }
}
