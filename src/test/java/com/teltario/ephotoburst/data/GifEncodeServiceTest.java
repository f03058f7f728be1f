/*
 * Tests GifEncodeService by writing three solid-colour 64x48 JPEG frames and starting the service
 * with a ResultReceiver that records every result code. The test thread waits on a latch that is
 * released by the first code other than 2 or 3. The finished GIF is then parsed by readFrames and
 * lzw, a small GIF decoder, which checks the screen size and each frame's size, delay and pixel
 * colours. Each test also checks that the public Pictures folder holds no .gif file afterwards.
 */
package com.teltario.ephotoburst.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifEncodeServiceTest {
    /**
     * Frame i is filled with COLORS[i], so decoded frame i should match the same entry.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because a ResultReceiver built with a null handler runs onReceiveResult on
     * whichever thread sends the result, which here is the service's thread and not the test
     * thread.
     */
    private final List<Integer> mCodes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Released once, by the final code; the test thread's await in run gives the happens-before
     * edge for reading mCodes and the files.
     */
    private final CountDownLatch mDone = new CountDownLatch(1);
    private File mPictures;
    private File mOut;

    @Before
    public void setUp() {
        mPictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The folder may already exist from an earlier test, so either state is accepted.
        assertTrue(mPictures.isDirectory() || mPictures.mkdirs());
        mOut = new File(mContext.getFilesDir(), "burst.gif");
    }

    @Test
    public void encodesTheBurstIntoTheOutputGif() throws Exception {
        run(frames(), false);

        // Code 2 once, then code 3 once per frame (three times), then 1 when the encode finishes.
        assertEquals(Arrays.asList(2, 3, 3, 3, 1), mCodes);
        byte[] b = Files.readAllBytes(mOut.toPath());
        assertEquals("GIF89a", new String(b, 0, 6, "US-ASCII"));
        // The logical screen width and height are little-endian 16-bit values at bytes 6 and 8.
        assertEquals(64, u16(b, 6));
        assertEquals(48, u16(b, 8));
        List<int[]> frames = readFrames(b);
        assertEquals(3, frames.size());
        for (int i = 0; i < 3; i++) {
            int[] f = frames.get(i);
            // 200 ms from KEY_GIF_INTERVAL is stored in GIF centiseconds, which gives 20.
            assertArrayEquals(new int[] {64, 48, 20}, Arrays.copyOf(f, 3));
            for (int p = 3; p < f.length; p++) {
                for (int shift = 0; shift <= 16; shift += 8) {
                    // JPEG compression and palette reduction shift colours, so each channel may
                    // differ by up to 8; shift 0, 8 and 16 select blue, green and red.
                    assertEquals((COLORS[i] >> shift) & 0xff, (f[p] >> shift) & 0xff, 8);
                }
            }
        }
        assertNoTempGif();
    }

    @Test
    public void aMissingFrameGivesMinus2AndNoFile() throws Exception {
        ArrayList<String> paths = frames();
        // The middle frame is removed, so the encoder can read the first frame but not the second.
        assertTrue(new File(paths.get(1)).delete());

        run(paths, false);

        // Only the first frame gets its 3 before -2 is sent, and no output file is left behind.
        assertEquals(Arrays.asList(2, 3, -2), mCodes);
        assertFalse(mOut.exists());
        assertNoTempGif();
    }

    @Test
    public void cancelDuringEncodingGivesMinus1() throws Exception {
        run(frames(), true);

        // The cancel is sent during the first frame's 3 callback, so encoding stops and -1 is the
        // final code.
        assertEquals(Arrays.asList(2, 3, -1), mCodes);
        assertFalse(mOut.exists());
        assertNoTempGif();
    }

    private ArrayList<String> frames() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(COLORS[i]);
            File f = new File(mContext.getFilesDir(), "frame" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                // JPEG at quality 95 keeps the solid colours close enough for the 8-per-channel
                // tolerance.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            paths.add(f.getPath());
        }
        return paths;
    }

    private void run(ArrayList<String> paths, boolean cancel) throws Exception {
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                mCodes.add(code);
                // sendBroadcastSync delivers the cancel before this callback returns, so the
                // service sees it before it starts the next frame.
                if (code == 3 && cancel) {
                    LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(new Intent("ACTION_CANCEL"));
                } else if (code != 2 && code != 3) {
                    mDone.countDown();
                }
            }
        };
        Intent intent = new Intent(mContext, GifEncodeService.class)
                .putStringArrayListExtra("KEY_INPUT_PATH_ARRAY", paths)
                .putExtra("KEY_OUTPUT_PATH", mOut.getPath())
                .putExtra("KEY_QUALITY", 0)
                .putExtra("KEY_GIF_INTERVAL", 200)
                .putExtra("KEY_RECEIVER", receiver);
        Robolectric.buildService(GifEncodeService.class, intent).create().startCommand(0, 1);
        // A 20 s limit makes a hung encode fail the test instead of blocking it.
        assertTrue(mDone.await(20, TimeUnit.SECONDS));
    }

    private void assertNoTempGif() {
        String[] left = mPictures.list((dir, name) -> name.endsWith(".gif"));
        // list returns null when the folder cannot be read, and that case counts as zero files.
        assertEquals(0, left == null ? 0 : left.length);
    }

    private static int u16(byte[] b, int p) {
        // Little-endian, for example bytes 0x40, 0x00 give 64.
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
    }

    // Each frame as {width, height, delay in cs, then every pixel's RGB}.
    private static List<int[]> readFrames(byte[] b) {
        List<int[]> frames = new ArrayList<>();
        // Six signature bytes plus the seven-byte logical screen descriptor put the global colour
        // table at offset 13.
        int global = 13;
        // When bit 0x80 of the packed byte is set, the table holds 2^(n+1) RGB triples, where n is
        // the low three bits; for example n=7 gives 3 << 8 = 768 bytes to skip.
        int p = global + ((b[10] & 0x80) != 0 ? 3 << ((b[10] & 7) + 1) : 0);
        // The latest graphic control delay is carried forward to the image that follows it.
        int delay = -1;
        // 0x3b is the GIF trailer; any other byte starts an extension (0x21) or an image
        // descriptor.
        while ((b[p] & 0xff) != 0x3b) {
            int table = global;
            if ((b[p] & 0xff) == 0x21) {
                if ((b[p + 1] & 0xff) == 0xf9) {
                    // In a graphic control extension, byte p+2 is the block size, p+3 is the
                    // packed byte, and p+4 holds the delay.
                    delay = u16(b, p + 4);
                }
                // This skips only the introducer and the label; the loop below walks the
                // extension's sub-blocks.
                p += 2;
            } else {
                int w = u16(b, p + 5);
                int h = u16(b, p + 7);
                int flags = b[p + 9] & 0xff;
                // The image descriptor is 10 bytes: separator, left, top, width, height and the
                // packed byte at p+9.
                p += 10;
                if ((flags & 0x80) != 0) {
                    // A local colour table, when present, replaces the global one for this frame
                    // only.
                    table = p;
                    p += 3 << ((flags & 7) + 1);
                }
                // This reads the minimum LZW code size, and p is left on the first data sub-block,
                // which the skip loop below passes over.
                int min = b[p++];
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                // Each sub-block is a length byte followed by that many data bytes, and a zero
                // length ends the run; the data is joined into one LZW stream.
                for (int q = p; b[q] != 0; q += (b[q] & 0xff) + 1) {
                    data.write(b, q + 1, b[q] & 0xff);
                }
                int[] idx = lzw(data.toByteArray(), min, w * h);
                int[] f = new int[3 + w * h];
                f[0] = w;
                f[1] = h;
                f[2] = delay;
                for (int i = 0; i < idx.length; i++) {
                    // Each index selects a three-byte palette entry, which is packed as 0xRRGGBB.
                    int t = table + 3 * idx[i];
                    f[3 + i] = (b[t] & 0xff) << 16 | (b[t + 1] & 0xff) << 8 | (b[t + 2] & 0xff);
                }
                frames.add(f);
            }
            // This skips the sub-blocks of the extension or image and then the zero terminator.
            while (b[p] != 0) {
                p += (b[p] & 0xff) + 1;
            }
            p++;
        }
        return frames;
    }

    /**
     * Decodes a GIF LZW stream into exactly n colour indices.
     */
    private static int[] lzw(byte[] d, int min, int n) {
        // With min=8, clear is 256, end of information is 257, and the first free code is 258;
        // codes start 9 bits wide.
        int clear = 1 << min;
        int size = min + 1;
        int avail = clear + 2;
        int old = -1;
        int bit = 0;
        int pos = 0;
        int[] prefix = new int[4096];
        int[] suffix = new int[4096];
        // One slot more than the table size, so the longest string still fits alongside the extra
        // first-character slot used for a code not yet in the table.
        int[] stack = new int[4097];
        int[] out = new int[n];
        for (int i = 0; i < clear; i++) {
            suffix[i] = i;
        }
        while (pos < n && bit + size <= d.length * 8) {
            int code = 0;
            for (int i = 0; i < size; i++, bit++) {
                // GIF packs codes starting from the least significant bit of each byte.
                code |= ((d[bit >> 3] >> (bit & 7)) & 1) << i;
            }
            // A clear code resets the code width and the next free code, and drops the previous
            // code so that no entry is added from it.
            if (code == clear) {
                size = min + 1;
                avail = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1) {
                break;
            }
            int sp = 0;
            int c = code;
            // A code equal to the next free code is the previous string followed by its own first
            // character; slot 0 is kept free for that character.
            if (code >= avail) {
                sp = 1;
                c = old;
            }
            // This walks the table back to a root code below clear, pushing suffixes; c ends as
            // the string's first character.
            while (c >= clear) {
                stack[sp++] = suffix[c];
                c = prefix[c];
            }
            stack[sp++] = c;
            if (code >= avail) {
                stack[0] = c;
            }
            // The pos < n guard keeps a final string from writing past the frame.
            while (sp > 0 && pos < n) {
                out[pos++] = stack[--sp];
            }
            // The new entry is the previous string plus the current string's first character; none
            // is added right after a clear or once 4096 codes exist.
            if (old >= 0 && avail < 4096) {
                prefix[avail] = old;
                suffix[avail++] = c;
                // The width grows when the next free code needs another bit, for example to 10
                // bits once code 512 is free, and it stops at 12.
                if (avail == 1 << size && size < 12) {
                    size++;
                }
            }
            old = code;
        }
        // A stream that ends early leaves pos short of n and fails here.
        assertEquals(n, pos);
        return out;
    }
}
