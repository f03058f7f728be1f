package com.teltario.ephotoburst.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.teltario.ephotoburst.common.IoUtils;
import com.teltario.ephotoburst.common.LogUtil;
import com.teltario.ephotoburst.game.DebugFlags;

/**
 * Window and system bar handling of the editors, and what they read from a video file.
 */
public class DisplayUtil {
    private static final String TAG = "DisplayUtil";

    /** The navigation bar lets the video show through, except in multi-window where it is black. */
    public static void updateNavigationBar(Activity activity) {
        activity.getWindow().setNavigationBarColor(activity.isInMultiWindowMode() ? Color.BLACK : Color.TRANSPARENT);
    }

    public static void setSystemBarsVisible(Activity activity, boolean visible) {
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        if (controller == null) {
            return;
        }
        if (visible) {
            controller.show(WindowInsets.Type.systemBars());
        } else {
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        }
    }

    /** Lets the editor draw into the display cutout and sets the navigation bar as it should be. */
    public static void applyWindowSettings(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
        updateNavigationBar(activity);
    }

    /** The screen no longer has to stay on once the work (playback, export) has ended. */
    public static void clearBusyState(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getActionBarHeight(Activity activity) {
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /** Whether this app holds the given grants on the URI. */
    public static boolean checkUriPermission(Context context, Uri uri, int modeFlags) {
        return context.checkCallingOrSelfUriPermission(uri, modeFlags) == PackageManager.PERMISSION_GRANTED;
    }

    /** Files outside the app's own folders are reached through MediaStore or SAF only. */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy();
    }

    /** Whether files on shared storage can be written with plain file access. */
    public static boolean canWriteDirectly() {
        return !isScopedStorage() || Environment.isExternalStorageManager();
    }

    /** The duration in milliseconds, or -1 when it cannot be read. */
    public static int getVideoDurationMs(String path) {
        if (path == null) {
            return -1;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Integer.parseInt(duration) : -1;
        } catch (RuntimeException e) {
            LogUtil.warn(TAG, "getVideoDurationMs fail: " + path + ", " + e);
            return -1;
        } finally {
            IoUtils.closeSilently(retriever);
        }
    }

    /**
     * The capture frame rate when the file records one (slow motion), else the average rate of
     * its frames; 0 when neither can be read.
     */
    public static float getFrameRate(Context context, Uri uri, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path != null) {
                retriever.setDataSource(path);
            } else {
                retriever.setDataSource(context, uri);
            }
            String captureRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
            if (captureRate != null) {
                return Float.parseFloat(captureRate);
            }
            String frames = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (frames != null && duration != null && Long.parseLong(duration) > 0) {
                return Long.parseLong(frames) * 1000f / Long.parseLong(duration);
            }
        } catch (RuntimeException e) {
            LogUtil.warn(TAG, "getFrameRate fail: " + path + ", " + e);
        } finally {
            IoUtils.closeSilently(retriever);
        }
        return 0;
    }

    /** Whether the video carries game events (a game recording). */
    public static boolean isGameEventVideo(Context context, Uri uri) {
        return uri != null && DebugFlags.loadGameEvents(context, uri) != null;
    }

    /** Whether the video's audio carries haptic (vibration) channels. */
    public static boolean isVibrationVideo(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.containsKey(MediaFormat.KEY_HAPTIC_CHANNEL_COUNT)
                        && format.getInteger(MediaFormat.KEY_HAPTIC_CHANNEL_COUNT) > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.warn(TAG, "isVibrationVideo fail: " + uri + ", " + e);
        } finally {
            extractor.release();
        }
        return false;
    }
}
