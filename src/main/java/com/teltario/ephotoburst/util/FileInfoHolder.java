package com.teltario.ephotoburst.util;

import android.net.Uri;

import java.util.function.Function;

/**
 * Holds the URI of the file the current screen opened; nothing more is read of the file. A listener
 * added while a file is set is run once with it, on a worker thread of the pool; with no file set,
 * it is not called.
 */
public class FileInfoHolder {
    public static class FileInfo {
        public final Uri uri;

        FileInfo(Uri uri) {
            this.uri = uri;
        }
    }

    private final ThreadPool mThreadPool;
    private FileInfo mFileInfo;

    public FileInfoHolder(ThreadPool threadPool) {
        mThreadPool = threadPool;
    }

    /** Sets the file a screen opens, in place of an earlier one; null clears it. */
    public synchronized void setFile(final Uri uri) {
        mFileInfo = uri == null ? null : new FileInfo(uri);
    }

    public synchronized void addListener(Function<FileInfo, Void> listener) {
        final FileInfo info = mFileInfo;
        if (info != null) {
            mThreadPool.submit(jc -> listener.apply(info));
        }
    }
}
