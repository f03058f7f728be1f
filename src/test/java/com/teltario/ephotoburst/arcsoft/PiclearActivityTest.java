/*
 * Runs PiclearActivity under Robolectric with native graphics and the NV21 YuvImage shadow.
 * writeBurst saves five 80 x 60 frames over a blue-grey background, each with a red 12 x 12 block
 * that moves 14 px right from one frame to the next, or no block at all. start() launches the
 * activity with the camera burst intent and, unless it finished at once, waits for the latest
 * dialog to close. Tests check that the shown picture lacks the block at first, that tapping the
 * single outline brings it back, how taps toggle the bars, and the saved file's folder, name,
 * pixels, Exif comment and MediaStore row. Others cover a burst with nothing moving, full storage,
 * cancelling, a missing first frame, a stale URI and a denied permission.
 */
package com.teltario.ephotoburst.arcsoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.ephotoburst.R;
import com.teltario.ephotoburst.app.EPhotoAppImpl;
import com.teltario.ephotoburst.app.PermissionSettingActivity;
import com.teltario.ephotoburst.host.Device;
import com.teltario.ephotoburst.util.EPhotoUtils;
import com.teltario.ephotoburst.host.ShadowNv21YuvImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowNv21YuvImage.class)
public class PiclearActivityTest {
    /**
     * Background colour, opaque, as ARGB.
     */
    private static final int BG = 0xFF4080C0;
    /**
     * Opaque red for the moving block.
     */
    private static final int BLOCK = 0xFFFF0000;
    private final File mDir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    private final File mBurst = new File(mDir, "burst_1");
    private Activity mActivity;

