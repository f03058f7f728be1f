/*
 * Registers the notification channel for video export notifications through a general helper that
 * creates a channel only on Android O and later, and only when its id is not yet registered.
 */
package com.teltario.ephotoburst.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.teltario.ephotoburst.R;

public class NotificationUtils {

    public static void createExportVideoChannel(Context context){
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel id "1", low importance, with full content shown on the lock screen.
        createChannel(manager,"1",context.getString(R.string.export_notification), NotificationManager.IMPORTANCE_LOW,Notification.VISIBILITY_PUBLIC);
    }

    public static void createChannel(NotificationManager manager,String id,CharSequence name,int importance,int lockscreenVisibility){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           // An existing channel is left untouched, so repeated calls never change its name or
           // importance.
           if (manager.getNotificationChannel(id) == null) {
               NotificationChannel channel = new NotificationChannel(id,name,importance);
               channel.setLockscreenVisibility(lockscreenVisibility);
               manager.createNotificationChannel(channel);
           }
        }
    }
}
