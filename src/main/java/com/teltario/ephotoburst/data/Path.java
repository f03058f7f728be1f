package com.teltario.ephotoburst.data;

import android.net.Uri;

/**
 * Names one media item: its MediaStore content URI.
 */
public class Path {
    private final Uri mUri;

    Path(Uri uri) {
        mUri = uri;
    }

    Uri getUri() {
        return mUri;
    }

    @Override
    public String toString() {
        return mUri.toString();
    }
}
