package com.teltario.ephotoburst.host;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * The device's ResultReceiver: Robolectric's own shadow calls onReceiveResult on the sender's
 * thread; with this one the platform code runs, which posts to the receiver's handler.
 */
@Implements(ResultReceiver.class)
public class ShadowDeviceResultReceiver {
}
