/*
 * Sets up EPhotoUtils when the application is created, builds each shared helper on its first
 * request and keeps it for the process, and holds one intent that setIntent replaces.
 */
package com.teltario.ephotoburst.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.teltario.ephotoburst.data.DataManager;
import com.teltario.ephotoburst.util.EPhotoUtils;
import com.teltario.ephotoburst.util.FileInfoHolder;
import com.teltario.ephotoburst.util.ThreadPool;

/**
 * The application: holds the app-wide helpers and the intent to resume after the permission screen.
 */
public class EPhotoAppImpl extends Application implements EPhotoApp {
    private Intent mIntent;
    private DataManager mDataManager;
    private ThreadPool mThreadPool;
    private FileInfoHolder mFileInfoHolder;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so EPhotoUtils is ready before
        // a screen uses it.
        EPhotoUtils.init(this);
    }

    @Override
    public Context getAndroidContext() {
        return this;
    }

    @Override
    public synchronized DataManager getDataManager() {
        if (mDataManager == null) {
            mDataManager = new DataManager(this);
        }
        return mDataManager;
    }

    @Override
    public synchronized ThreadPool getThreadPool() {
        if (mThreadPool == null) {
            mThreadPool = new ThreadPool();
        }
        return mThreadPool;
    }

    @Override
    public synchronized FileInfoHolder getFileInfoHolder() {
        if (mFileInfoHolder == null) {
            // Java locks are reentrant, so calling the synchronized getThreadPool while holding
            // this lock does not block.
            mFileInfoHolder = new FileInfoHolder(getThreadPool());
        }
        return mFileInfoHolder;
    }

    /**
     * PermissionSettingActivity passes null here once it has read the intent.
     */
    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
