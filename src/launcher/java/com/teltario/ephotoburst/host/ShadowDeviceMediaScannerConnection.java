package com.teltario.ephotoburst.host;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * The device's media scanner: Robolectric's own shadow records a scan and calls no one back. This
 * one records it too, then answers as the device does, from another thread than the caller's: each
 * path with its content URI in the host's media provider, where a file that has no row gets one.
 */
@Implements(MediaScannerConnection.class)
public class ShadowDeviceMediaScannerConnection extends ShadowMediaScannerConnection {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        new Thread(() -> {
            for (String path : paths) {
                Uri uri = contentUri(context, new File(path));
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }, "MediaScanner").start();
    }

    /** The file's row in the media provider, added when there is none; null for no file. */
    private static Uri contentUri(Context context, File file) {
        ContentResolver resolver = context.getContentResolver();
        try (Cursor c = resolver.query(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.VOLUME_NAME,
                        MediaStore.MediaColumns.MIME_TYPE},
                MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getPath()}, null)) {
            if (c != null && c.moveToFirst()) {
                return ContentUris.withAppendedId(collection(c.getString(1), c.getString(2)), c.getLong(0));
            }
        }
        if (!file.isFile()) {
            return null;
        }
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        try {
            if ("video/mp4".equals(mimeType)) {
                return Device.addVideo(context, file, false);
            }
        } catch (IOException e) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        return resolver.insert(collection(MediaStore.VOLUME_EXTERNAL_PRIMARY, mimeType), values);
    }

    private static Uri collection(String volume, String mimeType) {
        volume = volume != null ? volume : MediaStore.VOLUME_EXTERNAL;
        if (mimeType != null && mimeType.startsWith("video/")) {
            return MediaStore.Video.Media.getContentUri(volume);
        } else if (mimeType != null && mimeType.startsWith("image/")) {
            return MediaStore.Images.Media.getContentUri(volume);
        }
        return MediaStore.Files.getContentUri(volume);
    }
}
