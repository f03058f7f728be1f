/*
 * Lets the user build one group photo from a burst of frames by choosing, for each detected face,
 * which frame's version to use. onCreate loads the first frame as a background and starts a thread
 * that initializes the native engine, passes it every frame path and runs face detection, then
 * posts the first composite to mHandler, which draws a tappable box over each face. Tapping a box
 * fills a strip with that person's candidate faces; clicking one updates mReplaceFaceIndex, and
 * the single-thread executor asks the engine for a new composite, which comes back through
 * mHandler. Done checks free space and then writes the current composite as a JPEG with EXIF tags,
 * adds it to MediaStore and deletes the burst folder; Cancel or Back does the deletion after a
 * confirmation. All engine calls hold the static lock, and onDestroy uninitializes and closes the
 * library under the same lock.
 */
package com.teltario.ephotoburst.arcsoft;

import android.annotation.SuppressLint;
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
import android.graphics.Color;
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
import android.provider.MediaStore.MediaColumns;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class PicbestActivity extends Activity {

	public static String TAG = PicbestActivity.class.getSimpleName();
	private static final String APP_NAME = "PixelMasterCamera";
	private static final String ZENUI_NAME = "ZenUI";
	private static final String WHAT_MODE = "AllSmilesMode";
	private static final String SAVE_PREFIX = "P_";
	private static final String SAVE_MODE_POSTFIX = "_AS";

	/**
	 * Minimum free bytes needed before a save starts: 10 * 1024 * 1024 = 10,485,760. If less is
	 * available, saveYUVtoJpeg shows a toast and writes nothing.
	 */
	private static final int PHOTO_MAX_SIZE = 10 * 1024 * 1024; // defined 10M
	/**
	 * Message codes for mHandler; background threads post these so that UI work happens on the
	 * main thread.
	 */
	private static final int DISMISS_LOADING_DIALOG = 1;
	private static final int DISMISS_SAVING_DIALOG = 2;

	/**
	 * UI states that mUIStatus moves through when the user taps outside the face boxes;
	 * UpdateUIStatus applies each one.
	 */
	private static final int SHOW_ACTIONBAR = 0;
	private static final int SHOW_PEOPLEBAR = 1;
	private static final int HIDE_ALL = 2;

	private static final int SHOW_RESULT_IMAGE = 3;

	/**
	 * Columns read from the first image URI in gallery mode; the INDEX_ constants below must
	 * follow this order.
	 */
	private static final String[] IMAGE_PROJECTION = new String[] {
			ImageColumns.DATE_TAKEN, ImageColumns.LATITUDE,
			ImageColumns.LONGITUDE};

	private static final int INDEX_DATE_TAKEN = 0;
	private static final int INDEX_LATITUDE = 1;
	private static final int INDEX_LONGITUDE = 2;

	/**
	 * Set in onCreate and used later for toasts, resources and the data manager; it stays null
	 * when setup is skipped for lack of permission.
	 */
	private static EPhotoApp mApp;

	private String mSavePath;
	private String mSaveTitle;
	/**
	 * File paths of the frames, in the order the engine receives them; entry 0 is also the
	 * background and the image saved when no composite exists.
	 */
	private String[] mRealPath;

	private ImageView mBackground;
	private FrameLayout mBackgroundFrameLayout;
	private RelativeLayout mBackgroundRelativeLayout;
	private TextView mTextView;

	private LinearLayout mPeopleFaceLinearLayout;
	private HorizontalScrollView mPeopleFaceScrollView;
	private ImageView[] mPeopleFaceImageView;
	// rows: top, bottom, left, right of each face rectangle on screen
	private int[][] mFaceObjRect = new int[4][];
	/**
	 * Per-face state, indexed like the engine's face arrays: whether the box is highlighted, which
	 * candidate is chosen (the whole array is sent to the engine), and the engine's best
	 * candidate.
	 */
	private ImageView[] mFaceObjImageView;
	private boolean[] mIsFaceObjSelected;
	private int[] mReplaceFaceIndex;
	private int[] mBestFaceIndex;
	/**
	 * Factor that maps source-image pixels to screen pixels; calculateFaceObjectRect sets it to
	 * fit the rotated image on the display.
	 */
	private float mScaleRatio;
	private int mDstWidth;
	private int mDstHeight;

	private int mNumFaceObj = 0;
	/**
	 * Defaults only; onCreate replaces the frame count with the real one. The strip has five
	 * thumbnail slots, so mPeopleFaceNum is the count of slots in use.
	 */
	private int mSrcImageNum = 5;
	private int mSrcImageWidth;
	private int mSrcImageHeight;
	private int mRotation;
	private int mPeopleFaceNum = 5;

	private double mLatitude = 0.0d;
	private double mLongitude = 0.0d;
	/**
	 * -1 means no capture time is known; insertContent then uses the time of saving.
	 */
	private long mDateTaken = -1;
	private MenuItem mDoneMenu;

	private int mUIStatus = SHOW_ACTIONBAR;

	/**
	 * Set true on the init thread and false when the loading dialog is dismissed; while it is
	 * true, onConfigurationChanged skips relayout because the face arrays do not exist yet.
	 */
	private boolean mIsProcessing = false;

	private ArcSoftPicbest mArcSoftPicbest;
	/**
	 * Static monitor that serializes every native engine call: init and detection, per-pick
	 * composites and teardown in onDestroy.
	 */
	private static Object lock = new Object();
	private PicbestFaceObject mFaceObject;
	/**
	 * Latest composite from the engine; background threads write it and the Done action reads it.
	 * A null value makes saving fall back to frame 0.
	 */
	private PicbestResultImage mResultImageManual;

	/**
	 * Set only in burst-intent mode; in gallery mode it stays null, so deleteBurstFolder does
	 * nothing.
	 */
	private String mBurstFolder; 
	/**
	 * True when the burst folder path starts with SDPath; it decides which volume is checked for
	 * space and whether mount events change the Done item.
	 */
	private boolean mIsMicroSD = false; 
	/**
	 * False when onCreate skipped all setup; onDestroy then skips teardown of views and the
	 * engine.
	 */
	private boolean mStoragePermission = true;
	/**
	 * Mount point of the removable card, read from a system property with a fixed default.
	 */
	private static final String SDPath = AsusSystemProperties.get("ro.epad.mount_point.microsd", "/Removable/MicroSD");


	private ProgressDialog loading_dialog;

	/**
	 * Built on the main thread, so messages from the worker threads are handled there. Every
	 * message's obj is cast to Bitmap, and null is allowed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bitmap bm = (Bitmap) msg.obj;
			switch (msg.what) {
			// Detection has finished; showFaceObj builds the face boxes from mFaceObject. bm is
			// null when no composite was produced.
			case DISMISS_LOADING_DIALOG:
				if (loading_dialog != null) {
					if (loading_dialog.isShowing()) {
						loading_dialog.dismiss();
					}
				}
				mIsProcessing = false;
				showFaceObj(mFaceObject, bm);
				break;
			// Saving has finished; arg1 is RESULT_OK or RESULT_CANCELED. By this time the save
			// thread has added the file name to mSavePath, so FILE_PATH holds the full path of the
			// saved JPEG.
			case DISMISS_SAVING_DIALOG:
				if (loading_dialog != null) {
					if (loading_dialog.isShowing()) {
						loading_dialog.dismiss();
					}
				}
				Intent intent = new Intent();
				intent.putExtra("FILE_PATH", mSavePath);
				setResult(msg.arg1, intent);
				finish();
				break;
			case SHOW_RESULT_IMAGE:
				// replaceIndex tells showResultImage which thumbnail to highlight.
				int replaceIndex = msg.getData().getInt("replaceIndex");
				showResultImage(bm, replaceIndex);
				break;
			default:
				break;
			}
		}
	};


	private View.OnTouchListener mImageTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			boolean bTouchObject = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				float x = event.getX();
				float y = event.getY();
				// In HIDE_ALL no face can be selected; the tap only falls through to bring the
				// action bar back.
				if (mUIStatus != HIDE_ALL) {
					// Hit test against the on-screen rectangles, with exclusive edges. For a box
					// with left 100, right 300, top 50 and bottom 250, a tap at (150,120) hits it
					// and a tap at x=100 misses. The box that is hit gets selected and every other
					// box is deselected.
					for (int i = 0; i < mNumFaceObj; i++) {
						if (!bTouchObject
								&& (x > mFaceObjRect[2][i] && x < mFaceObjRect[3][i])
								&& (y > mFaceObjRect[0][i] && y < mFaceObjRect[1][i])) {
							// A tap on a box that is already selected returns without any change.
							if (mIsFaceObjSelected[i]) {
								return false;
							}
							// The engine returns the candidate faces for person i; null means
							// there is nothing to offer, so the tap does nothing.
							final PicbestPeopleFaceArray pFaceArray = mArcSoftPicbest
									.getPicbestAllFace(i);
							if (pFaceArray == null) {
								return false;
							}
							bTouchObject = true;
							mIsFaceObjSelected[i] = true;
							mFaceObjImageView[i]
									.setBackgroundResource(R.drawable.asus_people_detection_select);
							Log.e(TAG, "i=" + i + ", select:"
									+ mIsFaceObjSelected[i]
									+ ", ReplaceFaceIndex:"
									+ mReplaceFaceIndex[i]);
							UpdatePeopleFace(pFaceArray);
							mUIStatus = SHOW_PEOPLEBAR;
							UpdateUIStatus(mUIStatus);
						} else {
							mIsFaceObjSelected[i] = false;
							mFaceObjImageView[i]
									.setBackgroundResource(R.drawable.asus_people_detection);
						}
					}
				}
				// A tap outside every box cycles the UI: people bar to action bar, action bar to
				// hidden, hidden to action bar.
				if (!bTouchObject) {
					if (mUIStatus == SHOW_PEOPLEBAR) {
						mUIStatus = SHOW_ACTIONBAR;
						UpdateUIStatus(mUIStatus);
					} else if (mUIStatus == SHOW_ACTIONBAR) {
						mUIStatus = HIDE_ALL;
						UpdateUIStatus(mUIStatus);
					} else if (mUIStatus == HIDE_ALL) {
						mUIStatus = SHOW_ACTIONBAR;
						UpdateUIStatus(mUIStatus);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			}
			// Returning true for ACTION_DOWN keeps the later events of the same gesture coming to
			// this listener.
			return true;
		}
	};

	/**
	 * Runs each submitted TouchProcessThread's run() one after another on a single worker, so
	 * candidate picks are processed in click order.
	 */
	private ExecutorService singleThreadExecutor = Executors
			.newSingleThreadExecutor();

	/**
	 * Passed to the executor as a Runnable and never started as its own thread. It computes the
	 * composite for one snapshot of the face choices.
	 */
	public class TouchProcessThread extends Thread {
		private int mReplaceIndex = 0;
		private int[] mReplaceFaceArray = null;

		public TouchProcessThread(int replaceIndex, int[] replaceFaceIndexArray) {
			mReplaceIndex = replaceIndex;
			// Copies the choices so that later clicks, which change mReplaceFaceIndex, cannot
			// alter this request while it waits in the queue.
			mReplaceFaceArray = new int[replaceFaceIndexArray.length];
			for (int i = 0; i < mReplaceFaceArray.length; i++) {
				mReplaceFaceArray[i] = replaceFaceIndexArray[i];
			}
		}

		@Override
		public void run() {
			// The lock is held only for the engine call; converting to a Bitmap happens outside
			// it.
			synchronized (lock) {
				mResultImageManual = mArcSoftPicbest
						.resultPicbestManual(mReplaceFaceArray);
			}
			// When the engine returns null, nothing is posted and the previous composite stays on
			// screen.
			if (mResultImageManual != null) {
				byte[] yuvBuffer = mResultImageManual.imgBuffer;
				int w = mResultImageManual.w;
				int h = mResultImageManual.h;
				Log.i(TAG, "w=" + w + ",h=" + h);
				Bitmap bm = createBitmapFromYUV(yuvBuffer, w, h);
				Bundle data = new Bundle();
				data.putInt("replaceIndex", mReplaceIndex);
				Message message = mHandler
						.obtainMessage(PicbestActivity.SHOW_RESULT_IMAGE);
				message.setData(data);

				message.obj = bm;
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Reacts only to mount and unmount events for SDPath, and only when the save target is on that
	 * card. Unmount disables Done and dims its icon to alpha 76 of 255; mount restores it to 255.
	 * mutate() keeps the alpha change from reaching other users of the same drawable.
	 */
	BroadcastReceiver mStorageEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Uri intentUri = intent.getData();
			String intentPath = intentUri.getPath();
			if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)
					&& intentPath.equals(SDPath)) {
				Log.d(TAG, "MicroSD ACTION_MEDIA_UNMOUNTED");
				if (mIsMicroSD == true) {
					mDoneMenu.setEnabled(false);
					Drawable contentSelected = getResources().getDrawable(
							R.drawable.asus_sys_done);
					contentSelected.mutate().setAlpha(76);
					mDoneMenu.setIcon(contentSelected);
					Toast.makeText(mApp.getAndroidContext(),
							getString(R.string.sd_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)
					&& intentPath.equals(SDPath)) {
				Log.d(TAG, "MicroSD ACTION_MEDIA_MOUNTED");
				if (mIsMicroSD == true) {
					mDoneMenu.setEnabled(true);
					Drawable contentSelected = getResources().getDrawable(
							R.drawable.asus_sys_done);
					contentSelected.mutate().setAlpha(255);
					mDoneMenu.setIcon(contentSelected);
				}
			}
		}
	};

	/**
	 * Builds 1-based, three-digit frame names. For example, ImageNum 3 with prefix "/x/IMG" gives
	 * "/x/IMG_001.jpg", "/x/IMG_002.jpg" and "/x/IMG_003.jpg".
	 */
	private String[] createImagePathArray(int ImageNum, String PrefixPath) {
		String[] pathArray = new String[ImageNum];
		for (int i = 1; i <= ImageNum; i++) {
			String suffix = String.format("_%03d", i);
			pathArray[i - 1] = PrefixPath + suffix + ".jpg";
		}
		return pathArray;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bitmap bmp = null;
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Without storage permission, checkPermission opens the permission screen and finishes
		// this activity, and the rest of setup is skipped.
		checkPermission();
		if (!EPhotoUtils.hasStoragePermission(PicbestActivity.this)) {
			mStoragePermission = false;
		} else {
			// Window features must be requested before setContentView, or the framework throws.
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

			setContentView(R.layout.asus_arcsoft_picbest_activity);
			mApp = (EPhotoApp) getApplication();
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayShowTitleEnabled(false);

			mBackgroundFrameLayout = (FrameLayout) findViewById(R.id.framelayout);
			mBackgroundRelativeLayout = (RelativeLayout) findViewById(R.id.relativelayout);
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(
					R.layout.asus_arcsoft_picbest_people_face_bar, null);
			mPeopleFaceScrollView = (HorizontalScrollView) view
					.findViewById(R.id.horizontalscrollview);
			mPeopleFaceLinearLayout = (LinearLayout) view
					.findViewById(R.id.linearlayout);
			// The face strip has exactly five thumbnail views, filled by index in
			// UpdatePeopleFace.
			mPeopleFaceImageView = new ImageView[5];
			mPeopleFaceImageView[0] = (ImageView) view
					.findViewById(R.id.people_face_0);
			mPeopleFaceImageView[1] = (ImageView) view
					.findViewById(R.id.people_face_1);
			mPeopleFaceImageView[2] = (ImageView) view
					.findViewById(R.id.people_face_2);
			mPeopleFaceImageView[3] = (ImageView) view
					.findViewById(R.id.people_face_3);
			mPeopleFaceImageView[4] = (ImageView) view
					.findViewById(R.id.people_face_4);
			mPeopleFaceScrollView.setVisibility(View.GONE);
			UpdatePeopleFaceBar(mPeopleFaceNum);

			mArcSoftPicbest = new ArcSoftPicbest();
			// If the native library cannot be loaded, the activity finishes before any engine
			// call.
			if (!mArcSoftPicbest.linkLib()) {
				finish();
			} else {
				if (getIntent().hasExtra("cameraBrightness")) {
					float brightness = getIntent().getFloatExtra(
							"cameraBrightness", 0);
					WindowManager.LayoutParams lp = getWindow()
							.getAttributes();
					// Converts the caller's 0–100 brightness to the window's 0–1 scale; for
					// example, 80 becomes 0.8.
					lp.screenBrightness = brightness / 100;
					getWindow().setAttributes(lp);
				}

				Intent intent = getIntent();
				// There are two launch modes: a burst intent that gives a folder, a frame count
				// and a path prefix, or a gallery launch that gives an array of content URIs.
				if (intent.getAction() != null
						&& intent.getAction().equals(
								"com.teltario.camera.burst.action")) {

					mBurstFolder = intent.getStringExtra("BurstFolder"); 
					if (mBurstFolder.startsWith(SDPath)) {
					mIsMicroSD = true;
					}

					// The frame count arrives as a string extra and is parsed here.
					int ImageNum = Integer.parseInt(intent
							.getStringExtra("ImageCount"));
					String PrefixPath = intent.getStringExtra("ImagePrefixPath");

					mRealPath = createImagePathArray(ImageNum, PrefixPath);
					mSrcImageNum = mRealPath.length;

					mRotation = intent.getIntExtra("orientation", 0);
					mSrcImageWidth = intent.getIntExtra("width", 1024);
					mSrcImageHeight = intent.getIntExtra("height", 1024);
					mLatitude = intent.getDoubleExtra("latitude", 0.0d);
					mLongitude = intent.getDoubleExtra("longitude", 0.0d);


					BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
					// The sample size from ArcSoftUtils.getScaleRatio downsamples the background
					// preview; the engine still works from the full-size files.
					bitmapFactoryOptions.inSampleSize = ArcSoftUtils
							.getScaleRatio(mSrcImageWidth, mSrcImageHeight);
					try {
						bmp = BitmapFactory.decodeFile(mRealPath[0],
								bitmapFactoryOptions);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Keeps every path component except the file name and its folder. For example,
					// "/s/DCIM/Burst/IMG_001.jpg" splits into 5 parts, the loop takes parts 1 and
					// 2, and the result is "/s/DCIM/", the parent of the burst folder.
					String []pathParts = mRealPath[0].split("/");
					mSavePath = "/";
					for(int i = 1; i < pathParts.length-2; i++) {
						mSavePath += pathParts[i]+"/";
					}
					if (bmp == null) {
						finish();
						return;
					}
					// Only the preview bitmap is rotated here; the engine is given mRotation
					// separately.
					if (mRotation != 0) {
						bmp = BitmapUtils.rotateBitmap(bmp, mRotation, true);
					}
				} else {
					String[] UriArray = intent
							.getStringArrayExtra("UriArray");
					if (UriArray == null) {
						finish();
						return;
					}
					mSrcImageNum = UriArray.length;

					Uri background_uri = Uri.parse(UriArray[0]);
					ContentResolver contentResolver = getContentResolver();
					Cursor cursor = null;
					// If the metadata query fails, the exception is ignored: the date stays -1 and
					// the coordinates stay 0.
					try {
						cursor = contentResolver.query(background_uri,
								IMAGE_PROJECTION, null, null, null);
						if (cursor != null) {
							if (cursor.moveToNext()) {
								mDateTaken = cursor.getLong(INDEX_DATE_TAKEN);
								mLatitude = cursor.getDouble(INDEX_LATITUDE);
								mLongitude = cursor.getDouble(INDEX_LONGITUDE);
							}
						}
					} catch (Exception e) {
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					// In gallery mode the result is saved to DCIM/Camera on primary external
					// storage.
					mSavePath = Environment.getExternalStorageDirectory()
							+ "/DCIM/Camera/";
					bmp = new com.teltario.ephotoburst.photoeditor.BitmapUtils(this)
							.getBitmap(background_uri, 1024, 1024);
					if (bmp == null) {
						finish();
						return;
					}

					mRealPath = new String[mSrcImageNum];
					for (int i = 0; i < mSrcImageNum; i++) {
						Uri uri = Uri.parse(UriArray[i]);
						mRealPath[i] = EPhotoUtils.getRealPathFromURI(uri);

						// Rotation and dimensions come from the first item only; the engine is
						// initialized with these for every frame.
						if (i == 0) {
							final Path path = mApp.getDataManager()
									.findPathByUri((uri));
							final MediaItem mediaItem = mApp
									.getDataManager().getMediaObject(path);

							mRotation = mediaItem.getRotation();
							mSrcImageWidth = Integer.parseInt((String) mediaItem
									.getDetails().getDetail(MediaItem.INDEX_WIDTH));
							mSrcImageHeight = Integer.parseInt((String) mediaItem
									.getDetails().getDetail(MediaItem.INDEX_HEIGHT));
							Log.e(TAG, "mSrcImageWidth:" + mSrcImageWidth
									+ ", mSrcImageHeight:" + mSrcImageHeight);
						}
					}
				}

				Log.d(TAG, "mSrcImageWidth:" + mSrcImageWidth
						+ ", mSrcImageHeight:" + mSrcImageHeight);
				Log.d(TAG, "mRotation = " + mRotation);

				mBackground = (ImageView) findViewById(R.id.picbest_background);
				mTextView = (TextView) findViewById(R.id.picbest_message);
				mBackground.setImageBitmap(bmp);
				mBackgroundFrameLayout.setOnTouchListener(mImageTouchListener);

				createLoadingDialog();
				// The engine is set up in the required order (init, then frame paths, then
				// detection) under the lock, so picks and teardown wait for it. inPicbestManual
				// ends by posting DISMISS_LOADING_DIALOG.
				Thread myThread = new Thread() {
					@Override
					public void run() {
						synchronized (lock) {
							mIsProcessing = true;
							mArcSoftPicbest.picbestInit(mSrcImageWidth,
									mSrcImageHeight);
							sendImagePath(mRealPath, mSrcImageWidth,
									mSrcImageHeight, mRotation);
							inPicbestManual(mSrcImageNum, mSrcImageWidth,
									mSrcImageHeight);

						}

					}
				};
				myThread.start();
				registerStorageEvent();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!mIsProcessing) {
			calculateFaceObjectRect(mFaceObject);
			UpdatePeopleFaceBar(mPeopleFaceNum);
		}
	}

	@SuppressLint("NewApi")
	private void UpdatePeopleFaceBar(int faceNum) {
		mBackgroundRelativeLayout.removeView(mPeopleFaceScrollView);
		Display display = getWindowManager().getDefaultDisplay();
		int dWidth = display.getWidth();
		int dHeight = display.getHeight();
		int content_width = getResources().getDimensionPixelSize(
				R.dimen.filmstrip_thumb_size);
		int grip_width = getResources().getDimensionPixelSize(
				R.dimen.filmstrip_grip_size);
		int linearLayout_width = content_width * faceNum + (faceNum + 1)
				* grip_width;
		int linearLayout_height = getResources().getDimensionPixelSize(
				R.dimen.filmstrip_content_size)
				+ getResources().getDimensionPixelSize(
						R.dimen.filmstrip_bar_size);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				((linearLayout_width > dWidth) ? linearLayout_width : dWidth),
				linearLayout_height);
		params.topMargin = dHeight - linearLayout_height;
		params.bottomMargin = 0;
		mPeopleFaceScrollView.setLayoutParams(params);

		FrameLayout.LayoutParams linear_params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		int padding = (dWidth - linearLayout_width);
		if (padding > 0) {
			linear_params.gravity = Gravity.CENTER;
		} else {
			linear_params.gravity = Gravity.CENTER_VERTICAL;
		}
		mPeopleFaceLinearLayout.setLayoutParams(linear_params);
		mBackgroundRelativeLayout.addView(mPeopleFaceScrollView, params);
	}

	/**
	 * Fills the strip with the tapped person's candidates and highlights the current choice. Slots
	 * beyond faceNum are hidden, and filling stops at the first null face.
	 */
	private void UpdatePeopleFace(final PicbestPeopleFaceArray picbestPeopleFaceArray) {
		int faceNum = picbestPeopleFaceArray.faceNum;
		final int faceIndex = picbestPeopleFaceArray.faceIndex;
		mPeopleFaceNum = faceNum;
		ResetPeopleFaceImageView(mReplaceFaceIndex[faceIndex]);
		for (int i = 0; i < mPeopleFaceImageView.length; i++) {
			mPeopleFaceImageView[i].setVisibility(View.GONE);
		}
		for (int i = 0; i < faceNum; i++) {
			mPeopleFaceImageView[i].setVisibility(View.VISIBLE);
			PicbestPeopleFace peopleFace = picbestPeopleFaceArray.peopleFaceArray[i];
			if (peopleFace == null) {
				return;
			}
			byte[] yuvBuffer = peopleFace.imgBuffer;
			int w = peopleFace.w;
			int h = peopleFace.h;
			Bitmap bm = createBitmapFromYUV(yuvBuffer, w, h);
			mPeopleFaceImageView[i].setImageBitmap(bm);
			final int replaceIndex = i;
			mPeopleFaceImageView[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The engine is asked for a new composite only when the choice actually
					// changes; the request carries the whole choice array, which the constructor
					// copies.
					if (mReplaceFaceIndex[faceIndex] != replaceIndex) {
						mReplaceFaceIndex[faceIndex] = replaceIndex;
						singleThreadExecutor.execute(new TouchProcessThread(
								mReplaceFaceIndex[faceIndex], mReplaceFaceIndex));
					}
				}
			});

		}
		UpdatePeopleFaceBar(mPeopleFaceNum);
	}

	/**
	 * The chosen slot gets a blue background with post_like_margin padding, which shows as a
	 * border; every other slot gets white with the default margin.
	 */
	private void ResetPeopleFaceImageView(int replaceIndex) {
		for (int i = 0; i < mPeopleFaceImageView.length; i++) {
			if (replaceIndex == i) {
				mPeopleFaceImageView[i].setBackgroundColor(Color
						.parseColor("#33b5e5"));
				int padding = mApp.getAndroidContext().getResources()
						.getDimensionPixelOffset(R.dimen.post_like_margin);
				mPeopleFaceImageView[i].setPadding(padding, padding, padding,
						padding);
			} else {
				mPeopleFaceImageView[i].setBackgroundColor(Color.WHITE);
				int padding = mApp
						.getAndroidContext()
						.getResources()
						.getDimensionPixelOffset(
								R.dimen.picbest_face_default_margin);
				mPeopleFaceImageView[i].setPadding(padding, padding, padding,
						padding);
			}
		}
	}

	/**
	 * Applies one UI state: the action bar, the message text, the face-box layer and the face
	 * strip are shown or hidden together.
	 */
	private void UpdateUIStatus(int status) {
		switch (status) {
		case SHOW_ACTIONBAR:
			getActionBar().show();
			if (mTextView != null) {
				mTextView.setVisibility(View.VISIBLE);
			}
			mBackgroundRelativeLayout.setVisibility(View.VISIBLE);
			mPeopleFaceScrollView.setVisibility(View.GONE);
			break;
		case SHOW_PEOPLEBAR:
			getActionBar().hide();
			if (mTextView != null) {
				mTextView.setVisibility(View.VISIBLE);
			}
			mBackgroundRelativeLayout.setVisibility(View.VISIBLE);
			mPeopleFaceScrollView.setVisibility(View.VISIBLE);
			break;
		case HIDE_ALL:
			getActionBar().hide();
			if (mTextView != null) {
				mTextView.setVisibility(View.GONE);
			}
			mBackgroundRelativeLayout.setVisibility(View.GONE);
			mPeopleFaceScrollView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.asus_piclear, menu);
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
			// Saves the latest composite; if the engine never produced one, saveYUVtoJpeg writes
			// frame 0 instead.
			saveYUVtoJpeg(mResultImageManual);
			break;
		default:
			break;
		}
		return true;
	}

	private void sendImagePath(String[] path, int width, int height, long rotate) {
		mArcSoftPicbest.sendImagePath(path, width, height, rotate);
	}

	/**
	 * Runs on the init thread inside the lock. It starts every face's choice at the engine's best
	 * candidate. The composite requested on the last iteration uses the full array; if no faces
	 * are found, a null bitmap is posted and the handler shows the no-object message.
	 */
	private void inPicbestManual(int imgNum, int width, int height) {
		mFaceObject = mArcSoftPicbest.inPicbestManual(imgNum, width, height);
		if (mFaceObject != null) {
			mReplaceFaceIndex = new int[mFaceObject.faceNum];
			for (int i = 0; i < mFaceObject.faceNum; i++) {
				Log.d(TAG, "mFaceObject.bestArray[" + i + "]="
						+ mFaceObject.bestArray[i]);
				mReplaceFaceIndex[i] = mFaceObject.bestArray[i];
				mResultImageManual = mArcSoftPicbest
						.resultPicbestManual(mReplaceFaceIndex);
			}
		}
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

	/**
	 * Checks free space as available blocks times block size on the target volume. For example,
	 * 2,000 blocks of 4,096 bytes give 8,192,000, which is below 10,485,760, so a toast appears
	 * and nothing is written. Otherwise the JPEG is written on a worker thread while the dialog is
	 * shown.
	 */
	private void saveYUVtoJpeg(final PicbestResultImage resultImage) {
		Log.d(TAG, "saveYUVtoJpeg");

		if (mIsMicroSD == true) {
			String SDPath = AsusSystemProperties.get("ro.epad.mount_point.microsd", "/Removable/MicroSD");
			StatFs statFs = new StatFs(SDPath);
			long blockSize = statFs.getBlockSize();
			long totalSize = statFs.getBlockCount()*blockSize;
			long availableSize = statFs.getAvailableBlocks()*blockSize;
			long freeSize = statFs.getFreeBlocks()*blockSize; 
			Log.i(TAG, "MicroSD blockSize=" +blockSize+ ", totalSize=" +totalSize+ ", availableSize=" +availableSize+ ", freeSize=" +freeSize);
			if (availableSize < PHOTO_MAX_SIZE){
				Toast.makeText(this, getString(R.string.sd_full), Toast.LENGTH_SHORT).show();
				return;
			}
		} else {	
			String InternalPath = Environment.getExternalStorageDirectory().toString();
			StatFs statFs = new StatFs(InternalPath);
			long blockSize = statFs.getBlockSize();
			long totalSize = statFs.getBlockCount()*blockSize;
			long availableSize = statFs.getAvailableBlocks()*blockSize;
			long freeSize = statFs.getFreeBlocks()*blockSize; 
			Log.i(TAG, "Internal Storage blockSize=" +blockSize+ ", totalSize=" +totalSize+ ", availableSize=" +availableSize+ ", freeSize=" +freeSize);
			if (availableSize < PHOTO_MAX_SIZE){
				Toast.makeText(this, getString(R.string.internal_full), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		createLoadingDialog();

		Thread myThread = new Thread() {
			@Override
			public void run() {
				Bitmap bm = null;
				boolean saved = false;
				Date date = new Date();
				DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
				// The file name follows the pattern P_yyyyMMdd_HHmmss_AS.jpg and is added to the
				// folder held in mSavePath.
				mSaveTitle = PicbestActivity.SAVE_PREFIX
						+ dateFormat.format(date)
						+ PicbestActivity.SAVE_MODE_POSTFIX;
				mSavePath += (mSaveTitle + ".jpg");
				final File file = new File(mSavePath);
				FileOutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(file);
					// With no composite, frame 0 is decoded at full size and rotated only for 90,
					// 180 or 270. Otherwise the NV21 buffer is compressed straight to JPEG at
					// quality 100.
					if (resultImage == null) {
						bm = BitmapFactory.decodeFile(mRealPath[0]);
						if (mRotation == 90 || mRotation == 180
								|| mRotation == 270) {
							bm = BitmapUtils.rotateBitmap(bm, mRotation, true);
						}
						bm.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
					} else {
						byte[] yuvBuffer = resultImage.imgBuffer;
						int w = resultImage.w;
						int h = resultImage.h;
						final Rect rect = new Rect(0, 0, w, h);
						final YuvImage img = new YuvImage(yuvBuffer,
								ImageFormat.NV21, w, h, null);
						img.compressToJpeg(rect, 100, outputStream);
					}

					// The stream is closed before the EXIF rewrite and the MediaStore insert, so
					// both see the finished file and its final size.
					outputStream.close();
					if (bm != null) {
						if (!bm.isRecycled()) {
							bm.recycle();
						}
						bm = null;
					}
					// The steps run in order: EXIF tags, then the MediaStore row (which records
					// the size after tagging), then deletion of the burst folder. saved becomes
					// true only if every step finishes without an exception.
					setExifTag(file.getAbsolutePath());
					insertContent(file);
					deleteBurstFolder(); 
					saved = true;
				} catch (Exception e) {
					e.printStackTrace();
					IoUtils.closeSilently(outputStream);
				}
				// The result is posted whether or not saving worked; the handler returns it to the
				// caller and finishes the activity.
				Message message = mHandler
						.obtainMessage(DISMISS_SAVING_DIALOG, saved ? RESULT_OK : RESULT_CANCELED, 0);
				mHandler.sendMessage(message);
			}
		};
		myThread.start();
	}

	private void showResultImage(final Bitmap bm, int replaceIndex) {
		Log.d(TAG, "showResultImage");
		ResetPeopleFaceImageView(replaceIndex);
		mBackground.setImageBitmap(bm);
	}

	/**
	 * Allocates the per-face arrays at the size the engine reports, replacing any earlier ones,
	 * and creates one box view per face before calculateFaceObjectRect uses them.
	 */
	private void showFaceObj(final PicbestFaceObject obj, final Bitmap bm) {
		Log.d(TAG, "showFaceObj");
		if (obj == null) {
			mTextView.setText(R.string.picbest_no_object);
		} else {
			if (bm != null) {
				mBackground.setImageBitmap(bm);
			}
			mNumFaceObj = obj.faceNum;
			mFaceObjRect = new int[4][mNumFaceObj];
			mFaceObjImageView = new ImageView[mNumFaceObj];
			mIsFaceObjSelected = new boolean[mNumFaceObj];
			mBestFaceIndex = new int[mNumFaceObj];
			for (int i = 0; i < mNumFaceObj; i++) {
				mFaceObjImageView[i] = new ImageView(this);
			}
			calculateFaceObjectRect(obj);
		}

	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void calculateFaceObjectRect(PicbestFaceObject obj) {
		if (obj != null) {
			Display display = getWindowManager().getDefaultDisplay();
			int dWidth = display.getWidth();
			int dHeight = display.getHeight();
			int w = mSrcImageWidth;
			int h = mSrcImageHeight;
			if (mRotation == 90 || mRotation == 270) {
				w = mSrcImageHeight;
				h = mSrcImageWidth;
			}
			float widthRatio = (float) dWidth / w;
			float heightRatio = (float) dHeight / h;
			mScaleRatio = Math.min(widthRatio, heightRatio);
			Log.d(TAG, "ratio " + mScaleRatio);
			for (int i = 0; i < mNumFaceObj; i++) {
				// Each box is removed before it is re-added, so repeated calls after configuration
				// changes do not leave duplicate views.
				mBackgroundRelativeLayout.removeView(mFaceObjImageView[i]);
				mDstWidth = (int) ((obj.rightArray[i] - obj.leftArray[i]) * mScaleRatio);
				mDstHeight = (int) ((obj.bottomArray[i] - obj.topArray[i]) * mScaleRatio);
				if (mIsFaceObjSelected[i]) {
					mFaceObjImageView[i]
							.setBackgroundResource(R.drawable.asus_people_detection_select);
				} else {
					mFaceObjImageView[i]
							.setBackgroundResource(R.drawable.asus_people_detection);
				}
				int left_pixels = Math.abs((dWidth - (int) (w * mScaleRatio)) / 2);
				int top_pixels = Math.abs((dHeight - (int) (h * mScaleRatio)) / 2);
				mFaceObjRect[0][i] = (int) (obj.topArray[i] * mScaleRatio) + top_pixels;
				mFaceObjRect[1][i] = mFaceObjRect[0][i] + mDstHeight;
				mFaceObjRect[2][i] = (int) (obj.leftArray[i] * mScaleRatio) + left_pixels;
				mFaceObjRect[3][i] = mFaceObjRect[2][i] + mDstWidth;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						mDstWidth, mDstHeight);
				params.leftMargin = mFaceObjRect[2][i];
				params.topMargin = mFaceObjRect[0][i];
				mBackgroundRelativeLayout.addView(mFaceObjImageView[i], params);
				Log.d(TAG, "top mFaceObjRect[0][" + i + "] " + mFaceObjRect[0][i]);
				Log.d(TAG, "bottom mFaceObjRect[1][" + i + "] " + mFaceObjRect[1][i]);
				Log.d(TAG, "left mFaceObjRect[2][" + i + "] " + mFaceObjRect[2][i]);
				Log.d(TAG, "right mFaceObjRect[3][" + i + "] " + mFaceObjRect[3][i]);
				mBestFaceIndex[i] = obj.bestArray[i];
			}
		}
	}

	@SuppressWarnings("deprecation")
	private Bitmap createBitmapFromYUV(byte[] yuvBuffer, int w, int h) {
		Bitmap bm = null;
		final Rect rect = new Rect(0, 0, w, h);
		final YuvImage img = new YuvImage(yuvBuffer, ImageFormat.NV21, w, h,
				null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (img.compressToJpeg(rect, 80, baos)) {
			BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
			bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmapFactoryOptions.inSampleSize = ArcSoftUtils.getScaleRatio(w, h);
			final byte[] data = baos.toByteArray();
			bm = BitmapFactory.decodeByteArray(data, 0, data.length,
					bitmapFactoryOptions);
		}
		return bm;
	}

	/**
	 * Shows a spinner that cannot be cancelled; the field always points to the most recent dialog,
	 * and mHandler dismisses it when a loading or saving message arrives.
	 */
	protected void createLoadingDialog() {
		loading_dialog = new ProgressDialog(this);

		loading_dialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		loading_dialog.setCancelable(false);
		loading_dialog.setMessage(getString(R.string.dialog_please_wait));
		loading_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loading_dialog.show();
	}

	/**
	 * OK deletes the burst folder and finishes without setting a result; Cancel only closes the
	 * dialog. Back presses and touches outside cannot dismiss it.
	 */
	private void showCancelDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				PicbestActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle(getString(R.string.asus_pic_cancel_title))
				.setMessage(getString(R.string.asus_pic_cancel_message))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteBurstFolder(); 
								finish();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
		AlertDialog exitDialog = builder.create();
		exitDialog.setCancelable(false);
		exitDialog.setCanceledOnTouchOutside(false);
		exitDialog.show();
	}
	
	/**
	 * For each file in the burst folder, the MediaStore row found by its path is removed before
	 * the file is deleted. Then the folder's own row in the Files table is removed by _data, and
	 * the folder is deleted. Any exception stops the process and is only logged.
	 */
	private void deleteBurstFolder() {
		if(mBurstFolder != null) {
			try {
				File fileOrDirectory = new File(mBurstFolder);

				for (File child : fileOrDirectory.listFiles()) {
					Log.d(TAG, "burst child path="+child.getPath());
					Uri childUri = EPhotoUtils.getImageUriFromPath(child.getPath());
					if(childUri != null) {
						Log.d(TAG, "burst child uri="+childUri.toString());
						mApp.getAndroidContext().getContentResolver().delete(childUri, null, null);
					} else
						Log.d(TAG, "burst child uri is null");
					child.delete();
				}
				
				Uri dirUri = MediaStore.Files.getContentUri("external");
				mApp.getAndroidContext()
						.getContentResolver()
						.delete(dirUri,
								"_data = ?",
								new String[] { fileOrDirectory
										.getAbsolutePath() });
				fileOrDirectory.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registers the saved JPEG with MediaStore using the capture date and location gathered in
	 * onCreate. The row records orientation 0, so viewers show the pixels as stored. It returns
	 * null if the insert throws IllegalStateException.
	 */
	private Uri insertContent(File file) {
		long now = System.currentTimeMillis();
		if (mDateTaken == -1) {
			mDateTaken = now;
		}
		ContentValues values = new ContentValues();
		values.put(MediaColumns.TITLE, mSaveTitle);
		values.put(MediaColumns.DISPLAY_NAME, file.getName());
		values.put(MediaColumns.MIME_TYPE, "image/jpeg");
		values.put(ImageColumns.DATE_TAKEN, mDateTaken);
		values.put(MediaColumns.DATE_MODIFIED, now);
		values.put(MediaColumns.DATE_ADDED, now);
		values.put(ImageColumns.ORIENTATION, 0);
		values.put(MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaColumns.SIZE, file.length());
		values.put(ImageColumns.LATITUDE, mLatitude);
		values.put(ImageColumns.LONGITUDE, mLongitude);

		Uri uri = null;
		try {
			uri = getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (IllegalStateException e) {
			String message = getString(R.string.err_writefile);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		return uri;
	}

	/**
	 * Reads the file's EXIF data, adds the three tag strings in order, and writes the result back
	 * to the same path.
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
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
	 */
	private void doExifStreamIO(InputStream is, OutputStream os)
			throws IOException {
		byte[] buf = new byte[1024];
		int ret = is.read(buf, 0, buf.length);
		while (ret != -1) {
			os.write(buf, 0, ret);
			ret = is.read(buf, 0, buf.length);
		}
	}

	/**
	 * Ignores a null argument and swallows anything that close throws.
	 */
	protected static void closeSilently(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Throwable t) {
		}
	}

	@Override
	public void onBackPressed() {
		showCancelDialog();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// shutdown lets queued picks finish but accepts no new ones.
		singleThreadExecutor.shutdown();
		if (mStoragePermission) {
			mBackgroundFrameLayout.removeAllViews();
			// Teardown runs on its own thread under the lock, so it waits for any engine call that
			// is still running before uninitializing and closing the library.
			Thread myThread = new Thread() {
				@Override
				public void run() {
					synchronized (lock) {
						mArcSoftPicbest.picbestUninit();
						mArcSoftPicbest.closeLib();
					}
				}
			};
			myThread.start();
			try {
				// unregisterReceiver throws IllegalArgumentException if the receiver was never
				// registered, for example when linkLib failed; that case is caught and logged.
				unregisterStorageEvent();
				if (loading_dialog != null) {
					if (loading_dialog.isShowing()) {
						loading_dialog.dismiss();
					}
				}
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "e:" + e);
			}
		}
	}

	private void registerStorageEvent() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Mount and unmount broadcasts carry a file: URI, and a filter without a data scheme would
		// not match them.
		filter.addDataScheme("file");
		registerReceiver(mStorageEventReceiver, filter);
	}

	private void unregisterStorageEvent() {
		unregisterReceiver(mStorageEventReceiver);
	}

	/**
	 * Stores the launching intent on the application object before opening the permission screen,
	 * then finishes this activity.
	 */
	private void checkPermission() {
		boolean hasPermission = EPhotoUtils
				.hasStoragePermission(PicbestActivity.this);
		if (!hasPermission) {
			((EPhotoAppImpl) getApplicationContext())
					.setIntent(getIntent());
			Intent intent = new Intent();
			intent.setClass(this,
					PermissionSettingActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
