/*
 * Moves one audio track through decode, remix and encode. drainDecoder takes one decoded PCM
 * buffer at a time, keeps it only when the timeline keeps its input time, remixes it to the output
 * channel count and holds it as pending. feedEncoder then copies the pending samples into encoder
 * input buffers, timing each chunk from the pending start time and the sample rate. A new decoded
 * buffer is taken only when nothing is pending, and once the decoder has ended with nothing
 * pending, the encoder is sent end of stream.
 */
package net.mivivex.androidtranscoder.engine;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * The audio track: decoded 16-bit PCM outside the muted ranges goes to the encoder at its
 * slow-motion output time, remixed to the output's channel count.
 */
public class AudioTrackTranscoder extends CodecTrackTranscoder {
    private int mInputChannels;
    private int mOutputChannels;
    private int mSampleRate;
    // remixed PCM not yet queued to the encoder, and the output time of its first frame
    private ShortBuffer mPending;
    private long mPendingTimeUs;
    private boolean mDecoderDone;
    private boolean mEncoderInputDone;

    public AudioTrackTranscoder(MediaExtractor extractor, int trackIndex, MediaFormat outputFormat, QueuedMuxer muxer,
                                SlowMotionTimeline timeline) {
        super(extractor, trackIndex, outputFormat, muxer, QueuedMuxer.SampleType.AUDIO, timeline);
    }

    @Override
    public void setup() throws IOException {
        MediaFormat inputFormat = mExtractor.getTrackFormat(mTrackIndex);
        mInputChannels = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        mSampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        mOutputChannels = mOutputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // The channel count and sample rate above come from the track format; drainDecoder
        // replaces them if the decoder reports a different output format.
        mDecoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
        mDecoder.configure(inputFormat, null, null, 0);
        mDecoder.start();
        mEncoder = MediaCodec.createEncoderByType(mOutputFormat.getString(MediaFormat.KEY_MIME));
        mEncoder.configure(mOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();
    }

    @Override
    boolean drainDecoder() {
        // While samples are pending the decoder is left alone, so at most one decoded buffer is
        // held at a time.
        if (mPending != null || mDecoderDone) {
            return feedEncoder();
        }
        int index = mDecoder.dequeueOutputBuffer(mBufferInfo, 0);
        // The decoded PCM layout can differ from the track format, so the values remix and the
        // timestamps rely on are taken from the decoder's output format.
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = mDecoder.getOutputFormat();
            mInputChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            return true;
        }
        if (index < 0) {
            return false;
        }
        long outputTimeUs = mTimeline.mapTime(mBufferInfo.presentationTimeUs);
        // Empty buffers and those the timeline drops are released unused; only their end-of-stream
        // flag counts.
        if (mBufferInfo.size > 0 && mTimeline.keepAudio(mBufferInfo.presentationTimeUs)) {
            ByteBuffer pcm = mDecoder.getOutputBuffer(index);
            pcm.limit(mBufferInfo.offset + mBufferInfo.size).position(mBufferInfo.offset);
            mPending = remix(pcm.order(ByteOrder.nativeOrder()).asShortBuffer());
            mPendingTimeUs = outputTimeUs;
        }
        mDecoderDone = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // remix has already copied the samples into a new buffer, so the decoder buffer can be
        // given back here.
        mDecoder.releaseOutputBuffer(index, false);
        return true;
    }

    private ShortBuffer remix(ShortBuffer input) {
        // Frames are counted from the remaining shorts; input is read by absolute index, so its
        // position never moves.
        int frames = input.remaining() / mInputChannels;
        ShortBuffer output = ShortBuffer.allocate(frames * mOutputChannels);
        for (int frame = 0; frame < frames; frame++) {
            int first = input.position() + frame * mInputChannels;
            if (mOutputChannels == 1) {
                // Mono output averages all input channels in an int, which cannot overflow here,
                // e.g. stereo (100, 300) gives 200.
                int sum = 0;
                for (int channel = 0; channel < mInputChannels; channel++) {
                    sum += input.get(first + channel);
                }
                output.put((short) (sum / mInputChannels));
            } else {
                // Output channel c takes input channel c modulo the input count: mono to stereo
                // duplicates the one channel, six channels to two keeps the first two.
                for (int channel = 0; channel < mOutputChannels; channel++) {
                    output.put(input.get(first + channel % mInputChannels));
                }
            }
        }
        output.flip();
        return output;
    }

    private boolean feedEncoder() {
        if (mEncoderInputDone) {
            return false;
        }
        int index = mEncoder.dequeueInputBuffer(0);
        if (index < 0) {
            return false;
        }
        if (mPending == null) {
            mEncoderInputDone = true;
            mEncoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return false;
        }
        ShortBuffer input = mEncoder.getInputBuffer(index).order(ByteOrder.nativeOrder()).asShortBuffer();
        int count = Math.min(input.remaining(), mPending.remaining());
        // Rounds down to whole frames so every encoder buffer starts on a frame boundary.
        count -= count % mOutputChannels;
        // The time of this chunk's first frame is the pending start plus the frames already sent
        // over the sample rate, e.g. stereo at 48000 Hz with 4096 shorts sent is 2048 frames,
        // 42666 µs later.
        long timeUs = mPendingTimeUs + mPending.position() / mOutputChannels * 1000000L / mSampleRate;
        // A duplicate with a narrowed limit copies exactly count shorts and leaves mPending's own
        // limit alone.
        ShortBuffer chunk = mPending.duplicate();
        chunk.limit(mPending.position() + count);
        input.put(chunk);
        mPending.position(mPending.position() + count);
        mEncoder.queueInputBuffer(index, 0, count * Short.BYTES, timeUs, 0);
        if (!mPending.hasRemaining()) {
            // Clearing it lets the next drainDecoder take a new decoded buffer.
            mPending = null;
        }
        return true;
    }
}
