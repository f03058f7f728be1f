package net.mivivex.androidtranscoder.format;

import android.media.MediaFormat;

import java.util.List;

import net.mivivex.androidtranscoder.data.SlowInfo;

/**
 * Says what the transcoder writes: the output format of each track (null audio format: no audio)
 * and the slow-motion ranges it applies.
 */
public abstract class MediaFormatStrategy {
    private List<SlowInfo> mSlowInfoList;

    public abstract MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    public abstract MediaFormat createAudioOutputFormat(MediaFormat inputFormat);

    public void setSlowInfo(List<SlowInfo> slowInfoList) {
        mSlowInfoList = slowInfoList;
    }

    public List<SlowInfo> getSlowInfo() {
        return mSlowInfoList;
    }
}
