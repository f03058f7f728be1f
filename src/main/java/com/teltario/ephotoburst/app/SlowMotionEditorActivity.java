/*
 * Lets the user mark a slow-motion range in a video, plays it back slowed inside that range,
 * stores the range as JSON in a trailing XmlBox of the MP4, and exports or shares a re-timed copy
 * through ExportSMVService. onCreate checks permissions and calls setupEditor, which loads the
 * source, playback speed and stored range. onStart calls restoreState, which runs startVideo to
 * prepare a muted video player and a separate audio player; onMediaPrepared starts playback once
 * both are ready. An export goes from exportWithAction to startExportService, and progress and
 * results come back through the ExportResultReceiver callbacks, which drive a progress dialog. A
 * changed range is written back to the file in onDestroy when write access is held.
 */
package com.teltario.ephotoburst.app;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltario.ephotoburst.R;
import com.teltario.ephotoburst.data.ExportSMVService;
import com.teltario.ephotoburst.ui.BaseMediaController;
import com.teltario.ephotoburst.ui.RangeSeekMediaController;
import com.teltario.ephotoburst.ui.SMVideoView;
import com.teltario.ephotoburst.ui.ToolbarOverlay;
import com.coremedia.iso.boxes.XmlBox;
import com.googlecode.mp4parser.FileDataSourceImpl;

import com.teltario.ephotoburst.util.LockscreenModeControl;
import com.teltario.ephotoburst.util.DisplayUtil;
import com.teltario.ephotoburst.util.EPhotoUtils;
import com.teltario.ephotoburst.util.FrameRateController;
import com.teltario.ephotoburst.util.Mp4XmlBoxWriter;
import com.teltario.ephotoburst.util.ThemeUtils;
import com.teltario.ephotoburst.util.ThreadPool;

import com.teltario.ephotoburst.data.MediaStoreHelper;
import com.teltario.ephotoburst.data.ThumbnailExtractor;

import com.coremedia.iso.IsoFile;

import com.teltario.ephotoburst.util.ConfigUtil;

import com.teltario.ephotoburst.common.FeatureConfig;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltario.ephotoburst.analytics.AnalyticsHelper;

import net.mivivex.androidtranscoder.data.SlowInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

import com.teltario.ephotoburst.common.LogUtil;

import com.teltario.ephotoburst.data.ExportResultReceiver;

import com.teltario.ephotoburst.saf.SafOperationUtility;
import com.teltario.ephotoburst.saf.BurstFile;

/**
 * Besides the export-result listener, the activity handles video errors and completion from the
 * video view and audio-focus changes requested through the video view.
 */
