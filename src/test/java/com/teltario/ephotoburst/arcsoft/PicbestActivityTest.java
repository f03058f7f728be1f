/*
 * Runs PicbestActivity under Robolectric with native graphics, so JPEG encoding, decoding and
 * pixel reads are real, and with a shadow for the NV21 YuvImage. writeBurst saves five 160 x 120
 * grey frames, each with a square patch whose colour changes from frame to frame or stays red.
 * startFromCamera launches the activity the way the camera intent does, naming the burst folder,
 * file prefix, count, orientation, size and location. Tests then poll the main looper until the
 * patch's mark appears and check where it sits, the strip of faces, the picture shown, and the
 * saved file's folder, name, pixels, Exif comment, MediaStore row and the burst's removal. Other
 * tests cover low free space, no face found, the cancel dialog, a missing first frame, stale URIs,
 * a denied permission and URI input.
 */
package com.teltario.ephotoburst.arcsoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowNv21YuvImage.class)
public class PicbestActivityTest {
    /**
     * Frame size, drawn by writeBurst and passed as the width and height extras.
     */
    private static final int W = 160;
    private static final int H = 120;
    // The "face": x 24..72, y 48..96 of each frame, a new colour in every frame.
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA};

    private Application mApp;
    private File mCamera;
    private File mBurst;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Device.grantStorage(mApp);
        Device.installMediaStore();
        // Registers a large free block count for external storage so the save's space check
        // passes; the low-space test registers small counts over it.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        mCamera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The burst folder sits inside the camera folder; successful saves must remove it.
        mBurst = new File(mCamera, "burst_1");
        mBurst.mkdirs();
    }

    private File[] writeBurst(boolean changing) throws IOException {
        File[] files = new File[5];
        for (int k = 0; k < 5; k++) {
            Bitmap bm = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            bm.eraseColor(Color.GRAY);
            Paint paint = new Paint();
            paint.setColor(changing ? COLORS[k] : COLORS[0]);
            new Canvas(bm).drawRect(24, 48, 72, 96, paint);
            // Names run BURST_001 to BURST_005, matching the "/BURST" prefix and count 5 in the
            // intent; the "00" only holds for up to nine frames.
            files[k] = new File(mBurst, "BURST_00" + (k + 1) + ".jpg");
            try (FileOutputStream out = new FileOutputStream(files[k])) {
                // Quality 100 keeps the JPEG colours close enough for near().
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        }
        return files;
    }

    private PicbestActivity startFromCamera(int orientation) {
        // ImageCount goes as a string; the latitude is later looked up in the saved picture's
        // MediaStore row.
        Intent intent = new Intent("com.teltario.camera.burst.action")
                .setClass(mApp, PicbestActivity.class)
                .putExtra("BurstFolder", mBurst.getPath()).putExtra("ImageCount", "5")
                .putExtra("ImagePrefixPath", mBurst.getPath() + "/BURST")
                .putExtra("orientation", orientation).putExtra("width", W).putExtra("height", H)
                .putExtra("latitude", 25.5d).putExtra("longitude", 121.5d);
        return Robolectric.buildActivity(PicbestActivity.class, intent).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep and a main looper idle; the final assert fails the
        // test on timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View waitForMark(PicbestActivity activity) throws InterruptedException {
        RelativeLayout layout = activity.findViewById(R.id.relativelayout); // the face bar, then marks
        // Two children mean the face bar plus exactly one mark, so child 1 is the mark.
        waitFor(() -> layout.getChildCount() == 2);
        return layout.getChildAt(1);
    }

    private static boolean near(int expected, int actual) {
        // Shifts 0, 8 and 16 compare the blue, green and red bytes; alpha is ignored. Each must
        // differ by less than 40: RED against 0xFFE01008 differs by 31, 16 and 8, so it counts as
        // near.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) >= 40) {
                return false;
            }
        }
        return true;
    }

    private static int shownPixel(PicbestActivity activity, int x, int y) {
        ImageView shown = activity.findViewById(R.id.picbest_background);
        // Reads the shown bitmap in picture coordinates, not screen ones; (48, 72) is the centre
        // of the patch at x 24..72, y 48..96.
        return ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(x, y);
    }

    /** The mark covers rect l,t,r,b of a w x h picture fitted to the display (give or take 6 px). */
    private static void assertMarkOver(PicbestActivity activity, View mark, int w, int h,
            int l, int t, int r, int b) {
        Display d = activity.getWindowManager().getDefaultDisplay();
        // s is the largest scale that fits the picture inside the display, and x0, y0 centre it: a
        // 160 x 120 picture on a 480 x 800 display gives s = 3, x0 = 0 and y0 = (800 - 360) / 2 =
        // 220.
        float s = Math.min((float) d.getWidth() / w, (float) d.getHeight() / h);
        float x0 = (d.getWidth() - w * s) / 2;
        float y0 = (d.getHeight() - h * s) / 2;
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mark.getLayoutParams();
        // Checks left, top, right (left + width) and bottom (top + height) with the 6 px allowance
        // scaled by s.
        assertEquals(x0 + l * s, p.leftMargin, 6 * s);
        assertEquals(y0 + t * s, p.topMargin, 6 * s);
        assertEquals(x0 + r * s, p.leftMargin + p.width, 6 * s);
        assertEquals(y0 + b * s, p.topMargin + p.height, 6 * s);
    }

    @Test
    public void cameraBurst_pickThirdFaceAndSave() throws Exception {
        writeBurst(true);
        PicbestActivity activity = startFromCamera(0);
        View mark = waitForMark(activity);
        assertMarkOver(activity, mark, W, H, 24, 48, 72, 96);
        // Before any pick, the first frame's red patch is shown.
        assertTrue(near(Color.RED, shownPixel(activity, 48, 72)));

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mark.getLayoutParams();
        // A down event at the mark's centre opens the strip of faces.
        activity.findViewById(R.id.framelayout).dispatchTouchEvent(MotionEvent.obtain(0, 0,
                MotionEvent.ACTION_DOWN, p.leftMargin + p.width / 2f, p.topMargin + p.height / 2f, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.horizontalscrollview).getVisibility());
        int[] faces = {R.id.people_face_0, R.id.people_face_1, R.id.people_face_2,
                R.id.people_face_3, R.id.people_face_4};
        // The strip holds one face per frame in frame order, so face k shows COLORS[k].
        for (int k = 0; k < 5; k++) {
            ImageView face = activity.findViewById(faces[k]);
            assertEquals(View.VISIBLE, face.getVisibility());
            Bitmap bm = ((BitmapDrawable) face.getDrawable()).getBitmap();
            assertTrue(near(COLORS[k], bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2)));
        }

        activity.findViewById(R.id.people_face_2).performClick();
        // The background changes asynchronously, so the test waits until the third frame's blue
        // patch is shown.
        waitFor(() -> near(Color.BLUE, shownPixel(activity, 48, 72)));

        shadowOf(activity).clickMenuItem(R.id.piclear_done);
        waitFor(activity::isFinishing);
        String path = shadowOf(activity).getResultIntent().getStringExtra("FILE_PATH");
        // Compares canonical paths so two spellings of the same folder still match.
        assertEquals(mCamera.getCanonicalPath(), new File(path).getParentFile().getCanonicalPath());
        // The name is "P_", eight digits, an underscore, six digits and "_AS.jpg", saved in the
        // camera folder.
        assertTrue(path.matches(".*/P_\\d{8}_\\d{6}_AS\\.jpg"));
        Bitmap out = BitmapFactory.decodeFile(path);
        // Blue patch from the third frame, with grey at (120, 20), outside the patch.
        assertTrue(near(Color.BLUE, out.getPixel(48, 72)));
        assertTrue(near(Color.GRAY, out.getPixel(120, 20)));
        assertEquals("ZenUI;PixelMasterCamera;AllSmilesMode",
                new ExifInterface(path).getAttribute(ExifInterface.TAG_USER_COMMENT));
        // Exactly one MediaStore row has this path and the latitude from the intent.
        assertEquals(1, mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, "_data = ? AND latitude = 25.5", new String[]{path}, null).getCount());
        assertFalse(mBurst.exists());
    }

    @Test
    public void save_tooLittleFreeSpace_toastsAndWritesNothing() throws Exception {
        writeBurst(true);
        // Leaves 100 available blocks against the earlier 100000, too few for the save.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100, 100);
        PicbestActivity activity = startFromCamera(0);
        waitForMark(activity);
        shadowOf(activity).clickMenuItem(R.id.piclear_done);
        ShadowLooper.idleMainLooper();
        assertEquals(mApp.getString(R.string.internal_full), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The camera folder still holds only burst_1, and the burst keeps all five frames.
        assertEquals(1, mCamera.list().length);
        assertEquals(5, mBurst.list().length);
    }

    @Test
    public void save_noFaceFound_savesFirstFrameUpright() throws Exception {
        // Identical frames with orientation 90: the activity reports picbest_no_object and saves
        // the first frame turned upright.
        writeBurst(false);
        PicbestActivity activity = startFromCamera(90);
        TextView message = activity.findViewById(R.id.picbest_message);
        waitFor(() -> mApp.getString(R.string.picbest_no_object).contentEquals(message.getText()));
        shadowOf(activity).clickMenuItem(R.id.piclear_done);
        waitFor(activity::isFinishing);
        Bitmap out = BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getStringExtra("FILE_PATH"));
        // Turning swaps the sides: the saved picture is 120 wide and 160 high.
        assertEquals(H, out.getWidth());
        assertEquals(W, out.getHeight());
        // Turned clockwise: the face's top-left (24, 48) lands at (120 - 96, 24).
        assertTrue(near(Color.RED, out.getPixel(H - 96 + 4, 28)));
        assertFalse(mBurst.exists());
    }

    @Test
    public void cancel_asksBeforeDeletingTheBurst() throws Exception {
        writeBurst(true);
        PicbestActivity activity = startFromCamera(0);
        waitForMark(activity);
        activity.onBackPressed();
        // The negative button keeps the activity open and the burst in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        assertEquals(5, mBurst.list().length);
        shadowOf(activity).clickMenuItem(R.id.piclear_cancel);
        // The cancel menu item asks too; the positive button finishes and deletes the burst.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertFalse(mBurst.exists());
    }

    @Test
    public void start_missingFirstFrame_finishes() throws Exception {
        // Without BURST_001 the activity must finish right after setup.
        writeBurst(true)[0].delete();
        assertTrue(startFromCamera(0).isFinishing());
    }

    @Test
    public void uriArray_noLongerInMediaStore_finishes() {
        // Nothing was inserted with id 999, so this URI points at no row.
        String[] stale = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/999"};
        assertTrue(Robolectric.buildActivity(PicbestActivity.class,
                new Intent(mApp, PicbestActivity.class).putExtra("UriArray", stale)).setup().get().isFinishing());
    }

    @Test
    public void start_withoutStoragePermission_goesToPermissionScreen() {
        shadowOf(mApp).denyPermissions(EPhotoUtils.getStoragePermissions());
        Intent intent = new Intent("com.teltario.camera.burst.action").setClass(mApp, PicbestActivity.class);
        PicbestActivity activity = Robolectric.buildActivity(PicbestActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(PermissionSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Intent does not override equals, so this checks that the app kept the very intent that
        // launched the activity.
        assertEquals(intent, ((EPhotoAppImpl) mApp).getIntent());
    }

    @Test
    public void uriArray_readsSizeAndRotationThroughDataManager() throws Exception {
        File[] files = writeBurst(true);
        String[] uris = new String[5];
        for (int k = 0; k < 5; k++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, files[k].getPath());
            values.put(MediaStore.MediaColumns.WIDTH, W);
            values.put(MediaStore.MediaColumns.HEIGHT, H);
            values.put(MediaStore.MediaColumns.ORIENTATION, 90);
            // Each insert returns a new row URI; registerInputStream makes that URI open as the
            // frame's JPEG bytes.
            Uri uri = mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            shadowOf(mApp.getContentResolver()).registerInputStream(uri, new FileInputStream(files[k]));
            uris[k] = uri.toString();
        }
        PicbestActivity activity = Robolectric.buildActivity(PicbestActivity.class,
                new Intent(mApp, PicbestActivity.class).putExtra("UriArray", uris)).setup().get();
        // Upright (turned 90 degrees clockwise), the face sits at x 24..72, y 24..72 of 120 x 160.
        assertMarkOver(activity, waitForMark(activity), H, W, 24, 24, 72, 72);
    }
}
