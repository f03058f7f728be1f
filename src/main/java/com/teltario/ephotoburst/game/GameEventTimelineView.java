/*
 * Draws markers for timed game events over a progress bar and highlights the ones near the
 * playback position. setData stores the duration and the events keyed by time in milliseconds, and
 * setProgressBarRect supplies where the bar sits inside this view. Markers are built only once
 * both are known: rebuildMarkers walks the event times in sorted order, groups events that lie
 * closer together than one marker's width, and adds one ImageView child per group. onLayout
 * centres each marker on the pixel for its time, and setTime tints the markers within a second of
 * the current time. With DebugFlags enabled, onDraw also paints the raw event positions and a text
 * view lists the events under the active marker.
 */
package com.teltario.ephotoburst.game;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.ephotoburst.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.teltario.ephotoburst.util.ThemeUtils;

public class GameEventTimelineView extends FrameLayout {
    private final static String TAG = "GameEventTimelineView";

    public interface Listener {
    }

    /**
     * -1 means no duration has been set yet; setData rejects values of zero or less, so markers
     * are only built once a positive duration is known.
     */
    private long duration = -1;

    /**
     * Keyed by event time in milliseconds, one event per time; setData replaces the whole map.
     */
    private Map<Long, GameEvent> events = new HashMap<>();
    /**
     * Keyed by the time a marker is drawn at, which after merging is the first time in its group,
     * or the VICTORY time of an END/VICTORY pair.
     */
    private final Map<Long, ImageView> markers = new HashMap<>();
    private Rect progressBarRect = new Rect();

    // For debug
    private final Map<Long, List<GameEvent>> eventsByTime = new HashMap<>();
    private final Paint paint = new Paint();
    private TextView debugText;

    private final int markerSize;
    private final int markerMinGap;
    private final int markerSpan;

    public GameEventTimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameEventTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        markerSize = context.getResources().getDimensionPixelSize(R.dimen.video_eventbar_marker_size);
        markerMinGap = getContext().getResources().getDimensionPixelSize(R.dimen.video_eventbar_marker_min_gap);
        // The span, in pixels, is both the width given to each marker view and the gap below which
        // neighbouring events are merged.
        markerSpan = markerMinGap + markerSize;

        setOnClickListener(this::onViewClick);

