/*
 * Builds output formats for an export: H.264 video at the input's width and height with a fixed
 * bitrate, frame rate and keyframe spacing, plus optional AAC-LC audio at the input's sample rate.
 * Bitrates, channel count, the samples-per-frame value and the slow segments are all fixed at
 * construction, and the slow segments are handed to the inherited setSlowInfo.
 */
package net.mivivex.androidtranscoder.format;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.util.List;

import net.mivivex.androidtranscoder.data.SlowInfo;

class ExportSMVFormatStrategy extends MediaFormatStrategy{
    private final int mVideoBitrate;
    private final int mAudioBitrate;
    private final int mAudioChannels;

    private final int mSamplesPerFrame;


    public ExportSMVFormatStrategy(int videoBitrate, int audioBitrate, int audioChannels, int samplesPerFrame, List<SlowInfo> slowInfoList){
        mVideoBitrate = videoBitrate;
        mAudioBitrate = audioBitrate;
        mAudioChannels = audioChannels;
        mSamplesPerFrame = samplesPerFrame;
        setSlowInfo(slowInfoList);
    }

    @Override
    public MediaFormat createVideoOutputFormat(MediaFormat format) {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT));
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mVideoBitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE,30);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); //1 sec
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        // Stored under the custom string key "KEY_SAMPLES_PER_FRAME", so any reader must look it
        // up by that same literal.
        mediaFormat.setInteger("KEY_SAMPLES_PER_FRAME", mSamplesPerFrame);
        return mediaFormat;
    }

    @Override
    public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
        MediaFormat format = null;
        // A bitrate or channel count of -1 disables audio output, and the method returns null.
        if(mAudioBitrate != -1 && mAudioChannels != -1) {
            try {
                format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                        inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), mAudioChannels);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitrate);
            }catch(NullPointerException e){
                e.printStackTrace();
            }
        }
        return format;
    }
}
