/*
 * Lays out a GameEventTimelineView over a 1000 px progress bar for a 60 s video and reads back
 * which icon resource sits at each marker's x centre. The two tests check that nearby events share
 * one marker and which icon that shared marker shows.
 */
package com.teltario.ephotoburst.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class GameEventTimelineViewTest {
    /** Laid-out markers by x centre, as their icon resources. */
    private static Map<Integer, Integer> markers(Map<Long, GameEvent.EventKind> kinds) {
        GameEventTimelineView view = new GameEventTimelineView(RuntimeEnvironment.getApplication(), null);
        Map<Long, GameEvent> events = new HashMap<>();
        kinds.forEach((time, kind) -> events.put(time, new GameEvent(kind)));
        // The progress bar rect and the data are set before layout, so markers are placed against
        // the 1000 px bar when layout runs.
        view.setProgressBarRect(new Rect(0, 0, 1000, 40));
        view.setData(60000, new GameEventBox(events));
        view.layout(0, 0, 1000, 40);
        Map<Integer, Integer> icons = new TreeMap<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            // Children laid out with zero width are not counted as shown markers.
            if (child.getWidth() > 0) {
                // Centres scale time by 1000/60000 and are truncated, so 10000 ms gives 166 and
                // 30000 ms gives 500.
                icons.put((child.getLeft() + child.getRight()) / 2,
                        shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId());
            }
        }
        return icons;
    }

    @Test
    public void closeEventsMergeIntoOneMultipleEventsMarker() {
        // A marker spans 20 px of 1000, i.e. 1200 ms of 60 s: events closer than that merge.
        Map<Long, GameEvent.EventKind> kinds = new HashMap<>();
        kinds.put(10000L, GameEvent.EventKind.KILL);
        kinds.put(10500L, GameEvent.EventKind.KILL);
        // All three events lie within 1200 ms of 10000, so they share one MULTIPLE_EVENTS marker
        // at the first event's x of 166.
        kinds.put(11000L, GameEvent.EventKind.DEFEAT);
        kinds.put(30000L, GameEvent.EventKind.KILL);

        Map<Integer, Integer> expected = new TreeMap<>();
        expected.put(166, MarkerIcon.MULTIPLE_EVENTS.iconRes);
        expected.put(500, MarkerIcon.KILL.iconRes);
        assertEquals(expected, markers(kinds));
    }

    @Test
    public void victoryAndEndTogetherShowTheVictoryMarker() {
        Map<Long, GameEvent.EventKind> kinds = new HashMap<>();
        kinds.put(20000L, GameEvent.EventKind.END);
        // VICTORY lies 600 ms after END and shares its marker, which shows VICTORY at 20600 ms:
        // 20600 / 60 = 343.
        kinds.put(20600L, GameEvent.EventKind.VICTORY);
        kinds.put(40000L, GameEvent.EventKind.END);

        Map<Integer, Integer> expected = new TreeMap<>();
        expected.put(343, MarkerIcon.VICTORY.iconRes);
        expected.put(666, MarkerIcon.END.iconRes);
        assertEquals(expected, markers(kinds));
    }
}
