package com.teltario.ephotoburst.exif;

import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Reads a JPEG's EXIF, adds the ZenCircle tags and writes it back, with the platform ExifInterface.
 * The ZenCircle tags (platform, app, mode) are stored in UserComment, joined by ';'.
 */
public class ExifUtility {
    private static final String TAG = "ExifUtility";

    private ExifInterface mExif;

    public void readExif(String path) {
        try {
            mExif = new ExifInterface(path);
        } catch (IOException e) {
            Log.e(TAG, "readExif " + path + ": " + e);
            mExif = null;
        }
    }

    public void setZenCircleTags(List<String> tags) {
        if (mExif != null) {
            mExif.setAttribute(ExifInterface.TAG_USER_COMMENT, TextUtils.join(";", tags));
        }
    }

    /** Writes the EXIF back into the file read by readExif, which is path. */
    public void writeExif(String path) {
        if (mExif == null) {
            return;
        }
        try {
            mExif.saveAttributes();
        } catch (IOException e) {
            Log.e(TAG, "writeExif " + path + ": " + e);
        }
    }
}
