package com.teltario.ephotoburst.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.teltario.ephotoburst.common.LogUtil;
import com.teltario.ephotoburst.util.EPhotoUtils;

/**
 * Finds media items in MediaStore.
 */
public class DataManager {
    private static final String TAG = "DataManager";
    private static final String[] PROJECTION = {
            MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT};

    private final Context mContext;

    public DataManager(Context context) {
        mContext = context;
    }

    /** The path of a MediaStore URI, or of a file URI whose file MediaStore holds; else null. */
    public Path findPathByUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            uri = EPhotoUtils.getImageUriFromPath(uri.getPath());
            return uri != null ? new Path(uri) : null;
        }
        return MediaStore.AUTHORITY.equals(uri.getAuthority()) ? new Path(uri) : null;
    }

    /** The item that the path names, or null when MediaStore no longer has it. */
    public MediaItem getMediaObject(Path path) {
        if (path == null) {
            return null;
        }
        try (Cursor cursor = mContext.getContentResolver().query(path.getUri(), PROJECTION, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new MediaItem(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
            }
        } catch (RuntimeException e) {
            LogUtil.warn(TAG, "getMediaObject fail: " + path + ", " + e);
        }
        return null;
    }
}
