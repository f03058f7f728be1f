package com.teltario.ephotoburst.util;

import android.net.Uri;

import java.util.function.Function;

/**
 * Holds what is known of the file the current screen opened. Each listener gets the FileInfo
 * once, on a worker thread of the pool; with no file open, it is not called.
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

    /** Sets the file a screen opens; an earlier file's info is dropped. */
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
