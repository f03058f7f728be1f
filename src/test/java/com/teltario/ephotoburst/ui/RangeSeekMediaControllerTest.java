/*
 * Robolectric tests that drive the editor's range controller through its real layout. Each test
 * calls open first to inflate the layout, register a fake clip with the shadow media player and
 * attach a prepared player. It then clicks, drags or runs the main looper, and checks the range,
 * the player's position and state, or listener calls. Range values run from 0 to 1000 of the clip,
 * so 500 of a 10000 ms clip is 5000 ms.
 */
package com.teltario.ephotoburst.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.ephotoburst.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RangeSeekMediaControllerTest {
    private Activity activity;
    private RangeSeekMediaController controller;
    private MediaPlayer player;

    private void open(int durationMs) throws Exception {
        ActivityController<Activity> ac = Robolectric.buildActivity(Activity.class).create();
        activity = ac.get();
        activity.setContentView(R.layout.activity_slowmotion_editor);
        // visible() attaches the window so the views get laid out; dragHandle needs the seek bar's
        // real width and height.
        ac.start().resume().visible();
        controller = activity.findViewById(R.id.activity_slowmotion_editor_controller);
        // The key matches the path set on the player below, and the 0 preparation delay lets
        // prepare() finish at once with durationMs as the clip length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip.mp4"),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // The shadow has no playback params; a device player keeps them.
        player = new MediaPlayer() {
            private PlaybackParams params = new PlaybackParams().setSpeed(1f);

            @Override
            public PlaybackParams getPlaybackParams() {
                return params;
            }

            @Override
            public void setPlaybackParams(PlaybackParams p) {
                params = p;
            }
        };
        player.setDataSource("clip.mp4");
        player.prepare();
        controller.setMediaPlayer(player);
    }

    /** Drags the range handle at value from to value to, as a finger would. */
    private void dragHandle(boolean left, float from, float to) {
        RangeSeekbar bar = controller.getRangeSeekBar();
        int thumb = activity.getResources().getDimensionPixelSize(R.dimen.trimmer_thumb_width);
        // The track lies one thumb width inside each padding, so a value v sits at trackLeft + v /
        // 1000 * trackWidth.
        float trackLeft = bar.getPaddingLeft() + thumb;
        float trackWidth = bar.getWidth() - bar.getPaddingRight() - thumb - trackLeft;
        // Each handle sits half a thumb outside the value it marks: to its left for the left
        // handle, to its right for the right one.
        float offset = left ? -thumb / 2f : thumb / 2f;
        float x0 = trackLeft + from / 1000 * trackWidth + offset;
        float x1 = trackLeft + to / 1000 * trackWidth + offset;
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y, 0));
        // Runs the work posted to the main looper, so the asserts see the seek and the text
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editorLayoutControllerPlaysPausesAndMovesTheRange() throws Exception {
        open(10000);
        ImageView button = activity.findViewById(R.id.media_controller_pause);

        button.performClick();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.asus_ic_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.asus_ic_play, shadowOf(button.getDrawable()).getCreatedFromResId());

        // The drag starts at 333, where the left edge begins; the right edge keeps its 666.
        dragHandle(true, 333, 500);

        assertArrayEquals(new int[]{500, 666}, controller.getRange());
        // Moving the left edge seeks to the new start: 500 / 1000 * 10000 ms = 5000 ms.
        assertEquals(5000, player.getCurrentPosition());
        assertEquals("00:05", ((TextView) activity.findViewById(R.id.media_controller_current_time)).getText().toString());
        assertEquals("00:10", ((TextView) activity.findViewById(R.id.media_controller_total_time)).getText().toString());
        assertFalse(player.isPlaying());
    }

    @Test
    public void handleDragKeepsTheGapAndResumesPlayback() throws Exception {
        open(10000);
        controller.getRangeSeekBar().setGap(200).apply();
        controller.play();

        // The right edge is dragged toward 400 but stops at 333 + 200 = 533 to keep the gap; the
        // player seeks there, 533 * 10 = 5330 ms, and keeps playing.
        dragHandle(false, 666, 400);

        assertArrayEquals(new int[]{333, 533}, controller.getRange());
        assertEquals(5330, player.getCurrentPosition());
        assertTrue(player.isPlaying());
    }

    @Test
    public void aClipShorterThanThreeMinimumRangesGetsTheCentredRangeItShows() throws Exception {
        open(2000);
        // 1000 ms is half of the 2000 ms clip, or 500 thousandths; once play has run, the range is
        // that span centred, 250 to 750.
        controller.setMinRange(1000);

        controller.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertArrayEquals(new int[]{250, 750}, controller.getRange());
    }

    @Test
    public void rangeFromJsonRoundTripsAndBoundsTheSeekThumb() throws Exception {
        open(10000);
        String json = "[{\"KEY_JSON_RANGE_MIN\":100,\"KEY_JSON_RANGE_MAX\":900}]";

        controller.setRange(new JSONArray(json));

        assertArrayEquals(new int[]{100, 900}, controller.getRange());
        assertEquals(json, controller.getJsonArrayRange().toString());
        RangeSeekbar bar = controller.getRangeSeekBar();
        // Only a seek past the maximum is out of range: 950 is, while 900 itself is not.
        bar.setSeekProgress(950);
        assertTrue(bar.isSeekOutOfRange());
        bar.setSeekProgress(900);
        assertFalse(bar.isSeekOutOfRange());
    }

    @Test
    public void playingThroughTheRangeStartsAndEndsItOnce() throws Exception {
        open(9000);
        int[] calls = new int[2];
        controller.setOnRangeActionListener(new RangeSeekMediaController.RangeActionListener() {
            @Override
            public void onRangeEnded() {
                calls[1]++;
            }

            @Override
            public void onRangeStarted() {
                calls[0]++;
            }
        });

        controller.play();
        // After 4 s the range has started once without ending, and its action is active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertArrayEquals(new int[]{1, 0}, calls);
        assertTrue(controller.isRangeActionActive());
        // 10 s in all passes the end of the 9000 ms clip, so the range ends once and playback
        // stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));

        assertArrayEquals(new int[]{1, 1}, calls);
        assertFalse(player.isPlaying());
    }
}
