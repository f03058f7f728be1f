package net.mivivex.androidtranscoder.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.mivivex.androidtranscoder.data.SlowInfo;
import org.junit.Test;

public class SlowMotionTimelineTest {

    @Test
    public void a120FpsClipWithA4xRangeComesOutAtAnEven30Fps() {
        SlowMotionTimeline timeline = new SlowMotionTimeline(
                Arrays.asList(new SlowInfo(1_000_000, 2_000_000, 4, true)), 4);
        List<Long> kept = new ArrayList<>();
        for (int i = 0; i < 360; i++) {
            long t = i * 1_000_000L / 120;
            long out = timeline.mapTime(t);
            if (t < 1_000_000) {
                assertEquals(t, out);
            } else if (t <= 2_000_000) {
                assertEquals(1_000_000 + (t - 1_000_000) * 4, out);
            } else {
                assertEquals(t + 3_000_000, out, 4);
            }
            if (timeline.keepFrame(t)) {
                kept.add(out);
            }
        }
        // 30 of the first second's 120, all 121 of the range, then one in 4 again
        assertEquals(30 + 121 + 29, kept.size());
        for (int i = 1; i < kept.size(); i++) {
            assertEquals("gap before kept frame " + i, 33_333, kept.get(i) - kept.get(i - 1), 4);
        }
    }

    @Test
    public void sparseSamplesGetTheExactTimeAcrossSeveralRanges() {
        List<SlowInfo> ranges = Arrays.asList(new SlowInfo(0, 1_000_000, 2, true),
                new SlowInfo(2_500_000, 3_000_000, 8, false));
        SlowMotionTimeline timeline = new SlowMotionTimeline(ranges, 1);
        // AAC frames of 1024 samples at 44.1 kHz: range edges fall between samples
        for (int i = 0; i < 200; i++) {
            long t = i * 1024 * 1_000_000L / 44_100;
            // each range microsecond before t (a start of 0 is stored as 1) lasts coefficient times longer
            long added = Math.max(0, Math.min(t, 1_000_001) - 1) + 7 * Math.max(0, Math.min(t, 3_000_001) - 2_500_000);
            assertEquals("sample " + i, t + added, timeline.mapTime(t));
        }
        // a range that ends before a long gap does: the transcoder maps a whole 4 s clip in one call
        assertEquals(1_000_000 + 1_000_001 * 4 + 1_999_999, new SlowMotionTimeline(
                Arrays.asList(new SlowInfo(1_000_000, 2_000_000, 4, true)), 1).mapTime(4_000_000));
    }

    @Test
    public void audioIsDroppedOnlyInsideMutedRanges() {
        SlowMotionTimeline timeline = new SlowMotionTimeline(Arrays.asList(
                new SlowInfo(1_000_000, 2_000_000, 4, true), new SlowInfo(3_000_000, 4_000_000, 2, false)), 1);
        assertFalse(timeline.keepAudio(1_000_000));
        assertFalse(timeline.keepAudio(2_000_000));
        assertTrue(timeline.keepAudio(2_000_001));
        assertTrue(timeline.keepAudio(3_500_000));
    }
}
