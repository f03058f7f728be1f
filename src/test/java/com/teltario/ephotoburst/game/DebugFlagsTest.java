/*
 * Checks DebugFlags.loadGameEvents on two copies of sample.mp4. One copy is plain, and the other
 * has an extra top-level box of type "game" appended, whose payload is a JSON array of timed
 * events. The plain copy must give null, and the other must give a timeline keyed by event time in
 * which each event's kind and icon follow the JSON.
 */
package com.teltario.ephotoburst.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DebugFlagsTest {
    @Test
    public void gameBoxEventsAreReadAndAVideoWithoutOneHasNone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File plain = new File(context.getFilesDir(), "plain.mp4");
        File game = new File(context.getFilesDir(), "game.mp4");
        byte[] json = "[{\"time\":1500,\"kind\":\"KILL\"},{\"time\":3000,\"kind\":\"VICTORY\"}]"
                .getBytes(StandardCharsets.UTF_8);
        try (InputStream in = getClass().getResourceAsStream("/sample.mp4");
             FileOutputStream p = new FileOutputStream(plain);
             FileOutputStream g = new FileOutputStream(game)) {
            byte[] video = in.readAllBytes();
            p.write(video);
            g.write(video);
            // The box header is a big-endian 4-byte size (ByteBuffer's default byte order) that
            // counts itself plus the payload, followed by the 4-byte type; the 60-byte JSON gives
            // a size of 68.
            g.write(ByteBuffer.allocate(8).putInt(8 + json.length).put("game".getBytes(StandardCharsets.US_ASCII)).array());
            g.write(json);
        }

        assertNull(DebugFlags.loadGameEvents(context, Uri.fromFile(plain)));
        Map<Long, GameEvent> events = DebugFlags.loadGameEvents(context, Uri.fromFile(game))
                .getTimeline().getEventsByTime();
        assertEquals(2, events.size());
        assertEquals(GameEvent.EventKind.KILL, events.get(1500L).kind);
        // The VICTORY kind in the JSON gives the VICTORY marker icon.
        assertEquals(MarkerIcon.VICTORY, events.get(3000L).icon);
    }
}
