package com.teltario.ephotoburst.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Window;
import android.view.WindowManager;

import com.teltario.ephotoburst.common.LogUtil;

/**
 * Storage permission, MediaStore look-ups and lock screen launches.
 */
public class EPhotoUtils {
    private static final String TAG = "EPhotoUtils";
    /** Set by the camera when it opens a screen from the lock screen. */
    private static final String EXTRA_SECURE_MODE = "secure_mode";

    private static Context sContext;

    /** Keeps the application context for the look-ups that are given no context. */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /** The permissions that reading the photos and videos needs on this Android version. */
    public static String[] getStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public static boolean hasStoragePermission(Context context) {
        for (String permission : getStoragePermissions()) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** The file path of a file or MediaStore URI; null when it has none. */
    public static String getRealPathFromURI(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = sContext.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            LogUtil.warn(TAG, "getRealPathFromURI fail: " + uri + ", " + e);
        }
        return null;
    }

    /** The MediaStore image URI of a file path; null when the file is not in MediaStore. */
    public static Uri getImageUriFromPath(String path) {
        Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = sContext.getContentResolver().query(base,
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(base, cursor.getLong(0));
            }
        } catch (RuntimeException e) {
            LogUtil.warn(TAG, "getImageUriFromPath fail: " + path + ", " + e);
        }
        return null;
    }

    public static boolean isInSecureMode(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_SECURE_MODE, false);
    }

    public static void setShowWhenLocked(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
}
