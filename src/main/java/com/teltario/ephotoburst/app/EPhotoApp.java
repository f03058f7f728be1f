package com.teltario.ephotoburst.app;

import android.content.Context;

/**
 * What the screens ask of the application.
 */
public interface EPhotoApp {
    Context getAndroidContext();
}
