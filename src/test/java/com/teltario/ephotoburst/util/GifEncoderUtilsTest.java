/*
 * Robolectric tests, with native graphics so that Bitmap writes and reads real JPEGs, for
 * GifEncoderUtils.startEncode. One checks the size in the GIF header against the frame's size,
 * rotation and cap. The other checks the return codes and listener events for bad input.
 */
package com.teltario.ephotoburst.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifEncoderUtilsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<Integer> mEvents = new ArrayList<>();
    private final GifEncoderUtils.OnGifEncodeListener mListener = new GifEncoderUtils.OnGifEncodeListener() {
        @Override
        public void onStartEncode(int total) {
            // A start event is stored negated, so -3 reads as encoding started for three frames.
            mEvents.add(-total);
        }

        @Override
        public void onEncodingProgress(int processed) {
            mEvents.add(processed);
        }
    };

    // Frames are capped at 1280x720 landscape / 720x1280 portrait (after rotation) keeping the
    // aspect ratio, but only when both sides exceed the cap.
    @Test
    public void gifSizeFollowsTheRotatedFrameAndTheCap() throws Exception {
        // 6000x800 exceeds 1280x720 on both sides, giving width 1280 and height 800 * 1280 / 6000
        // = 170. At 90 degrees 1400x1300 becomes 1300x1400 against 720x1280, giving width 720 and
        // height 1400 * 720 / 1300 = 775.
        assertSize(6000, 800, 0, 1280, 170);
        assertSize(1400, 1300, 90, 720, 775);
        assertSize(1400, 100, 0, 1400, 100);
        assertSize(100, 1400, 0, 100, 1400);
        assertSize(100, 1400, 270, 1400, 100);
    }

    @Test
    public void failureCodes() throws Exception {
        String good = jpeg("good.jpg", 32, 24);
        String dest = new File(mContext.getFilesDir(), "f.gif").getPath();
        File text = new File(mContext.getFilesDir(), "text.jpg");
        Files.write(text.toPath(), "not a jpeg".getBytes());
        String missing = new File(mContext.getFilesDir(), "missing.jpg").getPath();

        // A missing first frame or an empty list gives -2 before any event. Text as the first
        // frame gives -3 after a start of 2. A bad middle frame gives -2 after a start of 3 and
        // one frame of progress. An unwritable path gives -1 after a start of 1.
        assertEquals(-2, encode(dest, 0, missing, good));
        assertEquals(-2, encode(dest, 0));
        assertEquals(Arrays.asList(), mEvents);
        assertEquals(-3, encode(dest, 0, text.getPath(), good));
        assertEquals(-2, encode(dest, 0, good, text.getPath(), good));
        assertEquals(-1, encode(new File(mContext.getFilesDir(), "no/dir/f.gif").getPath(), 0, good));
        // The failed destination's folder is not created.
        assertFalse(new File(mContext.getFilesDir(), "no").exists());
        assertEquals(Arrays.asList(-2, -3, 1, -1), mEvents);
    }

    private void assertSize(int w, int h, int orientation, int gifW, int gifH) throws Exception {
        File dest = new File(mContext.getFilesDir(), "size.gif");
        assertEquals(1, encode(dest.getPath(), orientation, jpeg("big.jpg", w, h)));
        byte[] b = Files.readAllBytes(dest.toPath());
        String at = w + "x" + h + "@" + orientation;
        // The GIF logical screen width and height are little-endian 16-bit values at bytes 6 to 9.
        assertEquals(at, gifW, (b[6] & 0xff) | (b[7] & 0xff) << 8);
        assertEquals(at, gifH, (b[8] & 0xff) | (b[9] & 0xff) << 8);
    }

    private int encode(String dest, int orientation, String... images) {
        return GifEncoderUtils.startEncode(mContext, new ArrayList<>(Arrays.asList(images)), 0, 100,
                dest, orientation, System.currentTimeMillis(), mListener);
    }

    private String jpeg(String name, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        File f = new File(mContext.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }
}
