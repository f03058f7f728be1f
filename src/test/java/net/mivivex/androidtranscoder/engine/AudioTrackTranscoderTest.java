/*
 * Robolectric tests of the audio path into QueuedMuxer. In the first, a mono track runs through
 * AudioTrackTranscoder toward a stereo format, and its samples are held until the video format is
 * given. The second checks that a queued sample keeps its bytes after the caller's buffer changes.
 */
package net.mivivex.androidtranscoder.engine;

import static org.junit.Assert.assertArrayEquals;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTrackTranscoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void monoPcmGoesOutAsStereoOnceTheVideoFormatIsKnown() throws Exception {
        // Robolectric's codecs pass bytes through, so the extractor's bytes stand for decoded PCM
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/in.mp4"),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1), new byte[]{1, 0, 2, 0, 3, 0});
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource("/in.mp4");
        extractor.selectTrack(0);
        File out = folder.newFile("out.mp4");
        MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        QueuedMuxer queued = new QueuedMuxer(muxer, true);
        AudioTrackTranscoder audio = new AudioTrackTranscoder(extractor, 0,
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 2), queued,
                new SlowMotionTimeline(Collections.emptyList(), 1));
        audio.setup();
        while (!audio.isFinished()) {
            audio.stepPipeline();
        }
        // The file is still empty: without a video format the queue holds the audio samples back.
        assertArrayEquals(new byte[0], Files.readAllBytes(out.toPath()));

        // Giving the video format lets the queue write the samples it held.
        queued.setOutputFormat(QueuedMuxer.SampleType.VIDEO, MediaFormat.createVideoFormat("video/avc", 160, 120));
        muxer.stop();
        audio.release();

        // Each 16-bit little-endian mono sample, such as 1, 0, appears twice, once per stereo
        // channel.
        assertArrayEquals(new byte[]{1, 0, 1, 0, 2, 0, 2, 0, 3, 0, 3, 0}, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void aQueuedSampleIsCopiedBeforeTheEncoderReusesItsBuffer() throws Exception {
        File out = folder.newFile("queued.mp4");
        MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        QueuedMuxer queued = new QueuedMuxer(muxer, false);
        ByteBuffer encoderBuffer = ByteBuffer.wrap(new byte[]{9, 1, 2, 9});
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 1 and size 2 mark bytes 1 and 2, whose values are 1 and 2, as the sample.
        info.set(1, 2, 0, 0);
        queued.writeSampleData(QueuedMuxer.SampleType.VIDEO, encoderBuffer, info);
        // The buffer changes after queuing, yet the written sample stays 1, 2, so the queue holds
        // its own copy.
        encoderBuffer.put(1, (byte) 7);

        queued.setOutputFormat(QueuedMuxer.SampleType.VIDEO, MediaFormat.createVideoFormat("video/avc", 160, 120));
        muxer.stop();

        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(out.toPath()));
    }
}
