package com.teltario.ephotoburst.game;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.UnknownBox;
import com.googlecode.mp4parser.FileDataSourceImpl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Game-event debugging switch (adb shell setprop log.tag.GameEvent DEBUG) and the reader of the
 * game events in a recorded video.
 */
public class DebugFlags {
    private static final String TAG = "GameEvent";

    /**
     * A game recording carries its events in a top-level MP4 box of type "game" whose payload is
     * UTF-8 JSON: an array of {"time": ms from the video start, "kind": an EventKind name}.
     */
    private static final String BOX_TYPE = "game";

    public static boolean isEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * Returns the video's events, or null when it has no game box or the box cannot be read.
     */
    public static GameEventBox loadGameEvents(Context context, Uri uri) {
        try (FileInputStream in = (FileInputStream) context.getContentResolver().openInputStream(uri);
             IsoFile isoFile = new IsoFile(new FileDataSourceImpl(in.getChannel()))) {
            for (Box box : isoFile.getBoxes()) {
                if (BOX_TYPE.equals(box.getType()) && box instanceof UnknownBox) {
                    ByteBuffer data = ((UnknownBox) box).getData().duplicate().rewind();
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);
                    JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
                    Map<Long, GameEvent> events = new HashMap<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject event = array.getJSONObject(i);
                        events.put(event.getLong("time"),
                                new GameEvent(GameEvent.EventKind.valueOf(event.getString("kind"))));
                    }
                    return new GameEventBox(events);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "loadGameEvents " + uri + ": " + e);
        }
        return null;
    }
}
