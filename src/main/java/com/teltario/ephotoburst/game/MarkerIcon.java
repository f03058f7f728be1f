package com.teltario.ephotoburst.game;

import com.teltario.ephotoburst.R;

/**
 * The icon a timeline marker shows: one per event kind, and one for a group of different events.
 */
public enum MarkerIcon {
    KILL(R.drawable.game_marker_kill),
    VICTORY(R.drawable.game_marker_victory),
    DEFEAT(R.drawable.game_marker_defeat),
    END(R.drawable.game_marker_end),
    MULTIPLE_EVENTS(R.drawable.game_marker_multiple);

    public final int iconRes;

    MarkerIcon(int iconRes) {
        this.iconRes = iconRes;
    }
}
