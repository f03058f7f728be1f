package net.mivivex.androidtranscoder.format;

import java.util.List;

import net.mivivex.androidtranscoder.data.SlowInfo;

public class FormatStrategies {
    /**
     * The slow-motion export: H.264 at videoBitrate, AAC with audioChannels at audioBitrate (-1
     * for either: no audio), one frame in samplesPerFrame kept outside the slow ranges.
     */
    public static MediaFormatStrategy create(int videoBitrate, int audioBitrate, int audioChannels,
                                             int samplesPerFrame, List<SlowInfo> slowInfoList) {
        return new ExportSMVFormatStrategy(videoBitrate, audioBitrate, audioChannels, samplesPerFrame, slowInfoList);
    }
}
