package com.teltario.ephotoburst.game;

import java.util.Map;

/**
 * The game events a recorded video carries, read by {@link DebugFlags#loadGameEvents}.
 */
public class GameEventBox {
    public static class Timeline {
        private final Map<Long, GameEvent> eventsByTime;

        Timeline(Map<Long, GameEvent> eventsByTime) {
            this.eventsByTime = eventsByTime;
        }

        /** Events keyed by their time in ms from the start of the video. */
        public Map<Long, GameEvent> getEventsByTime() {
            return eventsByTime;
        }
    }

    private final Timeline timeline;

    public GameEventBox(Map<Long, GameEvent> eventsByTime) {
        this.timeline = new Timeline(eventsByTime);
    }

    public Timeline getTimeline() {
        return timeline;
    }
}
