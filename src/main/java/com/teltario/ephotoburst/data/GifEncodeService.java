/*
 * Encodes a list of image paths into an animated GIF inside a foreground IntentService. Each
 * intent registers a local cancel receiver, encodes into a hidden temporary file in the public
 * Pictures directory, then moves or copies that file to the requested path on success or deletes
 * it on failure. The service then sends the result code to the ResultReceiver and unregisters the
 * cancel receiver. Start and progress reports reach the same receiver through encodeListener,
 * which reads the resultReceiver field that is set for each intent and cleared afterwards.
 */
package com.teltario.ephotoburst.data;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltario.ephotoburst.R;

import com.teltario.ephotoburst.saf.BurstFile;
import com.teltario.ephotoburst.saf.SafOperationUtility;

import com.teltario.ephotoburst.common.LogUtil;

import com.teltario.ephotoburst.util.GifEncoderUtils;
import com.teltario.ephotoburst.util.NotificationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class GifEncodeService extends IntentService {
    private static final String TAG = "GifEncodeService";

    /**
     * Set at the start of each job and cleared at its end, so listener callbacks outside a job
     * send nothing.
     */
    private ResultReceiver resultReceiver;

    public GifEncodeService() {
        super("GifEncodeService");
    }

    private GifEncoderUtils.OnGifEncodeListener encodeListener = new GifEncoderUtils.OnGifEncodeListener() {
        @Override
        public void onEncodingProgress(int processed) {
            LogUtil.debug(TAG, "onEncodingProgress:" + processed);
            if (resultReceiver != null) {
                Bundle data = new Bundle();
                data.putInt("KEY_RESULT_PROGRESS", processed);
                // Progress goes out as code 3 with the count processed so far, while onStartEncode
                // sends code 2 with the total.
                resultReceiver.send(3, data);
            }
        }

        @Override
        public void onStartEncode(int total) {
            LogUtil.debug(TAG, "onStartEncode:" + total);
            if (resultReceiver != null) {
                Bundle data = new Bundle();
                data.putInt("KEY_RESULT_TOTAL_IMAGES", total);
                resultReceiver.send(2, data);
            }

        }
    };

    private BroadcastReceiver cancelReceiver = new BroadcastReceiver()  {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "ACTION_CANCEL":
                        // stopEncode is static, so it stops whatever encoding GifEncoderUtils is
                        // running at the time.
                        GifEncoderUtils.stopEncode();
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The low-importance, publicly visible channel must exist before the foreground
        // notification that uses it is posted.
        NotificationUtils.createChannel(manager, "channel_gif", getString(R.string.asus_burst_animation), NotificationManager.IMPORTANCE_LOW, Notification.VISIBILITY_PUBLIC);
        showStartNotification();
    }

    private void showStartNotification() {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "channel_gif")
                        .setSmallIcon(R.drawable.asus_ic_export)
                        .setContentTitle(getString(R.string.gif_making_animation));

        try {
            // Foreground notification id 3 keeps this service's notification separate from those
            // with ids 1 and 2.
            ServiceCompat.startForeground(this, 3, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch(Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        registerCancelReceiver();

        ArrayList<String> paths = intent.getStringArrayListExtra("KEY_INPUT_PATH_ARRAY");
        String outputPath = intent.getStringExtra("KEY_OUTPUT_PATH");
        // The leading dot and the millisecond timestamp give a hidden, per-run name, for example
        // ".123456789.gif" in the Pictures directory.
        String tempPath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/." + Calendar.getInstance().getTimeInMillis() + ".gif";

        // Defaults when the extras are missing: quality 10, interval 125, rotation 0.
        int quality = intent.getIntExtra("KEY_QUALITY", 10);
        int interval = intent.getIntExtra("KEY_GIF_INTERVAL", 125);
        int rotation = intent.getIntExtra("KEY_ROTATION", 0);

        resultReceiver = intent.getParcelableExtra("KEY_RECEIVER");
        // Returns a result code that decides what happens to the temporary file and is then
        // forwarded unchanged to the receiver.
        final int resultCode = GifEncoderUtils
                .startEncode(
                        this,
                        paths,
                        quality,
                        interval,
                        tempPath,
                        rotation,
                        System.currentTimeMillis(),
                        encodeListener);
        LogUtil.debug(TAG, "RESULT_CODE:" + resultCode);

        // move the temporary gif to the output path, or drop it on failure
        finishOutput(tempPath, outputPath, resultCode);

        if (resultReceiver != null) {
            LogUtil.debug(TAG, "send result");
            resultReceiver.send(resultCode, null);
        }
        // Cleared so that late listener callbacks cannot reach this job's receiver.
        resultReceiver = null;
        unregisterCancelReceiver();
    }

    private void finishOutput(String sourcePath, String targetPath, int resultCode) {
        BurstFile temp = new BurstFile(this, sourcePath);
        // Codes -3, -2 and -1 delete the temporary file, and code 1 moves it to the target; any
        // other code leaves it in place.
        switch (resultCode) {
            case -3:
            case -2:
            case -1:
                if (temp.exists()) {
                    temp.delete();
                }
                break;

            case 1:
                if (temp.renameTo(new File(targetPath))) {
                    LogUtil.debug(TAG, "rename output successful!");
                } else {
                    // When renaming fails, the content is copied to the target through BurstFile
                    // instead.
                    SafOperationUtility.copyFile(temp, new BurstFile(this, targetPath), true);
                }
                break;
        }
    }

    private void registerCancelReceiver() {
        LogUtil.debug(TAG, "registerBroadcastReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CANCEL");
        // Registered at the start of each job and removed at its end, so cancel requests only
        // matter while an encode is running.
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, filter);
    }

    private void unregisterCancelReceiver() {
        LogUtil.debug(TAG, "unRegisterBroadcastReceiver");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // Runs when the foreground-service time limit for this type expires, and stopSelf ends the
        // service.
        super.onTimeout(startId, fgsType);
        LogUtil.info(TAG, "onTimeout " + startId + ", " + fgsType);
        stopSelf();
    }
}
