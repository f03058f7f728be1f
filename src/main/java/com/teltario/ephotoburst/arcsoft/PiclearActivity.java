/*
 * Lets the user toggle moving objects that an engine finds across a set of burst photos, then
 * saves the resulting composite as a JPEG. onCreate loads the sources, either from a camera burst
 * folder or from content URIs, and shows the first image as a background. A background thread then
 * starts the engine, sends it the file paths and reads back the object regions, a mask and a first
 * composite. Worker threads reach the UI only through mHandler messages, and every engine call,
 * from start-up through each tap to teardown in onDestroy, runs while holding lock. Saving writes
 * the current composite, tags its EXIF, registers it with the media store, deletes the burst
 * folder and returns the file path to the caller.
 */
package com.teltario.ephotoburst.arcsoft;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.ephotoburst.R;
import com.teltario.ephotoburst.app.EPhotoApp;
import com.teltario.ephotoburst.app.EPhotoAppImpl;
import com.teltario.ephotoburst.app.PermissionSettingActivity;
import com.teltario.ephotoburst.common.BitmapUtils;
import com.teltario.ephotoburst.common.IoUtils;
import com.teltario.ephotoburst.data.MediaItem;
import com.teltario.ephotoburst.data.Path;
import com.teltario.ephotoburst.exif.ExifUtility;
import com.teltario.ephotoburst.util.AsusSystemProperties;
import com.teltario.ephotoburst.util.EPhotoUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PiclearActivity extends Activity {

    public static String TAG = PiclearActivity.class.getSimpleName();
    private static final String APP_NAME = "PixelMasterCamera";
    private static final String ZENUI_NAME = "ZenUI";
    private static final String WHAT_MODE = "SmartRemoveMode";
    private static final String SAVE_PREFIX = "P_";
    private static final String SAVE_MODE_POSTFIX = "_SR";
    /**
     * Minimum free space, 10 * 1024 * 1024 = 10485760 bytes, that saveYUVtoJpeg needs on the
     * target storage before it will write.
     */
    private static final int PHOTO_MAX_SIZE = 10 * 1024 * 1024; // 10m
    /**
     * What values for mHandler messages; each one names the UI step that must run on the main
     * thread once a worker finishes.
     */
    private static final int DISMISS_LOADING_DIALOG = 1;
    private static final int DISMISS_SAVING_DIALOG = 2;
    private static final int SHOW_RESULT_IMAGE = 3;
    /**
     * Column positions in IMAGE_PROJECTION below; they must stay in step with the order of that
     * array.
     */
    private static final int INDEX_DATE_TAKEN = 0;
    private static final int INDEX_LATITUDE = 1;
    private static final int INDEX_LONGITUDE = 2;
    private static final String[] IMAGE_PROJECTION = new String[] {
        ImageColumns.DATE_TAKEN, ImageColumns.LATITUDE, ImageColumns.LONGITUDE };
    /**
     * Mount point of the removable card, read from a system property with a default; used to tell
     * whether the burst lives on the card and to match mount and unmount broadcasts.
     */
    private final static String SDPath = AsusSystemProperties.get("ro.epad.mount_point.microsd", "/Removable/MicroSD");
    private ArcSoftPiclear mArcSoftPiclear;
    private PiclearMovingObject mMovingObject;
    private FrameLayout mFrameLayout;
    private RelativeLayout mRelativeLayout;
    private ImageView mBackground;
    private TextView mTextView;
    private Bitmap mMaskBitmap;
    private Bitmap mMaskBitmapSelect;
    private MenuItem mDoneMenu;
    private ProgressDialog loading_dialog;
    /**
     * One overlay view per detected object, placed over the background at the object's scaled
     * bounding box.
     */
    private ImageView[] mImageViewObj;
    /**
     * Latest composite from the engine in raw NV21 form; replaced after start-up and after each
     * successful tap, and saved as-is when Done is pressed.
     */
    private PiclearResultImage mResultImageManual;
    private String[] mRealPath;
    private String mBurstFolder;
    /**
     * Rotation in degrees applied to the first source image for display, and passed to the engine
     * with the paths.
     */
    private int mRotation;
    private int mDstWidth;
    private int mDstHeight;
    private int mSrcImageWidth;
    private int mSrcImageHeight;
    private int mSrcImageNum;
    private int mNumMovingObj = 0;
    private boolean mShowBars = true;
    /**
     * Offsets in screen pixels of the letterboxed composite inside the window; with mScaleRatio
     * they map touches back to image coordinates.
     */
    private int mLeftPixels;
    private int mTopPixels;
    private float mScaleRatio;
    private double mLatitude = 0.0f;
    private double mLongitude = 0.0f;
    /**
     * -1 means no capture time was found; insertContent then uses the current time.
     */
    private long mDateTaken = -1L;
    private static EPhotoApp mApp;
    private String mSavePath;
    private String mSaveTitle;
    /**
     * Per-object toggle state flipped by taps; false selects the tinted mask for that object's
     * overlay, true the plain mask.
     */
    private boolean[] mRemovedMovObj;
    private boolean[] mSelectMovObj;
    /**
     * Screen-space edges per object: row 0 top, 1 bottom, 2 left, 3 right, each indexed by object
     * number; reallocated in showMovingObj once the count is known.
     */
    private int[][] mMovingObjRect = new int[4][];
    /**
     * True from the start of engine set-up until its first result reaches the UI;
     * onConfigurationChanged skips the layout pass while it is set, because the mask bitmaps are
     * not built yet.
     */
    private boolean mIsProcessing = false;
    /**
     * Monitor held around every engine call so start-up, tap handling and teardown never overlap
     * on the engine.
     */
    private Object lock = new Object();
    private boolean mIsMicroSD = false;
    /**
     * Cleared when onCreate finds no storage permission, so onDestroy skips teardown of views,
     * engine and receiver that were never set up.
     */
    private boolean mStoragePermission = true;

    /**
     * Created on the main thread during construction, so handleMessage runs on the UI thread;
     * msg.obj, when set, is a decoded composite bitmap, or null.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bitmap bm = (Bitmap) msg.obj;
            switch (msg.what) {
                case DISMISS_LOADING_DIALOG:
                    if (loading_dialog != null &&
                        loading_dialog.isShowing()) {
                        loading_dialog.dismiss();
                    }
                    // Cleared here, on the UI thread, only after the first result has arrived, so
                    // rotation relayouts stay off until the masks exist.
                    mIsProcessing = false;
                    showMovingObj(mMovingObject, bm);
                    break;

                case DISMISS_SAVING_DIALOG:
                    if (loading_dialog != null &&
                        loading_dialog.isShowing()) {
                        loading_dialog.dismiss();
                    }

                    // arg1 carries RESULT_OK or RESULT_CANCELED from the save thread; the saved
                    // path goes back to the caller even when the save failed.
                    Intent intent = new Intent();
                    intent.putExtra("FILE_PATH", mSavePath);
                    setResult(msg.arg1, intent);
                    finish();
                    break;

                case SHOW_RESULT_IMAGE:
                    Bundle data = msg.getData();
                    // A tap that missed every object toggles the action bar and overlays instead
                    // of redrawing the image.
                    boolean isTouchObj = data.getBoolean("isTouchObj");
                    if (isTouchObj == false) {
                        PiclearActivity.this.onUserInteractionTap();
                    } else {
                        showResultImage(bm);
                    }
                    break;
            }
        }
    };

    /**
     * Builds the burst file names by appending a 1-based three-digit index, e.g. 3 and "/x/burst"
     * give "/x/burst_001.jpg", "/x/burst_002.jpg", "/x/burst_003.jpg"; 0 gives an empty array.
     */
    private String[] createImagePathArray(int imageNum, String PrefixPath) {
        String[] PathArray = new String[imageNum];
        for (int i = 1; i <= imageNum; i++) {
            String suffix = String.format("_%03d", i);
            PathArray[i - 1] = PrefixPath + suffix + ".jpg";
        }
        return PathArray;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // If storage permission is missing, checkPermission starts the permission screen and
        // finishes this one; the branch below then skips all set-up.
        checkPermission();
        if (!(EPhotoUtils.hasStoragePermission(this))) {
            mStoragePermission = false;
        } else {
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            setContentView(R.layout.asus_arcsoft_piclear_activity);

            mApp = (EPhotoApp) getApplication();
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);
            mFrameLayout = (FrameLayout) findViewById(R.id.framelayout);
            mRelativeLayout = (RelativeLayout) findViewById(R.id.relativelayout);
            mBackground = (ImageView) findViewById(R.id.piclear_background);
            mTextView = (TextView) findViewById(R.id.piclear_message);

            mArcSoftPiclear = new ArcSoftPiclear();
            // The engine cannot be used unless its library links, so the screen closes right away;
            // registerStorageEvent has not run yet in that case.
            if (!mArcSoftPiclear.linkLib()) {
                finish();
                return;
            }

            if (getIntent().hasExtra("cameraBrightness")) {
                float brightness = getIntent().getFloatExtra("cameraBrightness", 0);
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                // The extra is treated as a percentage: 50 becomes a window brightness of 0.5 on
                // the 0 to 1 scale.
                layoutParams.screenBrightness = brightness / 100;
                getWindow().setAttributes(layoutParams);
            }

            Intent intent = getIntent();
            Bitmap bmp = null;
            if (intent.getAction() != null &&
                intent.getAction().equals("com.teltario.camera.burst.action")) { // burst launched from the camera

                mBurstFolder = intent.getStringExtra("BurstFolder");
                if (mBurstFolder.startsWith(SDPath)) {
                    mIsMicroSD = true;
                }
                // The count arrives as a string extra, so a missing or non-numeric value throws
                // here.
                int ImageNum = Integer.parseInt(intent.getStringExtra("ImageCount"));
                String PrefixPath = intent.getStringExtra("ImagePrefixPath");
                mRealPath = createImagePathArray(ImageNum, PrefixPath);
                mSrcImageNum = mRealPath.length;
                mRotation = intent.getIntExtra("orientation", 0);
                mSrcImageWidth = intent.getIntExtra("width", 1024);
                mSrcImageHeight = intent.getIntExtra("height", 1024);
                mLatitude = intent.getDoubleExtra("latitude", 0.0);
                mLongitude = intent.getDoubleExtra("longitude", 0.0);

                BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                // Decodes the first frame subsampled by the helper's ratio, which keeps the
                // preview bitmap small; the full-size frames are read later by the engine from
                // their paths.
                bitmapFactoryOptions.inSampleSize = ArcSoftUtils.getScaleRatio(mSrcImageWidth, mSrcImageHeight);
                try {
                    bmp = BitmapFactory.decodeFile(mRealPath[0], bitmapFactoryOptions);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Keeps the path minus its last two parts, the file name and its folder, as the
                // save directory, e.g. "/a/b/c/d.jpg" splits into "", "a", "b", "c", "d.jpg" and
                // gives "/a/b/".
                String[] paths = mRealPath[0].split("/");
                mSavePath = "/";
                for (int i = 1; i < (paths.length - 2); i++) {
                    mSavePath += paths[i] + "/";
                }

                if (bmp == null) {
                    finish();
                    return;
                }
                if (mRotation != 0) {
                    bmp = BitmapUtils.rotateBitmap(bmp, mRotation, true);
                }

            } else { // images passed as content URIs
                // Second launch mode: the caller passes content URIs, and the first one serves as
                // the background and the source of capture metadata.
                String UriArray[] = intent.getStringArrayExtra("UriArray");
                if (UriArray == null) {
                    finish();
                    return;
                }
                mSrcImageNum = UriArray.length;
                Uri background_uri = Uri.parse(UriArray[0]);

                ContentResolver cr = getContentResolver();
                Cursor cursor = null;
                // Capture time and location come from the media store row of the first image; any
                // failure is ignored and the defaults are kept.
                try {
                    cursor = cr.query(background_uri, IMAGE_PROJECTION, null, null, null);
                    if (cursor != null && cursor.moveToNext()) {
                        mDateTaken = cursor.getLong(INDEX_DATE_TAKEN);
                        mLatitude = cursor.getDouble(INDEX_LATITUDE);
                        mLongitude = cursor.getDouble(INDEX_LONGITUDE);
                    }

                } catch (Exception excep) {

                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }

                // In this mode the result always goes to the Camera folder under DCIM on primary
                // external storage.
                mSavePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/Camera/";
                bmp = new com.teltario.ephotoburst.photoeditor.BitmapUtils(this)
                        .getBitmap(background_uri, 1024, 1024);
                if (bmp == null) {
                    finish();
                    return;
                }

                // The engine works on file paths, so each URI is resolved to a real path; only the
                // first item supplies rotation and the pixel size sent to the engine.
                mRealPath = new String[mSrcImageNum];
                for (int i = 0; i < mSrcImageNum; i++) {
                    Uri uri = Uri.parse(UriArray[i]);
                    mRealPath[i] =  EPhotoUtils.getRealPathFromURI(uri);
                    if (i == 0) {
                        Path path = mApp.getDataManager().findPathByUri(uri);
                        MediaItem mediaItem = mApp.getDataManager().getMediaObject(path);
                        mRotation = mediaItem.getRotation();
                        // Width and height are stored as strings in the item details and parsed
                        // here.
                        mSrcImageWidth = Integer.parseInt((String) mediaItem.getDetails().getDetail(MediaItem.INDEX_WIDTH));
                        mSrcImageHeight = Integer.parseInt((String) mediaItem.getDetails().getDetail(MediaItem.INDEX_HEIGHT));
                        Log.e(TAG,"mSrcImageWidth:"+mSrcImageWidth+", mSrcImageHeight:"+mSrcImageHeight);
                    }
                }
            }
            Log.d(TAG,"mSrcImageWidth:"+mSrcImageWidth+", mSrcImageHeight:"+mSrcImageHeight);
            Log.d(TAG,"mRotation = "+mRotation);
            mBackground.setImageBitmap(bmp);
            mFrameLayout.setOnTouchListener(mImageTouchListener);
            createLoadingDialog();

            // Engine start, path hand-off and object detection are slow, so they run off the UI
            // thread while the loading dialog is up; holding lock keeps a tap or onDestroy from
            // reaching the engine mid-set-up.
            new Thread(){
                public void run() {
                    synchronized(lock){
                        mIsProcessing = true;
                        mArcSoftPiclear.EngineStart();
                        sendImagePath(mRealPath, mSrcImageWidth, mSrcImageHeight, mRotation);
                        inPiclearManual(mSrcImageNum, mSrcImageWidth, mSrcImageHeight);
                    }
                }
            }.start();
            // Registered last, so an early return above leaves it unregistered; onDestroy catches
            // the IllegalArgumentException that unregistering then throws.
            registerStorageEvent();
        }
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Update ImageView when device rotates
        if (mIsProcessing == false) {
            // Re-fits the overlays to the new window size; calculateMovingObjectRect removes and
            // re-adds each view, so views are not duplicated.
            calculateMovingObjectRect(mMovingObject);
        }
    }

    /**
     * The mShowBars guard makes repeated calls no-ops, and the TextView check covers a layout
     * without the message view.
     */
    private void showBars() {
        if (!mShowBars) {
            mShowBars = true;
            getActionBar().show();
            mRelativeLayout.setVisibility(View.VISIBLE);
            if (mTextView != null) {
                mTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideBars() {
        if (mShowBars) {
            mShowBars = false;
            getActionBar().hide();
            mRelativeLayout.setVisibility(View.GONE);
            if (mTextView != null) {
                mTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggles the action bar, overlays and message together; TouchProcessThread queries the engine
     * only while the bar is showing, so a tap with bars hidden only brings them back.
     */
    public void onUserInteractionTap() {
        if (mShowBars) {
             hideBars();
        } else {
             showBars();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.asus_piclear, menu);
        // Titles are replaced with the platform OK and Cancel strings.
        menu.findItem(R.id.piclear_done).setTitle(android.R.string.ok);
        menu.findItem(R.id.piclear_cancel).setTitle(android.R.string.cancel);
        mDoneMenu = menu.findItem(R.id.piclear_done);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.piclear_cancel:
                showCancelDialog();
                break;

            case R.id.piclear_done:
                // Saves the latest composite; if the engine produced none, saveYUVtoJpeg falls
                // back to the first source image.
                saveYUVtoJpeg(mResultImageManual);
                break;
        }

        return true;
    }

    private void sendImagePath(String[] path, int width, int height, long rotate) {
        mArcSoftPiclear.sendImagePath(path, width, height, rotate);
    }

    private void inPiclearManual(int imageNum, int width, int height) {

        // Asks the engine for the moving objects, then fetches a composite for each index in turn;
        // only the last fetched result is kept as the current image.
        mMovingObject = mArcSoftPiclear.inPiclearManual(imageNum, width, height);
        if(mMovingObject != null) {
            for(int i = 0; i < mMovingObject.nObject; i++) {
                mResultImageManual = mArcSoftPiclear.resultPiclearManualByIndex(mSrcImageNum, i);
            }
        }

        // Either way DISMISS_LOADING_DIALOG is sent, with a null bitmap when there is no
        // composite, so the dialog always closes.
        if (mResultImageManual == null) {
            Message message = mHandler.obtainMessage(DISMISS_LOADING_DIALOG);
            message.obj = null;
            mHandler.sendMessage(message);
        } else {
            byte[] yuvBuffer = mResultImageManual.imgBuffer;
            int w = mResultImageManual.w;
            int h = mResultImageManual.h;
            Bitmap bm = createBitmapFromYUV(yuvBuffer, w, h);
            Message message = mHandler.obtainMessage(DISMISS_LOADING_DIALOG);
            message.obj = bm;
            mHandler.sendMessage(message);
        }
    }

    private void saveYUVtoJpeg(final PiclearResultImage resultImage) {
        Log.d(TAG,"saveYUVtoJpeg");
        // Checks free space on whichever storage holds the burst before starting; below
        // PHOTO_MAX_SIZE a toast is shown and nothing is written.
        if(mIsMicroSD){
            // check MicroSD available space.
            String SDPath = AsusSystemProperties.get("ro.epad.mount_point.microsd", "/Removable/MicroSD");
            StatFs statFs = new StatFs(SDPath);
            // available counts blocks usable by the app, while free also counts reserved blocks;
            // only available decides.
            long blockSize = statFs.getBlockSize();
            long totalSize = blockSize * statFs.getBlockCount();
            long availableSize = blockSize * statFs.getAvailableBlocks();
            long freeSize = blockSize * statFs.getFreeBlocks();
            Log.i(TAG, "MicroSD blockSize=" + blockSize + ", totalSize=" + totalSize
                + ", availableSize=" + availableSize+ ", freeSize=" + freeSize);

            if(availableSize < PHOTO_MAX_SIZE){
                Toast.makeText(PiclearActivity.this,
                    getString(R.string.sd_full), Toast.LENGTH_SHORT).show();
                return;
            }
        }else{
            String InternalPath = Environment.getExternalStorageDirectory().toString();
            StatFs statFs = new StatFs(InternalPath);
            long blockSize = statFs.getBlockSize();
            long totalSize = blockSize * statFs.getBlockCount();
            long availableSize = blockSize * statFs.getAvailableBlocks();
            long freeSize = blockSize * statFs.getFreeBlocks();
            Log.i(TAG, "Internal Storage blockSize=" + blockSize + ", totalSize=" + totalSize
                + ", availableSize=" + availableSize+ ", freeSize=" + freeSize);

            if(availableSize < PHOTO_MAX_SIZE){
                Toast.makeText(PiclearActivity.this,
                    getString(R.string.internal_full), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        createLoadingDialog();
        Thread myThread = new Thread(){
            public void run() {
                Bitmap bm = null;
                boolean saved = false;
                Date date = new Date();
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                // Title is "P_" plus the timestamp in yyyyMMdd_HHmmss form plus "_SR", and the
                // file name adds ".jpg" to the save directory.
                mSaveTitle = SAVE_PREFIX + dateFormat.format(date) + SAVE_MODE_POSTFIX;
                mSavePath += mSaveTitle + ".jpg";
                File file = new File(mSavePath);
                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(file);
                    // With no composite, the full-size first source is decoded and turned upright,
                    // since insertContent records orientation 0.
                    if (resultImage == null) {
                        bm = BitmapFactory.decodeFile(mRealPath[0]);
                        if (mRotation == 90 || mRotation == 180 || mRotation == 270) {
                            bm = BitmapUtils.rotateBitmap(bm, mRotation, true);
                        }
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    } else {
                        byte[] yuvBuffer = resultImage.imgBuffer;
                        int w = resultImage.w;
                        int h = resultImage.h;
                        Rect rect = new Rect(0, 0, w, h);
                        // The engine output is NV21, compressed at quality 100 over the full w by
                        // h rect.
                        YuvImage yuvImage = new YuvImage(yuvBuffer, ImageFormat.NV21, w, h, null);
                        yuvImage.compressToJpeg(rect, 100, outputStream);
                    }
                    // The stream is closed before the EXIF rewrite and media insert, which need
                    // the finished file; insertContent reads the size after the EXIF tags are
                    // added.
                    outputStream.close();
                    if (bm != null && !bm.isRecycled()){
                        bm.recycle();
                    }
                    setExifTag(file.getAbsolutePath());
                    insertContent(file);
                    // Source frames are deleted only after the result is written and registered;
                    // any exception before this keeps them and reports RESULT_CANCELED.
                    deleteBurstFolder();
                    saved = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    IoUtils.closeSilently(outputStream);
                }

                Message message = mHandler.obtainMessage(DISMISS_SAVING_DIALOG, saved ? RESULT_OK : RESULT_CANCELED, 0);
                mHandler.sendMessage(message);
            }
        };
        myThread.start();
    }

    /**
     * Redraws each overlay from the tinted or the plain mask, following its toggle flag, at the
     * current scale, then shows the new composite; cropping uses image coordinates, the same ones
     * the masks were scaled to.
     */
    private void showResultImage(Bitmap bm) {
        Log.d(TAG,"showResultImage");

        for(int i = 0; i < mNumMovingObj; i++) {
            PiclearMovingObject obj = mMovingObject;
            Bitmap objBmp;
            if (mRemovedMovObj[i] == false) {
                objBmp = Bitmap.createBitmap(mMaskBitmapSelect, obj.leftArray[i], obj.topArray[i], obj.rightArray[i] - obj.leftArray[i], obj.bottomArray[i] - obj.topArray[i]);
            } else {
                objBmp = Bitmap.createBitmap(mMaskBitmap, obj.leftArray[i], obj.topArray[i], obj.rightArray[i] - obj.leftArray[i], obj.bottomArray[i] - obj.topArray[i]);
            }

            Bitmap scaledobjBitmap = Bitmap.createScaledBitmap(objBmp, (int)(objBmp.getWidth() * mScaleRatio), (int)(objBmp.getHeight() * mScaleRatio), true);
            // The crop is recycled once scaled, because only the scaled copy is handed to the
            // view.
            if (objBmp != null && !objBmp.isRecycled()){
                objBmp.recycle();
            }
            mImageViewObj[i].setImageBitmap(scaledobjBitmap);
        }

        mBackground.setImageBitmap(bm);
    }

    private void showMovingObj(PiclearMovingObject obj, Bitmap bm) {

        Log.d(TAG,"showMovingObj");
        if(obj == null) {
            // No objects were found, so no overlays are built and a message is shown instead.
            mTextView.setText(R.string.piclear_no_object);
        } else {
            int w = mResultImageManual.w;
            int h = mResultImageManual.h;
            if (bm != null) {
                mBackground.setImageBitmap(bm);
            }

            // The mask comes at the engine's mask size and is scaled up to the composite size, so
            // object boxes given in composite pixels can be cropped straight from it.
            int[] maskBuffer = createMask(obj.maskBuffer);
            int maskW = obj.maskWidth;
            int maskH = obj.maskHeight;
            mMaskBitmap = Bitmap.createBitmap(maskBuffer, maskW, maskH, Bitmap.Config.ARGB_8888);
            mMaskBitmap = Bitmap.createScaledBitmap(mMaskBitmap, w, h, true);

            maskBuffer = createMaskSelect(obj.maskBuffer);
            Bitmap maskbm = Bitmap.createBitmap(maskBuffer, maskW, maskH, Bitmap.Config.ARGB_8888);
            mMaskBitmapSelect = Bitmap.createScaledBitmap(maskbm, w, h, true);
            if (maskbm != null && !maskbm.isRecycled()){
                maskbm.recycle();
            }

            // All per-object arrays are sized by the object count, and every object starts with
            // its flag set to true, drawn with the plain mask.
            mNumMovingObj = obj.nObject;
            mMovingObjRect = new int [4][mNumMovingObj];
            mImageViewObj = new ImageView[mNumMovingObj];
            mSelectMovObj = new boolean[mNumMovingObj];
            mRemovedMovObj = new boolean[mNumMovingObj];
            for(int i = 0; i < mNumMovingObj; i++) {
                mImageViewObj[i] = new ImageView(this);
                mRemovedMovObj[i] = true;
            }

            calculateMovingObjectRect(obj);
        }
    }

    /**
     * Fits the composite into the window with one ratio for both axes, then places each object's
     * overlay at its scaled box offset by the letterbox margins.
     */
    private void calculateMovingObjectRect(PiclearMovingObject obj) {
        if(obj != null) {
            Display display = getWindowManager().getDefaultDisplay();
            display.getOrientation();
            int dWidth = display.getWidth();
            int dHeight = display.getHeight();
            Log.d(TAG, "window.w " + dWidth);
            Log.d(TAG, "window.h " + dHeight);

            int w = mResultImageManual.w;
            int h = mResultImageManual.h;
            float widthRatio = (float)dWidth / w;
            float heightRatio = (float)dHeight /h;
            // The smaller ratio fits the whole image, e.g. a 1080x1920 window and a 2000x1500
            // composite give min(0.54, 1.28) = 0.54.
            mScaleRatio = Math.min(widthRatio, heightRatio);
            Log.d(TAG, "ratio " + mScaleRatio);

            for (int i = 0; i < mNumMovingObj; i++) {

                // Removing first lets this method run again on rotation without adding the same
                // view twice.
                mRelativeLayout.removeView(mImageViewObj[i]);

                mDstWidth = (int)((obj.rightArray[i] - obj.leftArray[i]) * mScaleRatio);
                mDstHeight = (int)((obj.bottomArray[i] - obj.topArray[i]) * mScaleRatio);
                Bitmap objBmp;
                if (mRemovedMovObj[i] == false) {
                    objBmp = Bitmap.createBitmap(mMaskBitmapSelect, obj.leftArray[i], obj.topArray[i], obj.rightArray[i] - obj.leftArray[i], obj.bottomArray[i] - obj.topArray[i]);
                } else {
                    objBmp = Bitmap.createBitmap(mMaskBitmap, obj.leftArray[i], obj.topArray[i], obj.rightArray[i] - obj.leftArray[i], obj.bottomArray[i] - obj.topArray[i]);
                }

                Bitmap scaledobjBitmap = Bitmap.createScaledBitmap(objBmp, (int)(objBmp.getWidth() * mScaleRatio), (int)(objBmp.getHeight() * mScaleRatio), true);
                if (objBmp != null && !objBmp.isRecycled()){
                    objBmp.recycle();
                }
                mImageViewObj[i].setImageBitmap(scaledobjBitmap);

                // Half the unused window space on each axis, e.g. (1920 - 810) / 2 = 555 pixels at
                // the top in the example above and 0 at the left.
                mLeftPixels = Math.abs((dWidth - (int)(w * mScaleRatio)) / 2);
                mTopPixels = Math.abs((dHeight - (int)(h * mScaleRatio)) / 2);
                mMovingObjRect[0][i] = (int)(obj.topArray[i] * mScaleRatio);
                mMovingObjRect[1][i] = (int)(obj.bottomArray[i] * mScaleRatio) + mTopPixels;
                mMovingObjRect[2][i] = (int)(obj.leftArray[i] * mScaleRatio);
                mMovingObjRect[3][i] = (int)(obj.rightArray[i] * mScaleRatio) + mLeftPixels;

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mDstWidth, mDstHeight);
                params.leftMargin = mLeftPixels + (int)(obj.leftArray[i] * mScaleRatio);
                params.topMargin = mTopPixels + (int)(obj.topArray[i] * mScaleRatio);

                mRelativeLayout.addView(mImageViewObj[i], params);
                Log.d(TAG, "top mMovingObjRect[0][" + i + "] " + mMovingObjRect[0][i]);
                Log.d(TAG, "bottom mMovingObjRect[1][" + i + "] " + mMovingObjRect[1][i]);
                Log.d(TAG, "left mMovingObjRect[2][" + i + "] " + mMovingObjRect[2][i]);
                Log.d(TAG, "right mMovingObjRect[3][" + i + "] " + mMovingObjRect[3][i]);
            }

            // Keeps the message text above the background in the frame.
            mFrameLayout.bringChildToFront(mTextView);
        }
    }

    /**
     * Turns an NV21 buffer into a bitmap by compressing it to an in-memory JPEG at quality 80 and
     * decoding that with the helper's sample size; returns null if compression fails.
     */
    private Bitmap createBitmapFromYUV(byte[] yuvBuffer, int w, int h) {
        Bitmap bm = null;
        Rect rect = new Rect(0, 0, w, h);
        YuvImage img = new YuvImage(yuvBuffer, ImageFormat.NV21, w, h, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (img.compressToJpeg(rect, 80, baos)) {

            BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
            bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmapFactoryOptions.inSampleSize = ArcSoftUtils.getScaleRatio(w, h);
            byte[] data = baos.toByteArray();
            bm = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapFactoryOptions);
        }
        return bm;
    }

    /**
     * Builds a new spinner dialog each time and replaces the field, so later dismiss calls affect
     * only the newest one; it cannot be cancelled by the user.
     */
    protected void createLoadingDialog() {
        loading_dialog = new ProgressDialog(this);
        loading_dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        loading_dialog.setCancelable(false);
        loading_dialog.setMessage(getString(R.string.dialog_please_wait));
        loading_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loading_dialog.show();
    }

    /**
     * Asks before leaving; OK deletes the burst frames and finishes without setResult, so the
     * caller sees RESULT_CANCELED, and Cancel only closes the dialog.
     */
    private void showCancelDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle( getString(R.string.asus_pic_cancel_title) )
                .setMessage( getString(R.string.asus_pic_cancel_message) )
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                deleteBurstFolder();
                                finish();
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                ;

        AlertDialog exitDialog = builder.create();
        exitDialog.setCancelable(false);
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.show();
    }

    /**
     * Only the camera launch mode sets mBurstFolder, so content URI sources are never deleted.
     * Each child's media store row is removed before its file, then the folder's own row in the
     * files table, then the folder itself.
     */
    private void deleteBurstFolder () {
        if (mBurstFolder != null) {
            try {
                File f = new File(mBurstFolder);
                for (File child : f.listFiles()) {
                    Log.d(TAG, "burst child path=" + child.getPath());
                    Uri childUri = EPhotoUtils.getImageUriFromPath(child.getPath());
                    if (childUri != null) {
                        Log.d(TAG, "burst child uri=" + childUri.toString());
                        mApp.getAndroidContext().getContentResolver().delete(childUri, null, null);
                    } else {
                        Log.d(TAG, "burst child uri is null");
                    }
                    child.delete();
                }
                Uri filesUri = MediaStore.Files.getContentUri("external");
                mApp.getAndroidContext().getContentResolver().delete(filesUri,"_data = ?",
                    new String[]{f.getAbsolutePath()});
                 f.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the saved JPEG in the external images table with the capture time and location
     * from the source; returns null, after a centered toast, when the insert throws
     * IllegalStateException.
     */
    private Uri insertContent(File file) {
        long now = System.currentTimeMillis();
        if (mDateTaken == -1L){
            mDateTaken = now;
        }
        ContentValues values = new ContentValues();
        values.put(ImageColumns.TITLE,          mSaveTitle);
        values.put(ImageColumns.DISPLAY_NAME,   file.getName());
        values.put(ImageColumns.MIME_TYPE,      "image/jpeg");
        values.put(ImageColumns.DATE_TAKEN,     mDateTaken);
        values.put(ImageColumns.DATE_MODIFIED,  now);
        values.put(ImageColumns.DATE_ADDED,     now);
        values.put(ImageColumns.ORIENTATION,    0);
        values.put(ImageColumns.DATA,           file.getAbsolutePath());
        values.put(ImageColumns.SIZE,           file.length());
        values.put(ImageColumns.LATITUDE,       mLatitude);
        values.put(ImageColumns.LONGITUDE,      mLongitude);

        Uri uri;
        try {
            uri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalStateException e) {
            String message = getString(R.string.err_writefile);
            Toast toast = Toast.makeText(PiclearActivity.this, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            uri = null;
        }
        return uri;
    }

    /**
     * Reads the file's EXIF, adds the three fixed strings as tags, and writes it back to the same
     * path.
     */
    private void setExifTag(String filePath) {
        ArrayList<String> inputStringList = new ArrayList<String>();
        inputStringList.add(ZENUI_NAME);
        inputStringList.add(APP_NAME);
        inputStringList.add(WHAT_MODE);
        File outputFile = new File(filePath);
        ExifUtility exif = new ExifUtility();
        exif.readExif(outputFile.getPath());
        exif.setZenCircleTags(inputStringList);
        exif.writeExif(outputFile.getPath());
    }

    /**
     * Copies the input to the output in 1024-byte chunks until read returns -1; neither stream is
     * closed here.
     */
    private void doExifStreamIO(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[1024];
        int ret = is.read(buf, 0, 1024);
        while(ret != -1) {
            os.write(buf, 0, ret);
            ret = is.read(buf, 0, 1024);
        }
    }

    /**
     * Closing a null is a no-op, and every Throwable from close is swallowed.
     */
    protected static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Turns each mask byte into a gray ARGB pixel whose alpha equals its gray level, e.g. 0x80
     * gives 0x80808080 and 0 gives a fully transparent pixel.
     */
    private int[] createMask(byte[] mask) {

        int[] result = new int[mask.length];

        for (int i = 0; i < mask.length; i++) {
            result[i] = ((mask[i] & 0XFF) << 24)
                        | ((mask[i] & 0XFF) << 16)
                        | ((mask[i] & 0XFF) << 8)
                        | (mask[i] & 0XFF);

        }

        return result;
    }

    /**
     * Same alpha as createMask, but every pixel gets one fixed RGB color, which sets the
     * toggled-off objects apart.
     */
    private int[] createMaskSelect(byte[] mask) {

        int[] result = new int[mask.length];

        for (int i = 0; i < mask.length; i++) {
            result[i] = ((mask[i] & 0XFF) << 24) | 0x00E60000 | 0x00005500 | 0x000000C9;

        }
        return result;
    }

    /**
     * Handles one tap in image coordinates; it is run by the single-thread executor, so taps are
     * processed one at a time in arrival order.
     */
    public class TouchProcessThread extends Thread {

        private int mX = -1;
        private int mY = -1;

        public TouchProcessThread( int x, int y ) {
            mX = x;
            mY = y;
        }

        public void run() {

            // -1 marks a coordinate that was never set, so nothing is done.
            if(mX == -1 || mY == -1) {
                return;
            }
            boolean bTouchObject = false;
            if (getActionBar().isShowing()) {
                synchronized (lock) {
                    // The engine returns the index of the object under the point; that object's
                    // flag is flipped and the engine's updated composite is fetched, while every
                    // other object is marked unselected.
                    int removedObject = mArcSoftPiclear.getObjectResultByPoint(mSrcImageNum, mX, mY);
                    for(int i = 0; i < mNumMovingObj; i++) {

                        if(removedObject == i) {
                            bTouchObject = true;
                            mRemovedMovObj[i] = !mRemovedMovObj[i];
                            mSelectMovObj[i] = true;
                            mResultImageManual = mArcSoftPiclear.getResultImage();
                        } else {
                            mSelectMovObj[i] = false;
                        }
                    }
                }
            }
            // Even a missed tap posts a message, so the handler can toggle the bars, as long as
            // some composite exists.
            if (mResultImageManual != null) {
                byte[] yuvBuffer = mResultImageManual.imgBuffer;
                final int w = mResultImageManual.w;
                final int h = mResultImageManual.h;
                Log.i(TAG, "w=" + w + ",h=" + h);

                Bitmap bm = createBitmapFromYUV(yuvBuffer, w, h);
                Bundle data = new Bundle();
                data.putBoolean("isTouchObj", bTouchObject);
                Message message = mHandler.obtainMessage(SHOW_RESULT_IMAGE);
                message.setData(data);
                message.obj = bm;
                mHandler.sendMessage(message);
            }
        }
    }

    private View.OnTouchListener mImageTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    float x = event.getX();
                    float y = event.getY();

                    // Undoes the letterbox offset and scale, e.g. a touch at (540, 960) with
                    // offsets 0 and 555 and ratio 0.54 maps to image point (1000, 750).
                    int newX = (int)((x - mLeftPixels) / mScaleRatio);
                    int newY = (int)((y - mTopPixels) / mScaleRatio);

                    singleThreadExecutor.execute(new TouchProcessThread(newX, newY));
                    break;
            }
            return true;
        }
    };

    /**
     * One worker thread, so tap handling never runs concurrently with itself.
     */
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        super.onDestroy();
        // shutdown stops new tap tasks; one already queued still runs.
        singleThreadExecutor.shutdown();
        if (mStoragePermission) {
            mFrameLayout.removeAllViews();
            // Engine teardown waits on lock in its own thread, so it starts only after set-up or a
            // running tap lets go, without blocking the UI thread.
            Thread myThread = new Thread() {
                public void run() {
                    synchronized(lock){
                        mArcSoftPiclear.EngineEnd();
                        mArcSoftPiclear.closeLib();
                    }
                }
            };
            myThread.start();


            try {
                unregisterStorageEvent();
                if (loading_dialog != null &&
                    loading_dialog.isShowing()) {
                    loading_dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "e:" + e);
            }
        }
    }

    /**
     * Only reacts when the burst is on the removable card and the broadcast's path equals that
     * card's mount point.
     */
    BroadcastReceiver mStorageEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri intentUri = intent.getData();
            String intentPath = intentUri.getPath();

            if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) && intentPath.equals(SDPath)) {
                Log.d(TAG, "MicroSD ACTION_MEDIA_UNMOUNTED");
                if (mIsMicroSD) {
                    mDoneMenu.setEnabled(false);
                    Drawable contentSelected = getResources().getDrawable(R.drawable.asus_sys_done);
                    // Done is disabled and its icon dimmed to (int)(255 * 0.3) = 76 alpha while
                    // the card is gone; a remount restores full alpha.
                    contentSelected.mutate().setAlpha((int)(255*0.3));
                    mDoneMenu.setIcon(contentSelected);
                    Toast.makeText(mApp.getAndroidContext(), getString(R.string.sd_unavailable), Toast.LENGTH_SHORT).show();
                }
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) && intentPath.equals(SDPath)) {
                Log.d(TAG, "MicroSD ACTION_MEDIA_MOUNTED");
                if (mIsMicroSD) {
                    mDoneMenu.setEnabled(true);
                    Drawable contentSelected = getResources().getDrawable(R.drawable.asus_sys_done);
                    contentSelected.mutate().setAlpha(255);
                    mDoneMenu.setIcon(contentSelected);
                }
            }
        }
    };

    private void registerStorageEvent() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount broadcasts carry a data URI, and a filter with no data scheme does not match
        // intents that have data, so without this line no event would arrive.
        filter.addDataScheme("file");
        registerReceiver(mStorageEventReceiver, filter);
    }

    private void unregisterStorageEvent() {
        unregisterReceiver(mStorageEventReceiver);
    }
    /**
     * Stores the launch intent on the application, then opens the permission screen and closes
     * this one when storage permission is missing.
     */
    private void checkPermission() {
        if (!(EPhotoUtils.hasStoragePermission(this))) {
            ((EPhotoAppImpl)getApplicationContext()).setIntent(getIntent());
            Intent i = new Intent();
            i.setClass(this, PermissionSettingActivity.class);
            startActivity(i);
            finish();
        }
    }
}