        if (DebugFlags.isEnabled()) {
            setWillNotDraw(false);  // to allow onDraw
        }
    }

    /**
     * Converts a pixel length into milliseconds of the timeline, multiplying before dividing to
     * keep precision. For example, a 40 px span on an 800 px bar for 60000 ms gives 40 * 60000 /
     * 800 = 3000 ms.
     */
    private long scaleDuration(final int lengthPx, final int barPx, final long duration) {
        return lengthPx * duration / barPx;    // in ms
    }

    /**
     * Inverse of scaleDuration, giving an offset from the bar's left edge: 15000 ms of 60000 ms on
     * an 800 px bar gives 200 px.
     */
    private int timeToPixel(long time, long duration, int width) {
        return (int) (time * width / duration);
    }

    private ImageView createMarker(long time, MarkerIcon icon) {
        ImageView marker = new ImageView(getContext());
        // The height is taken as it is now; onLayout later lays the marker out to the actual view
        // height.
        LayoutParams markerLayout = new LayoutParams(markerSize + markerMinGap, getHeight());
        marker.setLayoutParams(markerLayout);
        marker.setImageResource(icon.iconRes);
        marker.setScaleType(ImageView.ScaleType.CENTER);

        marker.setImageTintList(ColorStateList.valueOf(
                ThemeUtils.getAttrColor(getContext(), android.R.attr.colorAccent)));
        // With DST only the icon itself is drawn, so the accent tint stays hidden until
        // updateActiveMarker switches the mode to SRC_ATOP.
        marker.setImageTintMode(PorterDuff.Mode.DST);
        marker.setOnClickListener(view -> onMarkerClick(time, icon, view));
        addView(marker);
        return marker;
    }

    private void rebuildMarkers() {
        int oldCount = markers.size();

        // This also removes the old debug text view; a new one is added below when debugging is
        // enabled.
        removeAllViews();
        markers.clear();
        eventsByTime.clear();

        if (duration > 0 && !events.isEmpty() && !progressBarRect.isEmpty()) {
            // The merge distance in milliseconds that matches one marker span on screen.
            long distance = scaleDuration(markerSpan, progressBarRect.width(), duration);

            GameEvent startEvent = null;
            long startTime = -1;

            // Sort event by time
            List<Long> times = events.keySet().stream().sorted().collect(Collectors.toList());
            for (Long time : times) {
                GameEvent event = events.get(time);
                if (event == null) {
                    continue;
                }
                // Distance is measured from the group's anchor time, not from the previous event.
                // With distance 3000 and events at 0, 1000, 2500 and 4000, the events at 1000 and
                // 2500 join the marker at 0, and 4000 starts a new marker.
                if (startTime != -1 && time - startTime < distance) {
                    // Too close to the previous marker: merge
                    if (isVictoryEndPair(startEvent, event)) {
                        if (GameEvent.EventKind.VICTORY.equals(event.kind)) {
                            // Use victory icon
                            markers.remove(startTime);
                            markers.put(time, createMarker(time, event.icon));
                            startTime = time;
                            startEvent = event;
                        }
                        addEventAtTime(time, event);
                        continue;
                    }
                    // Replaces the anchor's entry with a multiple-events icon. Clearing startEvent
                    // stops a later END or VICTORY from pairing with a group that is already
                    // merged.
                    markers.put(startTime, createMarker(startTime, MarkerIcon.MULTIPLE_EVENTS));
                    addEventAtTime(startTime, event);
                    startEvent = null;
                    continue;
                }
                // Need new marker
                markers.put(time, createMarker(time, event.icon));
                addEventAtTime(time, event);
                startTime = time;
                startEvent = event;
            }

            Log.v(TAG, "createMarkers(" + markers.size() + ")=" + TextUtils.join(",", markers.keySet())
                    + ", originalMarkers(" + events.size() + ")=" + TextUtils.join(",", events.keySet()) + ", mergedDistance=" + distance + " ms");
            if (DebugFlags.isEnabled()) {
                debugText = new TextView(getContext());
                debugText.setTextColor(Color.YELLOW);
                addView(debugText);
            }
        } else {
            Log.v(TAG, "No markers created: duration=" + duration + ", timeline=" + events.size() + ", container=" + progressBarRect);
        }

        // Lays out again only when markers existed before or exist now, so that onLayout can
        // position the new children.
        if (oldCount != 0 || markers.size() != 0) {
            Log.v(TAG, "requestLayout: " + oldCount + ", " + markers.size());
            this.requestLayout();
        }
    }

    /**
     * Appends to the list for that time, creating the list on the first event.
     */
    private void addEventAtTime(long time, GameEvent event) {
        List<GameEvent> eventList = eventsByTime.get(time);
        if (eventList == null) {
            eventList = new ArrayList<>();
        }
        eventList.add(event);
        eventsByTime.put(time, eventList);
    }

    /**
     * True for END followed by VICTORY in either order; false when either event is null.
     */
    private boolean isVictoryEndPair(GameEvent startEvent, GameEvent event) {
        return startEvent != null && event != null && (
                (GameEvent.EventKind.END.equals(startEvent.kind) && GameEvent.EventKind.VICTORY.equals(event.kind)) ||
                        (GameEvent.EventKind.VICTORY.equals(startEvent.kind) && GameEvent.EventKind.END.equals(event.kind))
        );
    }

    private void onMarkerClick(long time, MarkerIcon icon, View view) {
    }

    private void onViewClick(View view) {
    }

    /**
     * Outlines the marker's span starting at its time pixel, unlike layoutMarker, which centres
     * the marker on that pixel.
     */
    private void drawMarkerBar(Canvas canvas, Long time, ImageView marker) {
        int x = timeToPixel(time, duration, progressBarRect.width());
        canvas.drawRect(progressBarRect.left + x,
                0,
                progressBarRect.left + x + markerSize + markerMinGap,
                getHeight(),
                paint);
    }

    private void layoutMarker(int markerWidth, int viewHeight, Long time, ImageView marker) {
        int x = timeToPixel(time, duration, progressBarRect.width());
        // Centres the marker on its time: with bar left 16, offset 200 and width 40, the marker
        // spans 196 to 236.
        x = progressBarRect.left + x - (markerWidth / 2);
        marker.layout(x, 0, x + markerWidth, viewHeight);
    }

    /**
     * Compares whole seconds, so a marker at 15400 ms is active while sec is 14 to 16. activeTime
     * is a mutable holder the lambda can write to; when several markers are active, the one
     * visited last in HashMap order wins.
     */
    private static void updateActiveMarker(long sec, AtomicLong activeTime, Long time, ImageView marker) {
        long timeSec = time / 1000;
        boolean active = timeSec - 1 <= sec && sec <= timeSec + 1;   // +/- 1 sec
        marker.setImageTintMode(active ? PorterDuff.Mode.SRC_ATOP : PorterDuff.Mode.DST);
        if (active) {
            activeTime.set(time);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draws a 7 px dot for every unmerged event time, alternating red and green so neighbours
        // can be told apart, then blue outlines for the merged markers.
        if (DebugFlags.isEnabled()) {
            // Debug code to verify that the timeline is drawn at the correct position
            if (duration > 0 && !events.isEmpty() && !progressBarRect.isEmpty()) {
                List<Long> times = events.keySet().stream().sorted().collect(Collectors.toList());
                final int[] colors = new int[]{Color.RED, Color.GREEN};
                int i = 0;
                for (Long time : times) {
                    paint.setColor(colors[i]);
                    paint.setStyle(Paint.Style.FILL);
                    i = ++i % 2; // 0 or 1
                    int x = timeToPixel(time, duration, progressBarRect.width());
                    canvas.drawCircle(progressBarRect.left + x, getHeight() - 7, 7, paint);
                }
                paint.setColor(Color.BLUE);
                paint.setStyle(Paint.Style.STROKE);
                markers.forEach((time, marker) -> drawMarkerBar(canvas, time, marker));
            }
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.v(TAG, "onLayout: duration=" + duration + ", markerSize=" + markers.size() + ", size=" + left + ", " + top + ", " + right + ", " + bottom);
        // super.onLayout is not called, so children are positioned only here, and only when
        // markers exist.
        if (duration > 0 && !markers.isEmpty() && !progressBarRect.isEmpty()) {
            int viewHeight = bottom - top;
            int markerWidth = markerSize + markerMinGap;

            markers.forEach((time, marker) -> layoutMarker(markerWidth, viewHeight, time, marker));

            if (debugText != null) {
                debugText.layout(0, 0, right - left, viewHeight);
            }
        }
    }

    //=========================== Public API =========================================//

    public boolean setData(long duration, final GameEventBox gameEventBox) {
        // Returns false and keeps the previous state when the duration is zero or less. Otherwise
        // it returns whether there are any events, even when no markers could be built yet.
        Log.v(TAG, "setData: duration=" + duration + ", gameEventBox=" + (gameEventBox != null) + ", container=" + progressBarRect);
        if (duration <= 0) {
            Log.d(TAG, "setData failed, duration <= 0");
            return false;
        }

        if (gameEventBox != null) {
            this.events = gameEventBox.getTimeline().getEventsByTime();
        } else {
            this.events = new HashMap<>();
        }
        this.duration = duration;

        // Markers will be built later, when setProgressBarRect receives a non-empty rectangle.
        if (progressBarRect.isEmpty()) {
            // The position will be determined later, so we can't produce any marker here.
            return !events.isEmpty();
        } else {
            rebuildMarkers();
            return !events.isEmpty();
        }
    }

    public void setListener(Listener listener) {
    }

    public void setProgressBarRect(Rect barRect) {
        // Empty or unchanged rectangles are ignored, so repeated calls with the same bar do not
        // rebuild the markers. The rectangle is copied before it is stored.
        if (!barRect.isEmpty() && !barRect.equals(progressBarRect)) {
            this.progressBarRect = new Rect(barRect);
            rebuildMarkers();
        }
    }

    public void setTime(final long time) {
        AtomicLong activeTime = new AtomicLong(-1);
        // time is in milliseconds and is truncated to whole seconds for the ±1 second match.
        final long sec = time / 1000;
        markers.forEach((markerTime, marker) -> updateActiveMarker(sec, activeTime, markerTime, marker));
        if (debugText != null) {
            debugText.setText("");
            if (activeTime.get() >= 0) {
                // Shows the events recorded under the active marker's time. A merged group lists
                // all its events, while each event of an END/VICTORY pair is listed under its own
                // time.
                List<GameEvent> gameEvents = eventsByTime.get(activeTime.get());
                if (gameEvents != null) {
                    debugText.setText(TextUtils.join(", ", gameEvents));
                }
            }
        }
    }
}
