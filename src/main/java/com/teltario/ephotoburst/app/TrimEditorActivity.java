/*
 * Plays a video and lets the user choose a trim range on a range-seek controller. The chosen range
 * is then sent to TrimService for export, or returned to the caller as start and end milliseconds.
 * onCreate binds the views and checks storage and CTA permission. initViews reads the intent and
 * wires the listeners, and prepareEditor (run from onStart) starts playback and snapshots the
 * range. The controller works in per-mille positions (0 to 1000 of the duration), so values are
 * converted when the intent is read and again when exporting. Export results come back through a
 * ResultReceiver, and the media scan that follows ends the activity with the new URI.
 */
package com.teltario.ephotoburst.app;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltario.ephotoburst.R;
import com.teltario.ephotoburst.game.GameEventTimelineView;
import com.teltario.ephotoburst.ui.BaseMediaController;
import com.teltario.ephotoburst.ui.RangeSeekMediaController;
import com.teltario.ephotoburst.ui.SMVideoView;
import com.teltario.ephotoburst.ui.ToolbarOverlay;

import com.teltario.ephotoburst.util.DisplayUtil;
import com.teltario.ephotoburst.util.EPhotoUtils;
import com.teltario.ephotoburst.util.FileInfoHolder;
import com.teltario.ephotoburst.util.LockscreenModeControl;
import com.teltario.ephotoburst.util.ThemeUtils;

import java.io.File;

import com.teltario.ephotoburst.common.LogUtil;

import com.teltario.ephotoburst.analytics.AnalyticsHelper;
import com.teltario.ephotoburst.game.DebugFlags;
import com.teltario.ephotoburst.game.GameEventBox;
import com.teltario.ephotoburst.util.ConfigUtil;
import com.teltario.ephotoburst.common.FeatureConfig;
import com.teltario.ephotoburst.saf.SafOperationUtility;

