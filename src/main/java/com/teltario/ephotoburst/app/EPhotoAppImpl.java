package com.teltario.ephotoburst.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * The application: holds the app-wide helpers and the intent to resume after the permission screen.
 */
public class EPhotoAppImpl extends Application implements EPhotoApp {
    private Intent mIntent;

    @Override
    public Context getAndroidContext() {
        return this;
    }

    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