public class SlowMotionEditorActivity extends BaseActivity implements
        ExportResultReceiver.Listener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "SlowMotionEditorActivity";

    /**
     * Base rate in fps. Source rates are rounded against it, and the slow-range playback speed is
     * this value divided by the rounded rate.
     */
    private final static int FRAMERATE = 30;

    private Uri    videoUri;
    private String videoPath;
    private String outputPath;
    /**
     * Default until initData replaces it with 30 divided by the rounded source frame rate.
     */
    private float  playbackSpeed = 0.25f;
    private float  pendingFrameRate = -2.0f;  // Deferred frame rate (-2.0 = not yet set)

    private String  savedRangeJson = null;      // JSON snapshot of range at onStart
    private final int[] savedRange = new int[2]; // Range snapshot used by onBackPressed and onDestroy

    /**
     * True when the MediaStore row is marked trashed. It disables the range seek bar, hides the
     * export menu item and blocks range write-back in onBackPressed and onDestroy.
     */
    private boolean readOnly;

    // Video view and audio player
    private SMVideoView videoView;
    /**
     * Supplies the sound. The video player is muted in onMediaPrepared, and the range listener
     * pauses this player while the slow range plays and resyncs it afterwards.
     */
    private MediaPlayer audioPlayer;
    /**
     * Number of players still preparing. startVideo sets it to 2 (video and audio), each
     * onMediaPrepared decrements it, and the shared start-up steps run only when it reaches zero.
     */
    private AtomicInteger pendingPrepares = new AtomicInteger(0);
    private RangeSeekMediaController rangeController;
    private ToolbarOverlay toolbarOverlay;
    /**
     * Playback position in milliseconds, captured by prepareExportState. After both players
     * prepare, onMediaPrepared seeks to it, and 0 means no seek.
     */
    private int resumePosition = 0;
    /**
     * 1 when the video was paused as the export began, so onMediaPrepared pauses again right after
     * play; 0 otherwise.
     */
    private int wasPaused = 0;
    private Drawable cachedFrame = null;    // Video frame cached before stopPlayback

    private ProgressDialog progressDialog;
    /**
     * Created anew for each export in startExportService. onStop detaches its listener and
     * restoreState reattaches it, so results are delivered only while the activity is started.
     */
    private ExportResultReceiver exportReceiver;

    /**
     * Finds, removes and appends the XmlBox that holds the range JSON.
     */
    private Mp4XmlBoxWriter metadataHelper;
    private LockscreenModeControl lockscreenModeControl;

    private ThumbnailExtractor thumbnailExtractor;

    /**
     * Runs from onStart and after the CTA grant, and does nothing until that permission is
     * granted. When launched with ACTION_SEND it starts a share export at once. exportWithAction
     * rewrites the intent action to ACTION_MEDIA_SHARED, so a later onStart does not export again.
     * The range JSON taken here is the baseline onStop compares against for the interval-change
     * event.
     */
    private void restoreState() {
        if (!CtaPermission.isGranted(this)) { return; }
        startVideo();
        if (exportReceiver != null) { exportReceiver.setListener(this); }
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            exportWithAction(Intent.ACTION_MEDIA_SHARED);
        }
        savedRangeJson = rangeController.getJsonArrayRange().toString();
    }

    // Read and write meta data

    private void writeRangeMetaData() {
        LogUtil.info(TAG, "addRangeMetaDataBox begin");
        long startTime = System.currentTimeMillis();
        try {
            if (videoUri != null) {
                // The descriptor is opened read-only and used only to parse the existing boxes.
                // Deletion and the append both go through videoPath.
                try (android.os.ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(videoUri, "r")) {
                    if (pfd != null) {
                        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
                             IsoFile metaData = new IsoFile(new FileDataSourceImpl(in.getChannel()))) {
                            // Only the last XmlBox is looked up, which matches where addBox places
                            // the new one.
                            XmlBox xmlBox = metadataHelper.getXmlBoxInLast(metaData);
                            if (xmlBox != null) {
                                metadataHelper.deleteSizesInLast(new File(videoPath), metadataHelper.getSizes(xmlBox));
                            }
                        }
                    }
                }
                XmlBox xmlBox = new XmlBox();
                xmlBox.setXml(rangeController.getJsonArrayRange().toString());
                metadataHelper.addBox(new BurstFile(this, videoPath), xmlBox);
            } else if (videoPath != null) {
                try (IsoFile metaData = new IsoFile(videoPath)) {
                    XmlBox xmlBox = metadataHelper.getXmlBoxInLast(metaData);
                    if (xmlBox != null) {
                        metadataHelper.deleteSizesInLast(new File(videoPath), metadataHelper.getSizes(xmlBox));
                    }
                }
                XmlBox xmlBox = new XmlBox();
                xmlBox.setXml(rangeController.getJsonArrayRange().toString());
                metadataHelper.addBox(new BurstFile(this, videoPath), xmlBox);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, "addRangeMetaDataBox fail:" + e.toString());
        } finally {
            long endTime = System.currentTimeMillis();
            LogUtil.info(TAG, "addRangeMetaDataBox end takes " + (endTime - startTime) + " ms");
        }
    }

    // Framerate helpers

    private int roundFrameRate(float inFrameRate) {
        // Rates below 30, including 24, return 30.
        if (inFrameRate < FRAMERATE) {
            return FRAMERATE;
        } else {
            // Otherwise, a remainder mod 30 above 19 rounds up to the next multiple of 30 and a
            // smaller remainder is truncated. For example, 115 has remainder 25 and gives 120; 100
            // has remainder 10 and stays 100; 250 has remainder 10 and stays 250.
            float extra = inFrameRate % FRAMERATE;
            if (extra > FRAMERATE - 11) {
                return (int) (inFrameRate + (FRAMERATE - extra));
            } else {
                return (int) inFrameRate;
            }
        }
    }

    // Video frame cache

    private void startCacheFrame() {
        ((EPhotoAppImpl) getApplication()).getThreadPool().submit(this::cacheVideoFrame);
    }

    // Player helpers

    private static MediaPlayer createMediaPlayer(Context context, Uri uri, String path,
            MediaPlayer.OnPreparedListener preparedListener) {
        // The data source is picked by the same rule as startVideo: a content URI when
        // ThumbnailExtractor says so, the file path above Android Q, and the URI otherwise.
        // prepareAsync returns at once and preparedListener fires later. If the source cannot be
        // set, this returns null instead of throwing.
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            if (ThumbnailExtractor.useContentUri(context)) {
                mediaPlayer.setDataSource(context, uri);
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                mediaPlayer.setDataSource(path);
            } else {
                mediaPlayer.setDataSource(context, uri);
            }
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.prepareAsync();
            return mediaPlayer;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean startExportService() {
        // A duration of -1 makes this return false without starting anything, and exportWithAction
        // then shows the failure toast.
        int videoDuration = DisplayUtil.getVideoDurationMs(videoPath);
        if (videoDuration != -1) {
            // The receiver posts its results on a Handler bound to the calling thread's looper.
            exportReceiver = new ExportResultReceiver(new Handler(), this);
            ArrayList<SlowInfo> slowInfoList = new ArrayList<>();
            int[] range = rangeController.getRange();
            // The speed factor is the reciprocal of playbackSpeed, so 0.25 becomes 4. Segment
            // bounds are the controller range values multiplied by the duration, and the range is kept.
            slowInfoList.add(new SlowInfo((long) range[0] * videoDuration, (long) range[1] * videoDuration, (long) (1 / playbackSpeed), true));
            // The frame rate is read again here rather than reusing the value initData got, and
            // then rounded the same way.
            float frameRate = DisplayUtil.getFrameRate(this, videoUri, videoPath);
            frameRate = roundFrameRate(frameRate);
            // Because roundFrameRate never returns less than 30, this is frameRate / 30. For
            // example, 120 fps gives 4 samples per frame and 240 fps gives 8.
            int samplesPerFrame = (int) (frameRate < FRAMERATE ? 1 : frameRate / FRAMERATE);
            // The service receives the source as both URI and path, the output path from the
            // launch intent, the single slow segment, the result receiver and the sample count.
            Intent serviceIntent = new Intent(this, ExportSMVService.class);
            serviceIntent.putExtra("KEY_INPUT_URI", videoUri);
            serviceIntent.putExtra("KEY_INPUT_PATH", videoPath);
            serviceIntent.putExtra("KEY_OUTPUT_PATH", outputPath);
            serviceIntent.putExtra("KEY_SLOWINFO_LIST", slowInfoList);
            serviceIntent.putExtra("KEY_RECEIVER", exportReceiver);
            serviceIntent.putExtra("KEY_SAMPLES_PER_FRAME", samplesPerFrame);
            ExportSMVService.enqueueWork(this, serviceIntent);
            return true;
        } else {
            return false;
        }
    }

    // Initialization helpers

    private void findViews() {
        videoView = findViewById(R.id.activity_slowmotion_editor_videoview);
        rangeController = findViewById(R.id.activity_slowmotion_editor_controller);
        // The controller background uses the theme color with the alpha from the resource integer.
        rangeController.setBackgroundColor(ThemeUtils.getAlphaColor(this, R.integer.slowmotion_controller_background_alpha));
    }

    private void initData() {
        // The output path comes from a string extra whose key is ACTION_ATTACH_DATA.
        if (getIntent() != null) {
            videoUri = getIntent().getData();
            outputPath = getIntent().getStringExtra(Intent.ACTION_ATTACH_DATA);
            if (videoUri != null) {
                // In MediaStore mode, both read and write grants on the URI are required.
                // Returning here skips the final null check, so only the permission dialog
                // appears, and playbackSpeed keeps its default.
                if (FeatureConfig.IS_MEDIA_STORE_MODE && !DisplayUtil.checkUriPermission(SlowMotionEditorActivity.this, videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
                    LogUtil.warn(TAG, "initData checkUriPermission deny");
                    showErrorDialog(R.string.permission_deny);
                    return;
                }
                // The file path and the trashed flag both come from the MediaStore row. A null row
                // leaves videoPath null, which triggers the video error dialog at the end.
                ContentValues contentValues = MediaStoreHelper.queryValues(getContentResolver(), videoUri);
                if (contentValues != null) {
                    videoPath = contentValues.getAsString(MediaStore.Video.Media.DATA);
                    // In each branch below, readOnly is set by comparing IS_TRASHED with 1.
                    if (FeatureConfig.IS_MEDIA_STORE_MODE) {
                        readOnly = contentValues.getAsLong(MediaStore.MediaColumns.IS_TRASHED) == 1;
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ThumbnailExtractor.useContentUri(this)) {
                            readOnly = ThumbnailExtractor.useContentUri(this) &&
                                        contentValues.getAsLong(MediaStore.MediaColumns.IS_TRASHED) == 1;
                        } else {
                            readOnly = contentValues.getAsLong(MediaStore.MediaColumns.IS_TRASHED) == 1;
                        }
                    }
                }
            }

            LogUtil.info(TAG, "initData: readOnly=" + readOnly
                    + ", uri=" + videoUri
                    + ", filePath=" + videoPath);

            float frameRate = DisplayUtil.getFrameRate(this, videoUri, videoPath);
            // If frameRateController already exists, the rate is applied now. Otherwise it is
            // parked in pendingFrameRate.
            FrameRateController controller = frameRateController;
            if (controller != null) {
                controller.setFrameRate(this, frameRate);
            } else {
                pendingFrameRate = frameRate;
            }

            // Playback speed inside the slow range
            int roundedRate = roundFrameRate(frameRate);
            // For example, 240 fps gives 30 / 240 = 0.125, 120 fps gives 0.25, and any source at
            // or below 30 fps gives 1.0, which means no slowdown.
            playbackSpeed = FRAMERATE / (float) roundedRate;
        }
        // This also catches a null intent, because both fields then stay null.
        if (videoUri == null || videoPath == null) {
            showErrorDialog(R.string.video_err);
            LogUtil.fatal(TAG, "initData failed, uri=" + videoUri + ", path=" + videoPath);
        }
    }

    /**
     * Wires the controller's range, visibility and pause/resume callbacks, then creates the
     * ThumbnailExtractor that onBackPressed and onActivityResult use. It reads readOnly, so
     * initData has to run first.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setupControllerListeners() {
        rangeController.setOnRangeActionListener(new RangeSeekMediaController.RangeActionListener() {
            @Override
            public void onRangeStarted() {
                // Entering the slow range pauses the separate audio player and slows the video to
                // playbackSpeed.
                rangeController.pauseAudio();
                rangeController.applyPlaybackSpeed(playbackSpeed, 0, false);
            }

            @Override
            public void onRangeEnded() {
                // Leaving the range restores normal speed, seeks the audio to the video's current
                // position so the two line up, and resumes the audio.
                rangeController.applyPlaybackSpeed(1.0f, 0, true);
                rangeController.seekAudio(videoView.getCurrentPosition());
                rangeController.startAudio();
            }
        });
        // Controller visibility drives the toolbar overlay and the system bars together, so they
        // appear and disappear as one.
        rangeController.setOnControllerShownListener(new BaseMediaController.OnControllerShownListener() {
            @Override
            public void onShown() {
                if (toolbarOverlay != null && !toolbarOverlay.isVisible()) {
                    toolbarOverlay.showToolbar();
                }
                DisplayUtil.updateNavigationBar(SlowMotionEditorActivity.this);
                DisplayUtil.setSystemBarsVisible(SlowMotionEditorActivity.this, true);
            }

            @Override
            public void onHidden() {
                if (toolbarOverlay != null && toolbarOverlay.isVisible()) {
                    toolbarOverlay.hideToolbar();
                }
                DisplayUtil.updateNavigationBar(SlowMotionEditorActivity.this);
                DisplayUtil.setSystemBarsVisible(SlowMotionEditorActivity.this, false);
            }
        });

        // Audio focus follows the controller: it is abandoned on pause and requested again on
        // resume.
        rangeController.setOnVideoLifecycleCallbacks(new RangeSeekMediaController.VideoLifecycleCallbacks() {
            @Override
            public void onPaused() {
                if (videoView != null) videoView.abandonAudioFocus2(SlowMotionEditorActivity.this);
            }

            @Override
            public void onResumed() {
                if (videoView != null) videoView.requestAudioFocus2(SlowMotionEditorActivity.this);
            }
        });

        View seekBar = rangeController.getRangeSeekBar();
        if (seekBar != null) {
            // A read-only video shows its range but the range cannot be edited.
            seekBar.setEnabled(!readOnly);
        }

        thumbnailExtractor = ThumbnailExtractor.create(this);
    }

    private void setupToolbar() {
        toolbarOverlay = findViewById(R.id.toolbar_overlay_layout_root);
        toolbarOverlay.init(this, ToolbarOverlay.ToolbarMode.DEFAULT_MODE);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The title is the file name from videoPath, or empty when no path is known.
            if (videoPath != null) {
                File file = new File(videoPath);
                actionBar.setTitle(file.getName());
            } else {
                actionBar.setTitle("");
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void logLaunch() {
        // Nothing is sent until the CTA permission is granted. The launch source label comes from
        // the isFromGallery extra and defaults to camera.
        if (!CtaPermission.isGranted(this)) { return; }
        String fromHere = getIntent().getBooleanExtra("isFromGallery", false) ? "From Gallery" : "From Camera";
        String versionTag = "_v2";
        AnalyticsHelper.sendScreen(getApplicationContext(),
                "/SlowMotionEditorAcitvity" + versionTag);
        AnalyticsHelper.sendEvent(getApplicationContext(),
                "SlowMotionEditor" + versionTag, "Launch", fromHere, null);
    }

    private void initMetadataHelper() {
        metadataHelper = new Mp4XmlBoxWriter();
    }

    private boolean isExportDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    private Object cacheVideoFrame(ThreadPool.JobContext jc) {
        // Takes the sync frame at or before resumePosition. Milliseconds become microseconds, so
        // 2500 ms becomes 2,500,000 µs. onStop shows the stored drawable as the video view
        // background while no player is attached. Any failure just leaves cachedFrame unchanged,
        // and the job returns null.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(videoPath);
            long timeUs = (long) resumePosition * 1000;
            Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
            if (frame != null) {
                cachedFrame = new BitmapDrawable(getResources(), frame);
            }
            LogUtil.debug(TAG, "cacheVideoFrame=" + (frame != null));
        } catch (Exception e) {
            // Frame caching is best effort
        }
        return null;
    }

    /**
     * Completion callback for the write-permission request in onBackPressed. The result code is
     * ignored, so back navigation goes ahead whether access was granted or not.
     */
    private void superBackPressed(Integer resultCode) {
        super.onBackPressed();
    }

    private void removeVideoViewBackgroundOnTimeout() {
        // Fallback that setupInfoListener posts 500 ms after each video prepare. It clears the
        // cached-frame background even if the rendering-start event never arrives.
        if (videoView.getBackground() != null) {
            LogUtil.info(TAG, "removeVideoViewBackground on timeout");
            videoView.setBackground(null);
        }
    }

    private void removeVideoViewBackground() {
        if (videoView.getBackground() != null) {
            LogUtil.info(TAG, "removeVideoViewBackground on MEDIA_INFO_VIDEO_RENDERING_START");
            videoView.setBackground(null);
        }
    }

    private boolean onVideoInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Only the first-frame event clears the background. The call is posted to the view, and
        // true is returned for every info code.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            videoView.post(this::removeVideoViewBackground);
        }
        return true;
    }

    private void onErrorDialogOk(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void setupEditor() {
        // The order matters. initData sets readOnly and videoPath before the listener and toolbar
        // setup use them, and initMetadataHelper must come before readRangeMetaData. A needed SAF
        // prompt uses request code 1, which onActivityResult only persists.
        initData();
        setupControllerListeners();
        setupToolbar();
        initMetadataHelper();
        readRangeMetaData();
        logLaunch();
        lockscreenModeControl = new LockscreenModeControl(this, getIntent());
        if (SafOperationUtility.isNeedToShowSafDialog(this, videoPath)) {
            SafOperationUtility.startSaf(this, videoPath, 1);
        }
    }

    /**
     * Called from onStop. It pauses and detaches both players from the controller but does not
     * release audioPlayer; startVideo or onDestroy releases that later.
     */
    private void releasePlayers() {
        if (rangeController != null) {
            rangeController.pause();
            rangeController.setMediaPlayer(null);
            rangeController.setAudioPlayer(null);
        }
    }

    private void setupInfoListener() {
        if (videoView != null) {
            // Runs each time the video prepares, so every reload gets both the timeout fallback
            // and the first-frame listener.
            videoView.postDelayed(this::removeVideoViewBackgroundOnTimeout, 500);
            videoView.setOnInfoListener(this::onVideoInfo);
        }
    }

    private void resetAfterExport() {
        // startVideo re-prepares both players, and onMediaPrepared then restores the position and
        // pause state saved by prepareExportState. The dialog is dismissed before this call, so
        // startVideo's export check does not skip it.
        startVideo();
    }

    /**
     * Used when saving from the menu. It stores the position and play state, starts caching the
     * current frame, stops the video and clears its URI, and detaches both players from the
     * controller, so nothing plays while the service works on the file.
     */
    private void prepareExportState() {
        if (videoView != null) {
            resumePosition = videoView.getCurrentPosition();
            startCacheFrame();
            wasPaused = videoView.isPlaying() ? 0 : 1;
            videoView.stopPlayback();
            rangeController.setMediaPlayer(null);
            rangeController.setAudioPlayer(null);
            videoView.setVideoURI(null);
        }
    }

    /**
     * savedRange first gets the controller's current range. If the file carries a trailing XmlBox,
     * its JSON is loaded into the controller and savedRange is copied again. onBackPressed and
     * onDestroy compare against this baseline to decide whether to write back. On any exception
     * the controller keeps whatever range it had, and the failure is logged.
     */
    private void readRangeMetaData() {
        LogUtil.info(TAG, "setRangeAndDeleteMetaDataBox begin");
        long startTime = System.currentTimeMillis();
        try {
            // Snapshot the range before the user makes any changes so the
            // range can be compared against the on-disk state later.
            final int[] curRange = rangeController.getRange();
            // The copy happens only when both arrays have two entries; otherwise savedRange keeps
            // its previous values.
            if (curRange.length == savedRange.length) {
                System.arraycopy(curRange, 0, savedRange, 0, curRange.length);
            }
            // The content-URI path is used only when ThumbnailExtractor prefers URIs and one
            // exists; otherwise the file at videoPath is parsed directly.
            if (ThumbnailExtractor.useContentUri(this) && videoUri != null) {
                try (android.os.ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(videoUri, "r")) {
                    if (pfd != null) {
                        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
                             IsoFile metaData = new IsoFile(new FileDataSourceImpl(in.getChannel()))) {
                            XmlBox xmlBox = metadataHelper.getXmlBoxInLast(metaData);
                            if (xmlBox != null) {
                                rangeController.setRange(new JSONArray(xmlBox.getXml()));
                                // Keep savedRange in sync with what was actually stored
                                // on disk, so we don't trigger a spurious write-back.
                                final int[] onDiskRange = rangeController.getRange();
                                if (onDiskRange.length == savedRange.length) {
                                    System.arraycopy(onDiskRange, 0, savedRange, 0, onDiskRange.length);
                                }
                            }
                        }
                    }
                }
            } else if (videoPath != null) {
                try (IsoFile metaData = new IsoFile(videoPath)) {
                    XmlBox xmlBox = metadataHelper.getXmlBoxInLast(metaData);
                    if (xmlBox != null) {
                        rangeController.setRange(new JSONArray(xmlBox.getXml()));
                        // The stored range is the on-disk state too.
                        final int[] onDiskRange = rangeController.getRange();
                        if (onDiskRange.length == savedRange.length) {
                            System.arraycopy(onDiskRange, 0, savedRange, 0, onDiskRange.length);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, "setRangeAndDeleteMetaDataBox fail:" + e.toString());
        } finally {
            long endTime = System.currentTimeMillis();
            LogUtil.info(TAG, "setRangeAndDeleteMetaDataBox end takes " + (endTime - startTime) + " ms");
        }
    }

    /**
     * The dialog cannot be cancelled, so its OK button is the only way out, and that button
     * finishes the activity.
     */
    private void showErrorDialog(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, this::onErrorDialogOk);
        builder.show();
    }

    private void showExportDialog() {
        // Any dialog already present is dismissed before a new one replaces it, so at most one
        // export dialog is held.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMax(100);
        // The share title and subtitle are used when the intent action is ACTION_MEDIA_SHARED; any
        // other action gets the plain export title.
        if (Intent.ACTION_MEDIA_SHARED.equals(getIntent().getAction())) {
            progressDialog.setTitle(getString(R.string.export_dialog_share_title));
            progressDialog.setMessage(getString(R.string.export_dialog_share_sub_title));
        } else {
            progressDialog.setTitle(getString(R.string.export_dialog_title));
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel sends a local broadcast named ACTION_EXPORT_CANCEL and dismisses the
                // dialog at once, without waiting for any reply.
                LocalBroadcastManager.getInstance(SlowMotionEditorActivity.this).sendBroadcast(new Intent("ACTION_EXPORT_CANCEL"));
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
        progressDialog.show();
        // The button exists only once the dialog is shown. It stays disabled until
        // onExportProgress enables it on the first progress update.
        progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
    }

    private void exportWithAction(String action) {
        // The action is stored on the intent so that showExportDialog, onExportSucceeded and the
        // SAF retry in onActivityResult can tell sharing from saving.
        getIntent().setAction(action);
        if (SafOperationUtility.isNeedToShowSafDialog(this, videoPath)) {
            // When SAF access is needed, the export waits for request 1000. onActivityResult then
            // calls this method again with the stored action.
            SafOperationUtility.startSaf(this, videoPath, 1000);
        } else {
            if (startExportService()) {
                showExportDialog();
            } else {
                LogUtil.error(TAG, "get video duration = -1");
                Toast.makeText(this, getString(R.string.export_fail_message), Toast.LENGTH_SHORT).show();
                AnalyticsHelper.sendEvent(getApplicationContext(),
                        "SlowMotionEditor_v2", "Export Fail", null, null);
            }
        }
        // Playback is paused in every branch, including a failed start.
        rangeController.pause();
    }

    private void startVideo() {
        // While the export dialog is up, the players are not restarted. resetAfterExport calls
        // this again once the dialog is gone.
        if (isExportDialogShowing()) {
            LogUtil.debug(TAG, "skip startVideo when exporting");
            return;
        }
        if (videoUri != null && videoPath != null) {
            // Set before either player can report prepared, so both onMediaPrepared calls count
            // down from 2.
            pendingPrepares.set(2);
            if (videoView != null) {
                if (ThumbnailExtractor.useContentUri(this)) {
                    videoView.setVideoURI(videoUri);
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    videoView.setVideoPath(videoPath);
                } else {
                    videoView.setVideoURI(videoUri);
                }
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        onMediaPrepared(mp, true);
                    }
                });
                videoView.setOnErrorListener(this);
                videoView.setOnCompletionListener(this);
                videoView.resume();
            }
            // Any earlier audio player is released before a new one replaces it. The video view
            // reuses itself through setVideoURI or setVideoPath.
            if (audioPlayer != null) {
                audioPlayer.release();
            }
            audioPlayer = createMediaPlayer(getApplicationContext(), videoUri, videoPath, new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    onMediaPrepared(mp, false);
                }
            });
        }
    }

    @Override
    public void onExportFailed(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        AnalyticsHelper.sendEvent(getApplicationContext(), "SlowMotionEditor_v2", "Export Fail", null, null);
        resetAfterExport();
    }

    @Override
    public void onCtaPermissionGranted() {
        setupEditor();
        restoreState();
        DisplayUtil.applyWindowSettings(this);
    }

    /**
     * Each player passes through here once per startVideo. The video player is muted and attached,
     * and the audio player is attached. Only the call that brings pendingPrepares to zero
     * continues: it plays (unless exporting), re-applies a saved pause, seeks to a saved position
     * and shows the controller.
     */
    public void onMediaPrepared(MediaPlayer playerInstance, boolean isVideoPlayer) {
        LogUtil.info(TAG, "onPrepared: " + (isVideoPlayer ? "video" : "audio") + " is ready");
        if (isVideoPlayer) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                // Above Android Q, the audio fallback mode is set to its default on the video
                // player.
                playerInstance.setPlaybackParams(playerInstance.getPlaybackParams().setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_DEFAULT));
            }
            // The video track is silent here; sound comes only from the separate audio player.
            playerInstance.setVolume(0.0f, 0.0f);
            setupInfoListener();
            rangeController.setMediaPlayer(playerInstance);
        } else {
            rangeController.setAudioPlayer(playerInstance);
        }
        int remaining = pendingPrepares.addAndGet(-1);
        if (remaining > 0) {
            return;
        }
        LogUtil.debug(TAG, "onPrepared: audio & video are ready");
        if (progressDialog == null || !progressDialog.isShowing()) {
            rangeController.play();
        }
        // Playing and then pausing puts both players into a known state before a paused session is
        // restored.
        if (wasPaused == 1) {
            rangeController.pause();
        }
        if (resumePosition != 0) {
            rangeController.seekMediaPlayer(resumePosition);
        }
        // While the export dialog is showing, the saved position, pause flag and frame are kept
        // for the restart that follows the export.
        if (!isExportDialogShowing()) {
            wasPaused = 0;
            resumePosition = 0;
            cachedFrame = null;  // cached frame no longer needed
        }
        rangeController.show();
    }

    @Override
    public void onExportCancelled() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        AnalyticsHelper.sendEvent(getApplicationContext(), "SlowMotionEditor_v2", "Export Cancel", null, null);
        resetAfterExport();
    }

    @Override
    public void onExportSucceeded(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (Intent.ACTION_MEDIA_SHARED.equals(getIntent().getAction())) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(result));
            intent.setType("video/*");
            startActivity(Intent.createChooser(intent, ""));
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.parse(result)));
            finish();
        }
    }

    @Override
    protected float getPendingFrameRate() {
        return pendingFrameRate;
    }

    @Override
    public void onExportProgress(int progress) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            showExportDialog();
            rangeController.pause();
        }
        if (!progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled()) {
            progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
        }
        progressDialog.setProgress(progress);
    }

    @Override
    protected Dialog onCreateCtaDialog() {
        if (EPhotoUtils.hasStoragePermission(this)) {
            Context context = new ContextThemeWrapper(this, ConfigUtil.getThemeResId(this, !isDarkTheme()));
            return CtaPermission.createDialog(context, this);
        }
        return null;
    }

    // Lifecycle callbacks

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Request 1000 is shared by the write-permission request in onBackPressed and the SAF
        // prompt in exportWithAction. The extractor gets the first chance to consume it.
        if (requestCode == 1000) {
            if (thumbnailExtractor != null &&
                thumbnailExtractor.handleActivityResult(this, requestCode, resultCode, resultData)) {
                return;
            }
        }
        // If the extractor did not consume it, 1000 is treated as the SAF result. Success persists
        // the grant and retries the export with the stored action; failure shows the
        // export-failure toast.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                if (SafOperationUtility.takePersistableUriPermission(SlowMotionEditorActivity.this, resultData.getData())) {
                    exportWithAction(getIntent().getAction());
                }
            } else {
                LogUtil.error(TAG, "saf get permission fail");
                Toast.makeText(this, getString(R.string.export_fail_message), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            SafOperationUtility.takePersistableUriPermission(this, resultData.getData());
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only gain, loss and transient loss are handled; any other focus code is logged and
        // ignored. Player exceptions are printed and swallowed.
        if (videoView != null && rangeController != null) {
            LogUtil.error(TAG, "onAudioFocusChange=" + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN -> {
                    try {
                        if (!videoView.isPlaying()) {
                            rangeController.play();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                case AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    try {
                        if (videoView.isPlaying()) {
                            rangeController.pause();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the video is editable and the range differs from savedRange, write permission for
        // the URI is requested with code 1000, and back navigation is deferred to
        // superBackPressed. The range itself is written in onDestroy.
        if (!readOnly && !Arrays.equals(savedRange, rangeController.getRange()) && thumbnailExtractor != null) {
            thumbnailExtractor.requestWritePermission(this, getContentResolver(), Collections.singletonList(videoUri), 1000, this::superBackPressed);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        rangeController.updateSeekPosition();
        rangeController.setMediaPlayer(mediaPlayer);
        rangeController.setAudioPlayer(audioPlayer);
        rangeController.onCompletion();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.debug(TAG, "onCreate");
        long startTime = System.currentTimeMillis();
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            setContentView(R.layout.activity_slowmotion_editor);
            findViews();
            // Check permissions at runtime
            boolean hasStoragePermission  = EPhotoUtils.hasStoragePermission(this);
            boolean hasCtaPermission      = CtaPermission.isGranted(this);
            LogUtil.info(TAG, "checkPermission: hasStoragePermission=" + hasStoragePermission
                    + ", hasCtaPermission=" + hasCtaPermission);
            if (!hasStoragePermission) {
                Intent intent = getIntent().setClass(this, PermissionSettingActivity.class);
                intent.putExtra("KEY_BACK_TO_SPECIFIC_ACTIVITY", SlowMotionEditorActivity.class.getName());
                startActivity(intent);
                finish();
                return;
            }
            if (!hasCtaPermission) { return; }
            // Both conditions pass — proceed with initialization
            setupEditor();
        } finally {
            long endTime = System.currentTimeMillis();
            LogUtil.debug(TAG, "onCreate takes " + (endTime - startTime) + " ms");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_slowmotion_editor, menu);
        MenuItem item = menu.findItem(R.id.menu_slowmotion_editor_export);
        if (item != null) {
            // The export item is hidden for read-only videos.
            item.setVisible(!readOnly);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        LogUtil.debug(TAG, "onDestroy");
        long startTime = System.currentTimeMillis();
        super.onDestroy();
        if (!readOnly && !Arrays.equals(savedRange, rangeController.getRange()) && videoUri != null) {
            if (ThumbnailExtractor.hasPermission(this, Collections.singletonList(videoUri), Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
                writeRangeMetaData();
            }
        }
        if (lockscreenModeControl != null) lockscreenModeControl.release();
        if (rangeController != null) rangeController.releaseControls();
        if (videoView != null) videoView.abandonAudioFocus2(this);
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        long endTime = System.currentTimeMillis();
        LogUtil.debug(TAG, "onDestroy takes " + (endTime - startTime) + " ms");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        rangeController.setMediaPlayer(null);
        rangeController.setAudioPlayer(null);
        showErrorDialog(R.string.video_err);
        return true;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        DisplayUtil.updateNavigationBar(this);
        DisplayUtil.setSystemBarsVisible(this, rangeController == null || rangeController.isShown());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_slowmotion_editor_export:
                AnalyticsHelper.sendEvent(getApplicationContext(),
                        "SlowMotionEditor_v2", "Export", null, null);
                exportWithAction(Intent.ACTION_MAIN);
                prepareExportState();
                return true;
            case R.id.menu_slowmotion_editor_share:
                exportWithAction(Intent.ACTION_MEDIA_SHARED);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onPause() {
        LogUtil.debug(TAG, "onPause");
        long startTime = System.currentTimeMillis();
        super.onPause();
        long endTime = System.currentTimeMillis();
        LogUtil.debug(TAG, "onPause takes " + (endTime - startTime) + " ms");
    }

    @Override
    public void onResume() {
        LogUtil.debug(TAG, "onResume");
        long startTime = System.currentTimeMillis();
        super.onResume();
        DisplayUtil.updateNavigationBar(this);
        DisplayUtil.setSystemBarsVisible(this, rangeController == null || rangeController.isShown());
        long endTime = System.currentTimeMillis();
        LogUtil.debug(TAG, "onResume takes " + (endTime - startTime) + " ms");
    }

    @Override
    public void onStart() {
        LogUtil.debug(TAG, "onStart");
        long startTime = System.currentTimeMillis();
        super.onStart();
        restoreState();
        long endTime = System.currentTimeMillis();
        LogUtil.debug(TAG, "onStart takes " + (endTime - startTime) + " ms");
    }

    @Override
    public void onStop() {
        LogUtil.debug(TAG, "onStop");
        long startTime = System.currentTimeMillis();
        super.onStop();
        releasePlayers();
        if (exportReceiver != null) {
            exportReceiver.setListener(null);
        }
        if (savedRangeJson != null) {
            String newRangeJson = rangeController.getJsonArrayRange().toString();
            if (!newRangeJson.equals(savedRangeJson)) {
                AnalyticsHelper.sendEvent(getApplicationContext(), "SlowMotionEditor_v2", "Change slow interval", null, null);
            }
        }
        if (cachedFrame != null && videoView != null && videoView.getBackground() == null) {
            videoView.setBackground(cachedFrame);
        }
        long endTime = System.currentTimeMillis();
        LogUtil.debug(TAG, "onStop takes " + (endTime - startTime) + " ms");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (rangeController != null) {
                if (rangeController.isShown()) {
                    rangeController.hide();
                } else {
                    rangeController.show();
                }
            }
        }
        return false;
    }

}
