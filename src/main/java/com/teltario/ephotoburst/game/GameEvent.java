package com.teltario.ephotoburst.game;

/**
 * One event that a game recording marked on its timeline.
 */
public class GameEvent {
    public enum EventKind {
        KILL(MarkerIcon.KILL),
        VICTORY(MarkerIcon.VICTORY),
        DEFEAT(MarkerIcon.DEFEAT),
        END(MarkerIcon.END);

        final MarkerIcon icon;

        EventKind(MarkerIcon icon) {
            this.icon = icon;
        }
    }

    public final EventKind kind;
    public final MarkerIcon icon;

    public GameEvent(EventKind kind) {
        this.kind = kind;
        this.icon = kind.icon;
    }

    @Override
    public String toString() {
        return kind.name();
    }
}
