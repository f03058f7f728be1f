package com.teltario.ephotoburst.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import com.teltario.ephotoburst.common.LogUtil;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MediaStore rows of the videos the editors read and write.
 */
public class MediaStoreHelper {
    private static final String TAG = "MediaStoreHelper";
    // removable volumes are mounted as /storage/<id>, and MediaStore names them by the id in lower case
    private static final Pattern REMOVABLE_VOLUME = Pattern.compile("^/storage/([0-9A-Fa-f]{4}-[0-9A-Fa-f]{4})/");

    /** The uri's MediaStore row (every column, as the cursor gives them), or null when there is none. */
    public static ContentValues queryValues(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        } catch (RuntimeException e) {
            LogUtil.warn(TAG, "queryValues fail: " + uri + ", " + e);
            return null;
        }
    }

    /** The MediaStore volume that holds the path, or null when it is on no shared volume. */
    public static String getVolumeNameFromFilePath(String path) {
        if (path == null) {
            return null;
        }
        String volume = null;
        Matcher removable = REMOVABLE_VOLUME.matcher(path);
        if (path.startsWith(Environment.getExternalStorageDirectory().getPath() + File.separator)) {
            volume = MediaStore.VOLUME_EXTERNAL_PRIMARY;
        } else if (removable.find()) {
            volume = removable.group(1).toLowerCase(Locale.ROOT);
        }
        // before Q one volume, "external", holds them all
        return volume != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? MediaStore.VOLUME_EXTERNAL : volume;
    }

    /**
     * Adds a row named displayName to the collection, in the folder and with the MIME type of
     * sourceUri's row when it has one, extraValues over those. Returns the new row's uri, or null.
     */
    public static Uri insert(ContentResolver resolver, Uri collection, String displayName, Uri sourceUri,
                             ContentValues extraValues) {
        ContentValues values = new ContentValues();
        values.put(MediaColumns.DISPLAY_NAME, displayName);
        ContentValues source = sourceUri != null ? queryValues(resolver, sourceUri) : null;
        if (source != null) {
            if (source.getAsString(MediaColumns.MIME_TYPE) != null) {
                values.put(MediaColumns.MIME_TYPE, source.getAsString(MediaColumns.MIME_TYPE));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (source.getAsString(MediaColumns.RELATIVE_PATH) != null) {
                    values.put(MediaColumns.RELATIVE_PATH, source.getAsString(MediaColumns.RELATIVE_PATH));
                }
            } else if (source.getAsString(MediaColumns.DATA) != null) {
                values.put(MediaColumns.DATA, new File(new File(source.getAsString(MediaColumns.DATA)).getParent(), displayName).getPath());
            }
        }
        if (extraValues != null) {
            values.putAll(extraValues);
        }
        try {
            return resolver.insert(collection, values);
        } catch (RuntimeException e) {
            LogUtil.warn(TAG, "insert fail: " + collection + ", " + displayName + ", " + e);
            return null;
        }
    }

    /** Has MediaStore read a file just written (size, duration), adding its row when it has none. */
    public static void onFileCreated(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }
}