    /** Five 80x60 frames, a 12x12 block at x = 6 + 14 * i, y = 24 (nowhere when still). */
    private void writeBurst(boolean moving) throws Exception {
        // The media store is set up here, so tests that write no burst set it up themselves.
        Device.installMediaStore();
        mBurst.mkdirs();
        for (int i = 0; i < 5; i++) {
            Bitmap bm = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            bm.eraseColor(BG);
            // Block i covers x 6 + 14i to 17 + 14i and y 24 to 35. Frame 0's block spans x 6..17,
            // so (12, 30) falls in it and in no other frame's block, since frame 1's starts at x
            // 20.
            for (int y = 24; moving && y < 36; y++) {
                for (int x = 6 + 14 * i; x < 18 + 14 * i; x++) {
                    bm.setPixel(x, y, BLOCK);
                }
            }
            // Names run IMG_001 to IMG_005, matching the "/IMG" prefix and count 5 in the intent.
            try (FileOutputStream out = new FileOutputStream(new File(mBurst, String.format("IMG_%03d.jpg", i + 1)))) {
                bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
    }

    private void start(boolean granted) throws Exception {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EPhotoUtils.getStoragePermissions());
        }
        Intent intent = new Intent("com.teltario.camera.burst.action")
                .putExtra("BurstFolder", mBurst.getPath()).putExtra("ImageCount", "5")
                .putExtra("ImagePrefixPath", mBurst.getPath() + "/IMG")
                .putExtra("orientation", 0).putExtra("width", 80).putExtra("height", 60);
        mActivity = Robolectric.buildActivity(PiclearActivity.class, intent).setup().get();
        // A finishing activity is not waited on; otherwise the test waits for the latest dialog to
        // close.
        if (!mActivity.isFinishing()) {
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep and a main looper idle; the final assert fails on
        // timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private Bitmap shown() {
        // Tests compare this bitmap by reference to see when a new picture has been set.
        return ((BitmapDrawable) ((ImageView) mActivity.findViewById(R.id.piclear_background)).getDrawable()).getBitmap();
    }

    private ImageView outline() {
        // Child 0 of the layout is the object's outline; the first test checks there is only one
        // child.
        return (ImageView) ((RelativeLayout) mActivity.findViewById(R.id.relativelayout)).getChildAt(0);
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        mActivity.findViewById(R.id.framelayout).dispatchTouchEvent(
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Taps the middle of the object's outline, where the screen shows it. */
    private void tapObject() {
        ImageView v = outline();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        tap(lp.leftMargin + lp.width / 2f, lp.topMargin + lp.height / 2f);
    }

    /** The most opaque pixel of the object's outline view. */
    private int outlineColor() {
        Bitmap bm = ((BitmapDrawable) outline().getDrawable()).getBitmap();
        int best = 0;
        for (int y = 0; y < bm.getHeight(); y++) {
            for (int x = 0; x < bm.getWidth(); x++) {
                // >>> 24 reads alpha as 0..255, where >> would sign-extend opaque pixels to a
                // negative number; the first pixel with the highest alpha is kept.
                best = bm.getPixel(x, y) >>> 24 > best >>> 24 ? bm.getPixel(x, y) : best;
            }
        }
        // Alpha above 0xC0 (192) is needed, so a faint outline fails.
        assertTrue(best >>> 24 > 0xC0);
        return best;
    }

    private static boolean near(int c, int expected) {
        for (int s = 0; s <= 16; s += 8) {
            // Same per-channel check as elsewhere, alpha ignored, but a difference of exactly 40
            // still passes here.
            if (Math.abs(((c >> s) & 0xFF) - ((expected >> s) & 0xFF)) > 40) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void removesTheMovingBlockAndSavesItPutBack() throws Exception {
        writeBurst(true);
        start(true);
        // At first (12, 30) shows background: frame 0's block has been removed from the picture.
        assertTrue(near(shown().getPixel(12, 30), BG));
        assertEquals(1, ((RelativeLayout) mActivity.findViewById(R.id.relativelayout)).getChildCount());

        Bitmap before = shown();
        tapObject();
        // Waits for a new bitmap, then expects frame 0's block back at (12, 30).
        await(() -> shown() != before);
        assertTrue(near(shown().getPixel(12, 30), BLOCK));

        // Registers plenty of free space before Done so the save is not refused.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        shadowOf(mActivity).clickMenuItem(R.id.piclear_done);
        await(mActivity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        String path = shadowOf(mActivity).getResultIntent().getStringExtra("FILE_PATH");
        assertEquals(mDir, new File(path).getParentFile());
        // The name is "P_", eight digits, an underscore, six digits and "_SR.jpg".
        assertTrue(new File(path).getName().matches("P_\\d{8}_\\d{6}_SR\\.jpg"));
        assertTrue(near(BitmapFactory.decodeFile(path).getPixel(12, 30), BLOCK));
        assertEquals("ZenUI;PixelMasterCamera;SmartRemoveMode",
                new ExifInterface(path).getAttribute(ExifInterface.TAG_USER_COMMENT));
        assertFalse(mBurst.exists());
        try (Cursor c = mActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, "_data = ?", new String[]{path}, null)) {
            // moveToFirst is true only if the saved path has at least one MediaStore row.
            assertTrue(c.moveToFirst());
        }
    }

    @Test
    public void outlineIsWhiteWhenRemovedPinkWhenKeptAndTapsElsewhereToggleTheBars() throws Exception {
        writeBurst(true);
        start(true);
        // While the object is removed its outline is white.
        assertTrue(near(outlineColor(), 0xFFFFFFFF));
        Bitmap mask = ((BitmapDrawable) outline().getDrawable()).getBitmap();
        // The outline bitmap is transparent at its centre, so only the edge is drawn.
        assertEquals(0, mask.getPixel(mask.getWidth() / 2, mask.getHeight() / 2) >>> 24);

        // A tap at (2, 2), away from the outline, hides the action bar and the layout of outlines.
        tap(2, 2);
        await(() -> !mActivity.getActionBar().isShowing());
        assertEquals(View.GONE, mActivity.findViewById(R.id.relativelayout).getVisibility());
        // Captured while the bars are hidden, so the reference check below sees the later change
        // to the picture.
        Bitmap before = shown();
        tapObject(); // with the bars hidden a tap only brings them back
        await(() -> mActivity.getActionBar().isShowing());
        assertTrue(near(shown().getPixel(12, 30), BG));

        // A second tap on the object puts the block back, turns the outline pink and keeps the
        // bars shown.
        tapObject();
        await(() -> shown() != before);
        assertTrue(near(outlineColor(), 0xFFE655C9));
        assertTrue(mActivity.getActionBar().isShowing());
    }

    @Test
    public void nothingMovingSaysSo() throws Exception {
        writeBurst(false);
        start(true);
        assertEquals(mActivity.getString(R.string.piclear_no_object),
                ((TextView) mActivity.findViewById(R.id.piclear_message)).getText().toString());
    }

    @Test
    public void fullStorageRefusesDoneAndCancelDiscardsTheBurst() throws Exception {
        writeBurst(true);
        start(true);
        // 100 blocks with 10 free and available: too little for the save.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        shadowOf(mActivity).clickMenuItem(R.id.piclear_done);
        assertEquals(mActivity.getString(R.string.internal_full), ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.isFinishing());
        assertTrue(mBurst.exists());

        shadowOf(mActivity).clickMenuItem(R.id.piclear_cancel);
        // The positive button confirms the discard, which finishes and deletes the burst.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(mActivity.isFinishing());
        assertFalse(mBurst.exists());
    }

    @Test
    public void missingFirstFrameFinishes() throws Exception {
        writeBurst(true);
        // Deleting the first frame must make the activity finish during setup.
        new File(mBurst, "IMG_001.jpg").delete();
        start(true);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void aUriNoLongerInTheMediaStoreFinishes() throws Exception {
        Device.installMediaStore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EPhotoUtils.getStoragePermissions());
        String[] stale = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/999"};
        mActivity = Robolectric.buildActivity(PiclearActivity.class,
                new Intent().putExtra("UriArray", stale)).setup().get();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void withoutStoragePermissionGoesToThePermissionScreen() throws Exception {
        writeBurst(true);
        start(false);
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PermissionSettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
        // Intent does not override equals, so this checks that the app kept the very launching
        // intent.
        assertEquals(mActivity.getIntent(), ((EPhotoAppImpl) RuntimeEnvironment.getApplication()).getIntent());
    }
}
