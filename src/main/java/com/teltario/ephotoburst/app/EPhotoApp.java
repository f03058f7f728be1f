/*
 * Gives screens the Android context and the shared data, thread-pool and file-info helpers without
 * tying them to the Application class.
 */
package com.teltario.ephotoburst.app;

import android.content.Context;

import com.teltario.ephotoburst.data.DataManager;
import com.teltario.ephotoburst.util.FileInfoHolder;
import com.teltario.ephotoburst.util.ThreadPool;

/**
 * What the screens ask of the application.
 */
public interface EPhotoApp {
    Context getAndroidContext();

    DataManager getDataManager();

    ThreadPool getThreadPool();

    FileInfoHolder getFileInfoHolder();
}
