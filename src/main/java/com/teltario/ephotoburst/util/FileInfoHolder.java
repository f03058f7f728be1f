package com.teltario.ephotoburst.util;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Holds what is known of the file the current screen opened. The file is read on a worker
 * thread; each listener gets the FileInfo once, on that thread, or at once when it is already
 * read.
 */
public class FileInfoHolder {
    public static class FileInfo {
        public final Uri uri;
        public final String path;

        FileInfo(Uri uri, String path) {
            this.uri = uri;
            this.path = path;
        }
    }

    private final ThreadPool mThreadPool;
    private final List<Function<FileInfo, Void>> mListeners = new ArrayList<>();
    private Uri mUri;
    private FileInfo mFileInfo;

    public FileInfoHolder(ThreadPool threadPool) {
        mThreadPool = threadPool;
    }

    /** Starts reading the file a screen opens; an earlier file's info and listeners are dropped. */
    public synchronized void setFile(final Uri uri) {
        mUri = uri;
        mFileInfo = null;
        mListeners.clear();
        if (uri != null) {
            mThreadPool.submit(jc -> {
                deliver(new FileInfo(uri, EPhotoUtils.getRealPathFromURI(uri)));
                return null;
            });
        }
    }

    public void addListener(Function<FileInfo, Void> listener) {
        FileInfo info;
        synchronized (this) {
            info = mFileInfo;
            if (info == null) {
                mListeners.add(listener);
                return;
            }
        }
        listener.apply(info);
    }

    private void deliver(FileInfo info) {
        List<Function<FileInfo, Void>> listeners;
        synchronized (this) {
            if (info.uri != mUri) {
                return;
            }
            mFileInfo = info;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (Function<FileInfo, Void> listener : listeners) {
            listener.apply(info);
        }
    }
}
