package com.teltario.ephotoburst.data;

import android.util.SparseArray;

/**
 * A photo as MediaStore describes it: its rotation and its details.
 */
public class MediaItem {
    public static final int INDEX_WIDTH = 7;
    public static final int INDEX_HEIGHT = 8;

    private final int mRotation;
    private final int mWidth;
    private final int mHeight;

    MediaItem(int rotation, int width, int height) {
        mRotation = rotation;
        mWidth = width;
        mHeight = height;
    }

    /** Clockwise rotation in degrees (0, 90, 180 or 270). */
    public int getRotation() {
        return mRotation;
    }

    public MediaDetails getDetails() {
        MediaDetails details = new MediaDetails();
        details.mDetails.put(INDEX_WIDTH, String.valueOf(mWidth));
        details.mDetails.put(INDEX_HEIGHT, String.valueOf(mHeight));
        return details;
    }

    /** Details by index (7: width, 8: height), as strings. */
    public static class MediaDetails {
        private final SparseArray<Object> mDetails = new SparseArray<>();

        public Object getDetail(int index) {
            return mDetails.get(index);
        }
    }
}
