package net.mivivex.androidtranscoder.engine;

import java.util.List;

import net.mivivex.androidtranscoder.data.SlowInfo;

/**
 * The slow-motion export's rules for one track, fed every sample time of the track in
 * presentation order. Time inside a SlowInfo range is stretched by its coefficient, so later times
 * move by what the ranges added. Video frames inside a range are all kept; outside, one frame in
 * samplesPerFrame is. Audio inside a muted range is dropped.
 */
public class SlowMotionTimeline {
    private static final long STEP_US = 1000;
    private final List<SlowInfo> mSlowInfoList;
    private final int mSamplesPerFrame;
    // starts at time 0, which is never inside a range (see SlowInfo)
    private long mLastInputUs = 0;
    private long mLastOutputUs = 0;
    // frames since the last kept one; the first frame is kept
    private int mFramesSinceKept;

    public SlowMotionTimeline(List<SlowInfo> slowInfoList, int samplesPerFrame) {
        mSlowInfoList = slowInfoList;
        mSamplesPerFrame = samplesPerFrame;
        mFramesSinceKept = samplesPerFrame - 1;
    }

    /** The output time of the next sample; call it for every sample, kept or not. */
    public long mapTime(long timeUs) {
        // cross a long gap in STEP_US steps, so no step passes more than one range edge
        for (long t = mLastInputUs + STEP_US; t < timeUs; t += STEP_US) {
            mapTime(t);
        }
        SlowInfo from = rangeOf(mLastInputUs);
        SlowInfo to = rangeOf(timeUs);
        long boundary = timeUs;
        if (from != to && timeUs > mLastInputUs) {
            // the first microsecond out of the last sample's range
            long low = mLastInputUs;
            while (boundary - low > 1) {
                long mid = (low + boundary) >>> 1;
                if (rangeOf(mid) == from) {
                    low = mid;
                } else {
                    boundary = mid;
                }
            }
        }
        mLastOutputUs += (boundary - mLastInputUs) * coefficient(from) + (timeUs - boundary) * coefficient(to);
        mLastInputUs = timeUs;
        return mLastOutputUs;
    }

    /**
     * Whether the video frame at timeUs goes to the output; call it for every frame, in order.
     * Outside the ranges the count runs on from the last kept frame, so the kept frames stay evenly
     * spaced across a range's edges.
     */
    public boolean keepFrame(long timeUs) {
        if (rangeOf(timeUs) != null || ++mFramesSinceKept >= mSamplesPerFrame) {
            mFramesSinceKept = 0;
            return true;
        }
        return false;
    }

    public boolean keepAudio(long timeUs) {
        SlowInfo range = rangeOf(timeUs);
        return range == null || !range.isMute();
    }

    private SlowInfo rangeOf(long timeUs) {
        for (SlowInfo info : mSlowInfoList) {
            if (info.isInSlowRange(timeUs)) {
                return info;
            }
        }
        return null;
    }

    private static long coefficient(SlowInfo range) {
        return range == null ? 1 : range.getSlowCoefficient();
    }
}