public
class TrimEditorActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaScannerConnection.OnScanCompletedListener,
        AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "TrimEditorActivity";

    private GameEventTimelineView timelineView;
    private ToolbarOverlay toolbarOverlay;
    private RangeSeekMediaController rangeController;
    private SMVideoView videoView;
    private ProgressDialog progressDialog;
    /**
     * -1 means the intent did not supply the value. After readIntentData these hold per-mille
     * positions, not milliseconds.
     */
    private long startMs = -1;
    private long endMs = -1;
    /**
     * Captured in onTopResumedActivityChanged and used by startVideoPlayback, which seeks back to
     * it instead of reloading when hasPendingSeek is true.
     */
    private int savedPositionMs = 0;
    /**
     * Range snapshot taken in prepareEditor. onStop compares the current range with it to decide
     * whether to send the trim-interval analytics event.
     */
    private String initialRangeJson = null;

    private Uri inputUri;
    private String inputPath;
    private String outputPath;
    private String exportTitle;
    /**
     * Duration read from inputPath. Only a positive value lets readIntentData convert the start
     * and end extras, and it is passed to the timeline.
     */
    private long durationMs;
    private LockscreenModeControl lockscreenModeControl;

    /**
     * Three-state flag that only onPause changes: null to false on the first pause, then false to
     * true on the second, and true stays true. A pending seek therefore exists only after at least
     * two pauses.
     */
    private Boolean resumeFlag = null;

    /**
     * Links the controller's show and hide events to the toolbar and system bars, and its pause
     * and resume events to audio focus. It then applies any initial range taken from the intent.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private
    void setupRangeListeners() {
        // The range start and end callbacks are deliberately empty.
        rangeController.setOnRangeActionListener(new RangeSeekMediaController.RangeActionListener() {
            @Override
            public
            void onRangeStarted() {

            }

            @Override
            public
            void onRangeEnded() {

            }
        });

        rangeController.setOnControllerShownListener(new BaseMediaController.OnControllerShownListener() {
            @Override
            public
            void onShown() {
                if (toolbarOverlay != null && !toolbarOverlay.isVisible()) {
                    toolbarOverlay.showToolbar();
                }
                DisplayUtil.updateNavigationBar(TrimEditorActivity.this);
                DisplayUtil.setSystemBarsVisible(TrimEditorActivity.this, true);
            }

            @Override
            public
            void onHidden() {
                if (toolbarOverlay != null && toolbarOverlay.isVisible()) {
                    toolbarOverlay.hideToolbar();
                }
                DisplayUtil.updateNavigationBar(TrimEditorActivity.this);
                DisplayUtil.setSystemBarsVisible(TrimEditorActivity.this, false);
            }
        });
        rangeController.setOnVideoLifecycleCallbacks(new RangeSeekMediaController.VideoLifecycleCallbacks() {
            @Override
            public
            void onPaused() {
                if (videoView != null) {
                    videoView.abandonAudioFocus2(TrimEditorActivity.this);
                }
            }

            @Override
            public
            void onResumed() {
                if (videoView != null) {
                    videoView.requestAudioFocus2(TrimEditorActivity.this);
                }
            }
        });
        // Both ends must be present; if only one was supplied, the controller keeps its default
        // range. The int casts hold because the values are per-mille.
        if (startMs >= 0 && endMs >= 0) {
            rangeController.setRangeValues((int) startMs, (int) endMs);
        }
    }

    /**
     * The action bar title is the file name of inputPath, or empty when no path was resolved.
     */
    private
    void setupToolbar() {
        toolbarOverlay = findViewById(R.id.toolbar_overlay_layout_root);
        toolbarOverlay.init(this, ToolbarOverlay.ToolbarMode.DEFAULT_MODE);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (inputPath != null) {
                actionBar.setTitle(new File(inputPath).getName());
            } else {
                actionBar.setTitle("");
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * A missing isFromGallery extra defaults to true, so it is reported as From Gallery.
     */
    private
    void trackLaunch() {
        // Only track once the CTA permission is granted.
        if (!CtaPermission.isGranted(this)) {
            return;
        }

        final String from = getIntent().getBooleanExtra("isFromGallery", true) ? "From Gallery" : "From Camera";
        AnalyticsHelper.sendScreen(getApplicationContext(), "/TrimEditorAcitvity_v2");
        AnalyticsHelper.sendEvent(getApplicationContext(), "TrimEditor_v2", "Launch", from, null);
    }

    /**
     * A null flag, before any pause, counts as no pending seek.
     */
    private
    boolean hasPendingSeek() {
        return resumeFlag == null ? false : resumeFlag;
    }

    private
    void updateTimeline(final GameEventBox box) {
        timelineView.setData(durationMs, box);
    }

    /**
     * Listener added in registerFileCallback. It does not read the info argument; it loads game
     * events for inputUri and returns null to satisfy the Void return type.
     */
    private
    Void onFileInfoReady(final FileInfoHolder.FileInfo info) {
        final GameEventBox box = DebugFlags.loadGameEvents(this, inputUri);
        // Timeline changes go through runOnUiThread, since this listener is called off the UI
        // thread.
        runOnUiThread(() -> updateTimeline(box));
        return null;
    }

    /**
     * Every error dialog finishes the activity when its OK button is pressed.
     */
    private
    void onAlertOk(final DialogInterface dialog, final int which) {
        finish();
    }

    /**
     * readIntentData must run first, because setupRangeListeners needs startMs and endMs and
     * setupToolbar needs inputPath. Runs from onCreate, or from onCtaPermissionGranted when CTA
     * permission was missing at creation.
     */
    private
    void initViews() {
        readIntentData();
        setupRangeListeners();

        // check Game event file info
        registerFileCallback();
        setupToolbar();
        trackLaunch();

        lockscreenModeControl = new LockscreenModeControl(this, getIntent());
    }

    private
    void pausePlayback() {
        if (rangeController != null) {
            rangeController.pause();
        }
    }

    /**
     * The dialog cannot be cancelled, so OK, which finishes the activity, is the only way out.
     */
    private
    void showErrorDialog(final int messageId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(messageId);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onAlertOk(dialog, which));
        builder.show();
    }

    /**
     * Any previous dialog is dismissed first, so only one progress dialog is showing. It is
     * indeterminate and cannot be cancelled, so the export can only be dismissed by onExportDone.
     */
    private
    void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.export_dialog_title));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
    }

    /**
     * The action is stored on the intent so onActivityResult can repeat the same export after a
     * SAF grant. There are three branches: ask for SAF access, start the export service, or return
     * the range to the caller. The last branch runs only when outputPath is empty and exportTitle
     * is set, which matches the menu title change in onCreateOptionsMenu.
     */
    private
    void startExport(final String action) {
        getIntent().setAction(action);
        if (!DisplayUtil.canWriteDirectly() && SafOperationUtility.isNeedToShowSafDialog(this, inputPath)) {
            // Request code 1000 is matched in onActivityResult.
            SafOperationUtility.startSaf(this, inputPath, 1000);
        } else if (!TextUtils.isEmpty(outputPath) || TextUtils.isEmpty(exportTitle)) {
            if (startExportService()) {
                showProgressDialog();
            } else {
                LogUtil.info(TAG, "get video duration = -1");
                Toast.makeText(this, getString(R.string.export_fail_message), Toast.LENGTH_SHORT).show();
                AnalyticsHelper.sendEvent(getApplicationContext(), "TrimEditor_v2", "Export Fail", "result failed", null);
            }
            rangeController.pause();
        } else {
            // This local duration shadows the field and is re-read from the file. Per-mille
            // converts back to milliseconds with truncation: with a 3000 ms video, position 333
            // gives 333*3000/1000 = 999 ms.
            final int[] range = rangeController.getRange();
            final long durationMs = DisplayUtil.getVideoDurationMs(inputPath);
            final Intent resultIntent = new Intent();
            if (durationMs != -1) {
                resultIntent.putExtra("KEY_START_MS", range[0] * durationMs / 1000);
                resultIntent.putExtra("KEY_END_MS", range[1] * durationMs / 1000);
            } else {
                // When the duration cannot be read, start is 0 and the end extra carries the -1
                // duration unchanged.
                resultIntent.putExtra("KEY_START_MS", 0L);
                resultIntent.putExtra("KEY_END_MS", durationMs);
            }
            setResult(RESULT_OK, resultIntent);
            rangeController.pause();
            if (videoView != null) {
                videoView.stopPlayback();
            }
            finish();
        }
    }

    /**
     * On the first start the source is set (a file path above Android Q, a URI otherwise) and this
     * activity is registered for prepare, error and completion events. Once a seek is pending, the
     * already loaded video is only moved to savedPositionMs.
     */
    private
    void startVideoPlayback() {
        if (inputUri == null || videoView == null || inputPath == null) {
            return;
        }
        if (!hasPendingSeek()) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                videoView.setVideoPath(inputPath);
            } else {
                videoView.setVideoURI(inputUri);
            }
            videoView.setOnPreparedListener(this);
            videoView.setOnErrorListener(this);
            videoView.setOnCompletionListener(this);
            videoView.resume();
        } else {
            videoView.seekTo(savedPositionMs);
        }
    }

    /**
     * Runs on every onStart and after a late CTA grant. An ACTION_SEND intent starts a share
     * export straight away.
     */
    private
    void prepareEditor() {
        // Do not touch the video until the CTA permission is granted.
        if (!CtaPermission.isGranted(this)) {
            return;
        }

        startVideoPlayback();
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            startExport(Intent.ACTION_MEDIA_SHARED);
        }
        initialRangeJson = rangeController.getJsonArrayRange().toString();
    }

    /**
     * Returns false without starting anything when the duration is -1. Example: range 250..750 on
     * a 20000 ms video gives 5000 to 15000 ms.
     */
    private boolean startExportService() {
        final int[] range = rangeController.getRange();
        final long durationMs = DisplayUtil.getVideoDurationMs(inputPath);
        LogUtil.verbose(TAG, "exportVideo, duration: " + durationMs);
        if (durationMs == -1) {
            return false;
        }
        final Intent serviceIntent = new Intent(this, TrimService.class);
        serviceIntent.putExtra("KEY_INPUT_URI", inputUri);
        serviceIntent.putExtra("KEY_INPUT_PATH", inputPath);
        serviceIntent.putExtra("KEY_OUTPUT_PATH", outputPath);
        serviceIntent.putExtra("KEY_START_MS", range[0] * durationMs/1000);
        serviceIntent.putExtra("KEY_END_MS", range[1] * durationMs/1000);

        // A Handler created with no Looper uses the current thread's Looper, so onReceiveResult
        // runs on the thread that started the export.
        serviceIntent.putExtra("KEY_RECEIVER", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                // Code 0 is success and 1 is failure. Any other code only reaches onExportDone.
                switch (resultCode) {
                    // Export success
                    case 0: {
                        String resultMessage = null;
                        // A non-empty RESULT_TOAST replaces the default done message.
                        // RESULT_MESSAGE is treated as the exported file path for the media scan,
                        // whose completion in onScanCompleted finishes the activity.
                        final String resultToast = resultData.getString("RESULT_TOAST");
                        if (TextUtils.isEmpty(resultToast)) {
                            resultMessage = getString(R.string.export_done_message);
                        } else {
                            resultMessage = resultToast;
                        }
                        Toast.makeText(TrimEditorActivity.this, resultMessage, Toast.LENGTH_SHORT).show();

                        // Scan the exported video.
                        MediaScannerConnection.scanFile(TrimEditorActivity.this.getApplicationContext(), new String[]{resultData.getString("RESULT_MESSAGE")}, null, TrimEditorActivity.this);
                        break;
                    }
                    // Export fail
                    case 1: {
                        Toast.makeText(TrimEditorActivity.this, getString(R.string.export_fail_message), Toast.LENGTH_SHORT).show();
                        AnalyticsHelper.sendEvent(getApplicationContext(), "TrimEditor_v2", "Export Fail", "result failed", null);
                        break;
                    }
                }
                // Runs for every result code, so the progress dialog is always dismissed.
                onExportDone();
            }
        });
        startService(serviceIntent);
        return true;
    }

    /**
     * Runs in onCreate before the permission checks, so videoView and rangeController exist for
     * every later lifecycle callback. The plain seekbar is hidden in favour of the range bar and
     * the game event timeline.
     */
    private
    void findControllers() {
        videoView = findViewById(R.id.activity_slowmotion_editor_videoview);
        rangeController = findViewById(R.id.activity_slowmotion_editor_controller);
        rangeController.setMinRange(1000L);

        rangeController.setBackgroundColor(ThemeUtils.getAlphaColor(this, R.integer.trimmer_background_alpha));
        rangeController.setSeekbarVisibility(View.GONE);

        rangeController.getRangeSeekBar()
                .setLeftIndicator(R.drawable.trimmer_indicator_l)
                .setLeftIndicatorPressed(R.drawable.trimmer_indicator_pressed_l)
                .setRightIndicator(R.drawable.trimmer_indicator_r)
                .setRightIndicatorPressed(R.drawable.trimmer_indicator_pressed_r)
                .setPlayIndicator(R.drawable.trimmer_indicate_play)
                .setBarColor(getColor(R.color.white))
                .setBarDrawable(R.drawable.trimmer_bar_rect)
                .setHighlightColor(ThemeUtils.getAttrColor(this, android.R.attr.colorAccent))
                .setHighlightDrawable(R.drawable.trimmer_bar_highlight_rect)
                .setBarBackgroundColor(ThemeUtils.getAlphaColor(this, R.integer.trimmer_bar_background_alpha))
                .setGapInRange(getResources().getDimensionPixelSize(R.dimen.trimmer_gap_in_range))
                .setGapOutRange(getResources().getDimensionPixelSize(R.dimen.trimmer_gap_out_range))
                .setPlayIndicatorEnabled(true)
                .apply();

        timelineView = rangeController.getGameEventTimelineView();
        timelineView.setVisibility(View.VISIBLE);

    }

    /**
     * The output path is read from an extra whose key is the Intent.ACTION_ATTACH_DATA string.
     * Example of the conversion: start 5000 ms on a 20000 ms video becomes 5000*1000/20000 = 250.
     */
    private
    void readIntentData() {
        if (getIntent() != null) {
            inputUri = getIntent().getData();
            outputPath = getIntent().getStringExtra(Intent.ACTION_ATTACH_DATA);
            if (inputUri != null) {
                // In media store mode a missing read or write grant shows the error dialog and
                // returns at once, which skips the check below so only one dialog appears.
                if (FeatureConfig.IS_MEDIA_STORE_MODE && !DisplayUtil.checkUriPermission(this, inputUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
                    LogUtil.debug(TAG, "initData checkUriPermission deny");
                    showErrorDialog(R.string.permission_deny);
                    return;
                }
                inputPath = EPhotoUtils.getRealPathFromURI(inputUri);
            }
            durationMs = DisplayUtil.getVideoDurationMs(inputPath);
            if (durationMs > 0) {
                startMs = getIntent().getLongExtra("KEY_START_MS", -1);
                endMs = getIntent().getLongExtra("KEY_END_MS", -1);
                startMs = (startMs >= 0) ? (startMs * 1000 / durationMs) : startMs;
                endMs = (endMs >= 0) ? (endMs * 1000 / durationMs) : endMs;
            }
            exportTitle = getIntent().getStringExtra("KEY_EXPORT_TITLE");
            if (!TextUtils.isEmpty(exportTitle)) {
                // A custom export title disables the action bar helper for this activity instance,
                // keyed by its hashCode.
                getActionBarHelper().setEnabled(hashCode(), false);
            }
        }
        // A missing URI or an unresolvable path shows an error dialog that finishes the activity.
        if (inputUri == null || inputPath == null) {
            showErrorDialog(R.string.video_err);
            LogUtil.error(TAG, "initData failed, uri=" + inputUri + ", path=" + inputPath);
        }
    }

    /**
     * Registers the listener on the application-wide FileInfoHolder.
     */
    private
    void registerFileCallback() {
        ((EPhotoAppImpl) getApplication()).getFileInfoHolder().addListener(this::onFileInfoReady);
    }

    /**
     * Returns no dialog until storage permission is held. The themed wrapper passes the negation
     * of isDarkTheme to ConfigUtil.
     */
    @Override
    protected
    Dialog onCreateCtaDialog() {
        Dialog dialog = null;
        if (EPhotoUtils.hasStoragePermission(this)) {
            // Show the CTA dialog once the storage permission is granted.
            dialog = CtaPermission.createDialog(new ContextThemeWrapper(this, ConfigUtil
                    .getThemeResId(this, !isDarkTheme())), this);
        }

        return dialog;
    }

    /**
     * Handles the SAF request from startExport. After a successful grant the export is repeated
     * with the action stored on the intent. If taking the permission fails, nothing further
     * happens; a refusal shows the fail toast.
     */
    @Override
    public
    void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                if (SafOperationUtility.takePersistableUriPermission(this, data.getData())) {
                    startExport(getIntent().getAction());
                }
            } else {
                LogUtil.info(TAG, "saf get permission fail");
                Toast.makeText(this, getString(R.string.export_fail_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Transient or permanent focus loss pauses only if playing, and a regained focus resumes only
     * if stopped. Other focus codes are ignored, and exceptions are logged rather than thrown.
     */
    @Override
    public
    void onAudioFocusChange(final int focusChange) {
        if (videoView == null || rangeController == null) {
            return;
        }
        LogUtil.info(TAG, "onAudioFocusChange=" + focusChange);
        try {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (videoView.isPlaying()) {
                        rangeController.pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (!videoView.isPlaying()) {
                        rangeController.play();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the controller the finished player before telling it about completion, so it can
     * update its play state and position.
     */
    @Override
    public
    void onCompletion(final MediaPlayer mp) {
        rangeController.updateSeekPosition();
        rangeController.setMediaPlayer(mp);
        rangeController.onCompletion();
    }

    @Override
    public
    void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before content is set, so both calls come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_slowmotion_editor);
        findControllers();
        final boolean hasStoragePermission = EPhotoUtils.hasStoragePermission(this);
        final boolean hasCtaPermission = CtaPermission.isGranted(this);
        LogUtil.warn(TAG, "checkPermission: hasStoragePermission=" + hasStoragePermission + ", hasCtaPermission=" + hasCtaPermission);
        // Without storage permission this same intent is redirected to PermissionSettingActivity,
        // which forwards the result and is told to come back here; this instance then finishes.
        if (!hasStoragePermission) {
            final Intent permissionIntent = getIntent().setClass(this, PermissionSettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            permissionIntent.putExtra("KEY_BACK_TO_SPECIFIC_ACTIVITY", TrimEditorActivity.class.getName());
            startActivity(permissionIntent);
            finish();
            return;
        }
        // Without CTA permission, the views are not initialised here. onCtaPermissionGranted runs initViews and
        // prepareEditor together to cover this case.
        if (!hasCtaPermission) {
            return;
        }
        initViews();
    }

    /**
     * The export item takes the custom title only in the mode where startExport returns the range
     * instead of exporting.
     */
    @Override
    public
    boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_slowmotion_editor, menu);
        if (TextUtils.isEmpty(outputPath) && !TextUtils.isEmpty(exportTitle)) {
            final MenuItem item = menu.findItem(R.id.menu_slowmotion_editor_export);
            if (item != null) {
                item.setTitle(exportTitle);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public
    void onDestroy() {
        super.onDestroy();
        if (lockscreenModeControl != null) {
            lockscreenModeControl.release();
        }

        //clear range seek controller
        if (rangeController != null) {
            rangeController.releaseControls();
        }

        if (videoView != null) {
            videoView.abandonAudioFocus2(this);
            videoView.stopPlayback();
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     * The controller drops the player before the error dialog is shown.
     */
    @Override
    public
    boolean onError(final MediaPlayer mp, final int what, final int extra) {
        LogUtil.warn(TAG, "onError, what=" + what + ", extra=" + extra);
        DisplayUtil.clearBusyState(this);
        rangeController.setMediaPlayer(null);
        showErrorDialog(R.string.video_err);
        return true;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        DisplayUtil.updateNavigationBar(this);
        // The system bars are visible unless a controller exists and is hidden.
        DisplayUtil.setSystemBarsVisible(this, rangeController == null || rangeController.isShown());
    }

    /**
     * Export and share both go through startExport with different actions, and the action is kept
     * on the intent for a SAF retry.
     */
    @Override
    public
    boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_slowmotion_editor_export: {
                AnalyticsHelper.sendEvent(getApplicationContext(), "TrimEditor_v2", "Export", null, null);
                startExport(Intent.ACTION_MAIN);
                return true;
            }
            case R.id.menu_slowmotion_editor_share: {
                startExport(Intent.ACTION_MEDIA_SHARED);
                return true;
            }
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return false;
    }

    @Override
    protected
    void onPause() {
        super.onPause();

        resumeFlag = resumeFlag != null;
    }

    /**
     * While an export progress dialog is showing, the video is muted instead of played. When a
     * seek is pending, playback is paused after showing the controller, so a resumed video waits
     * at savedPositionMs.
     */
    @Override
    public
    void onPrepared(final MediaPlayer mp) {
        videoView.setBackground(null);

        rangeController.setMediaPlayer(mp);
        if (progressDialog != null && progressDialog.isShowing()) {
            rangeController.setVolume(0.0F);
        } else {
            rangeController.play();
        }
        rangeController.show();
        if (hasPendingSeek()) {
            pausePlayback();
        }
    }

    @Override
    public
    void onResume() {
        super.onResume();

        DisplayUtil.updateNavigationBar(this);
        DisplayUtil.setSystemBarsVisible(this, rangeController == null || rangeController.isShown());
    }

    /**
     * Finishes with the scanned media URI as the result, which ends a successful export.
     */
    @Override
    public
    void onScanCompleted(final String path, final Uri uri) {
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
    }

    /**
     * prepareEditor runs on every start, so coming back from onStop goes through
     * startVideoPlayback again.
     */
    @Override
    public
    void onStart() {
        super.onStart();
        prepareEditor();
    }

    @Override
    public
    void onStop() {
        super.onStop();
        pausePlayback();
        // Compares the ranges only after prepareEditor has taken its snapshot.
        if (initialRangeJson != null && !rangeController.getJsonArrayRange().toString().equals(initialRangeJson)) {
            AnalyticsHelper.sendEvent(getApplicationContext(), "TrimEditor_v2", "Change trim interval", null, null);
        }
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        // Losing top position outside multi-window mode, with a player attached, saves the
        // position and pauses.
        if (!isTopResumedActivity && !isInMultiWindowMode() && !rangeController.hasNoMediaPlayer()) {
            savedPositionMs = videoView.getCurrentPosition();
            pausePlayback();
        }
    }

    /**
     * Only ACTION_DOWN toggles the controller. Returning false leaves the rest of the gesture
     * unhandled.
     */
    @Override
    public
    boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (rangeController != null) {
            if (rangeController.isShown()) {
                rangeController.hide();
            } else {
                rangeController.show();
            }
        }
        return false;
    }

    /**
     * An IllegalArgumentException from dismissing the dialog is logged, so it does not end the
     * activity.
     */
    public
    void onExportDone() {
        DisplayUtil.clearBusyState(this);
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the setup that onCreate and onStart skipped while CTA permission was missing, in the
     * same order.
     */
    @Override
    public
    void onCtaPermissionGranted() {
        initViews();
        prepareEditor();
        DisplayUtil.applyWindowSettings(this);
    }
}
