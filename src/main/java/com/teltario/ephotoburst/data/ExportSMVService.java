/*
 * Transcodes a slow-motion video, given by its path, into a new MP4 with a timestamped name in the
 * same folder, registers that output in MediaStore and reports progress and the outcome.
 * onHandleIntent runs on the IntentService worker thread: it registers a local cancel receiver,
 * derives the output path and Uri, starts the transcode on its own thread and blocks on a
 * CountDownLatch. The transcoder calls back into this class as its listener. Progress updates the
 * notification and the result receiver, and completion starts a media scan with this class as the
 * scan listener. onScanCompleted, onTranscodeCanceled and onTranscodeFailed each count the latch
 * down to release the worker, and fields such as outputPath, outputUri, prevProgress and
 * resultBundle carry state across these threads.
 */
package com.teltario.ephotoburst.data;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltario.ephotoburst.R;

import com.teltario.ephotoburst.common.IoUtils;

import com.teltario.ephotoburst.saf.BurstFile;

import com.teltario.ephotoburst.common.LogUtil;

import android.app.IntentService;

import net.mivivex.androidtranscoder.format.FormatStrategies;

import net.mivivex.androidtranscoder.VideoTranscoder;

import com.teltario.ephotoburst.util.NotificationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

/**
 * Export SMV video as mp4
 */
public class ExportSMVService extends IntentService implements VideoTranscoder.Listener, MediaScannerConnection.OnScanCompletedListener {
    private static final String TAG = "ExportSMVService";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Result codes delivered here: 0 progress, 1 done with the scanned Uri, 2 failed with the
     * exception text, 3 canceled.
     */
    private ExportResultReceiver resultReceiver;
    /**
     * One Bundle is reused for every delivery, so later deliveries still carry keys put earlier,
     * such as the last progress value.
     */
    private Bundle resultBundle = new Bundle();
    private Future<Void> transcodeFuture;
    private String outputPath;
    private Uri outputUri;
    /**
     * -1 means no progress has been reported yet; the cancel receiver ignores cancel requests
     * while it holds that value.
     */
    private int prevProgress = -1;
    /**
     * Starts at count 0, so awaiting it never blocks before a job; each job replaces it with a
     * latch of count 1.
     */
    private CountDownLatch latch = new CountDownLatch(0);
    private Thread transcodeThread = null;
    /**
     * Assigned on the transcode thread when the transcode starts, and closed by the worker after
     * the latch is released.
     */
    private FileOutputStream outputStream;

    public ExportSMVService() {
        super("ExportSMVService");
    }

    private BroadcastReceiver exportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ACTION_EXPORT_CANCEL":
                    LogUtil.debug(TAG, "exportBroadcastReceiver ACTION_EXPORT_CANCEL");
                    if (transcodeFuture != null) {
                        LogUtil.debug(TAG, "trigger exportFuture cancel:" + outputPath + " mPrevProgress:" + prevProgress);
                        // Cancellation interrupts the transcode Future only after the first
                        // progress callback has set prevProgress.
                        if (prevProgress != -1)
                            transcodeFuture.cancel(true);
                    }
                    break;
            }
        }
    };

    /**
     * Starts the service in the foreground with the given intent.
     *
     * @param context context used to start the service
     * @param intent  Intent with extra information
     */
    public static void enqueueWork(Context context, Intent intent) {
        LogUtil.info(TAG, "enqueueWork " + intent);
        // A service started with startForegroundService must soon call startForeground, which
        // onCreate does through showStartNotification.
        context.startForegroundService(intent);
    }

    private void showStartNotification() {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "1")
                        .setSmallIcon(R.drawable.asus_ic_export)
                        .setContentTitle(getString(R.string.export_dialog_title));

        try {
            // Foreground notification id 1 is the id that updateNotification and
            // cancelNotification also use, so progress updates replace this notification.
            ServiceCompat.startForeground(this, 1, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch(Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.info(TAG, "onCreate");

        NotificationUtils.createExportVideoChannel(this);

        showStartNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info(TAG, "onDestroy");
    }

    @Override
    public void onTranscodeCompleted() {
        // Both values come from checkOutputPath. On success the cancel receiver is removed first
        // so a late cancel cannot interrupt, then the file is scanned and onScanCompleted finishes
        // the job.
        if(outputPath != null && outputUri != null) {
            unregisterExportReceiver();
            MediaScannerConnection.scanFile(this, new String[]{outputPath}, null, this);
        } else {
            onTranscodeFailed(new RuntimeException("rename file to mp4 fail"));
        }
    }

    @Override
    public void onTranscodeCanceled() {
        // Runs the cleanup in a fixed order: delete the MediaStore row and the file, drop the
        // receiver and the notification, show the toast, deliver code 3, and finally release the
        // waiting worker.
        deleteOutput();
        unregisterExportReceiver();
        cancelNotification();
        showToast(getString(R.string.export_cancel_message));

        if (resultReceiver != null)
            resultReceiver.deliver(3, resultBundle);

        LogUtil.verbose(TAG, "transcodeVideo countDown at onTranscodeCanceled");
        latch.countDown();
    }

    @Override
    public void onTranscodeProgress(double progress) {
        // Example: a progress of 0.456 becomes 46; repeated calls with the same rounded percent
        // return early, so the notification and receiver see only changes.
        int percent = (int) Math.round(100 * progress);
        if (prevProgress == percent) return;
        prevProgress = percent;
        if (notificationBuilder != null)
            notificationBuilder.setProgress(100, percent, false);

        if (resultReceiver != null) {
            resultBundle.putInt("KEY_RESULT_PROGRESS", percent);
            resultReceiver.deliver(0, resultBundle);
        }
        updateNotification(getString(R.string.dialog_processing), percent + "%");
    }

    @Override
    public void onTranscodeFailed(Exception e) {
        LogUtil.debug(TAG, "onTranscodeFailed:" + e.toString());
        // Also reached from onHandleIntent's catch and from the transcode thread, so it must cope
        // with outputPath or outputUri still being null, which deleteOutput checks.
        deleteOutput();
        unregisterExportReceiver();
        cancelNotification();

        // failure will show in toast.
        String error = getString(R.string.export_fail_message);

        // check exception message if its storage full
        if ("EXCEPTION_STORAGE_FULL".equals(e.getMessage()))
            error = error.concat(getString(R.string.colon))
                    .concat(getString(R.string.no_space_fail));

        // With a storage-full exception the toast reads the failure text, a colon and the no-space
        // text; any other exception shows the failure text alone.
        showToast(error);

        if (resultReceiver != null) {
            // The exception's toString goes under KEY_RESULT_MESSAGE with code 2.
            resultBundle.putString("KEY_RESULT_MESSAGE", e.toString());
            resultReceiver.deliver(2, resultBundle);
        }

        LogUtil.verbose(TAG, "transcodeVideo countDown at onTranscodeFailed");
        // If the failure happened before a new latch was created, the latch already stands at 0
        // and this countDown changes nothing.
        latch.countDown();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            LogUtil.verbose(TAG, "onHandleWork begin");
            if (intent == null) {
                LogUtil.error(TAG, "onHandleIntent null intent");
                // A null intent is turned into an exception so the catch below reports it like any
                // other setup failure.
                throw new NullPointerException("onHandleIntent null intent");
            }

            registerExportReceiver();

            final Uri inputUri = intent.getParcelableExtra("KEY_INPUT_URI");
            final String inputPath = intent.getStringExtra("KEY_INPUT_PATH");
            // Cleared for each intent so checkOutputPath derives a fresh output instead of reusing
            // the previous job's.
            outputPath = null;
            outputUri = null;
            final ArrayList slowInfoList = (ArrayList) intent.getSerializableExtra("KEY_SLOWINFO_LIST");
            resultReceiver = intent.getParcelableExtra("KEY_RECEIVER");
            // Defaults to 1 when the extra is missing.
            final int samplesPerFrame = intent.getIntExtra("KEY_SAMPLES_PER_FRAME", 1);
            if (inputPath == null || slowInfoList == null) {
                LogUtil.error(TAG, "input parameter null");
                throw new IllegalArgumentException("input parameter null");
            }
            if (!checkOutputPath(inputUri, inputPath))
                throw new IllegalStateException("checkOutputPath failed");
            // Cancels any Future still held from an earlier job before a new one starts.
            if (transcodeFuture != null) transcodeFuture.cancel(true);

            // prepare output file for transcode.
            final BurstFile outputFile = new BurstFile(this, outputPath);

            if (outputUri == null) {
                LogUtil.debug(TAG, "mOutputUri null");
                throw new IllegalArgumentException("mOutputUri null");
            } else {
                // The worker blocks until a terminal callback counts this latch down; an
                // interrupted wait is swallowed, and the output stream is closed either way.
                latch = new CountDownLatch(1);
                transcodeThread = new Thread(() -> transcodeVideo(inputPath, outputFile, samplesPerFrame, slowInfoList));
                transcodeThread.start();
                try {
                    LogUtil.verbose(TAG, "transcodeVideo await");
                    latch.await();
                } catch (Exception e) {
                }
                IoUtils.closeSilently(outputStream);
            }
            LogUtil.verbose(TAG, "transcodeVideo end");
        } catch (Exception e) {
            LogUtil.error(TAG, "error:" + e.toString());
            // Any setup exception, including the checks above, goes through the normal failure
            // path: output deletion, toast and code 2.
            onTranscodeFailed(e);
        } finally {
            LogUtil.verbose(TAG, "onHandleWork end");
        }
    }

    private void transcodeVideo(String inputPath, BurstFile outputFile, int samplePerFrame, ArrayList slowInfoArrayList) {
        try {
            LogUtil.verbose(TAG, "transcodeVideo begin");
            outputFile.createNewFile();
            // The stream is opened inline so its file descriptor can go to the transcoder, and the
            // field keeps it for closing later; the returned Future is stored so the cancel
            // receiver can interrupt it.
            transcodeFuture = VideoTranscoder.getInstance()
                    .transcodeVideo(
                            inputPath,
                            outputPath,
                            (outputStream = outputFile.getFileOutputStream()).getFD(),
                            FormatStrategies.create(resolveBitrate(inputPath, samplePerFrame), 48000, 2, samplePerFrame, slowInfoArrayList),
                            this
                    );
        } catch (Exception e) {
            // A failure here runs onTranscodeFailed on this thread, and its countDown releases the
            // waiting worker.
            onTranscodeFailed(e);
        }
    }

    private void deleteOutput() {
        // The MediaStore row is removed before the file; the "fail" log also appears when the file
        // simply did not exist.
        if (outputUri != null) {
            int deleteResult = getContentResolver().delete(outputUri, null, null);
            LogUtil.debug(TAG, "delete output uri result=" + deleteResult);
        }
        if (outputPath != null) {
            BurstFile outputFile = new BurstFile(this, outputPath);
            // delete file if it exist
            if (outputFile.exists() && outputFile.delete())
                LogUtil.debug(TAG, "delete output file success");
            else
                LogUtil.debug(TAG, "delete output file fail");
        }
    }

    private int resolveBitrate(String filePath, int samplePerFrame) {
        // This default is kept when there is no path, no bitrate metadata, or the value does not
        // parse.
        int resultBitrate = 20971520; // 20mb
        if (filePath != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                if (bitrate != null) {
                    LogUtil.debug(TAG, "ori Bitrate:" + bitrate);
                    // parseInt throws NumberFormatException on non-numeric metadata; the catch
                    // logs it and keeps the default.
                    resultBitrate = Integer.parseInt(bitrate);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.debug(TAG, "getBitRate fail:" + e.toString());
            } finally {
                IoUtils.closeSilently(retriever);
            }
        }
        LogUtil.debug(TAG, "resultBitrate:" + resultBitrate);
        return resultBitrate;
    }

    /**
     * @return true if the output path and the output uri are set.
     */
    private boolean checkOutputPath(Uri sourceUri, String inputPath) {
        try {
            // Only computed when outputPath is null, which onHandleIntent ensures for each new
            // intent.
            if (outputPath == null) {
                final File file = new File(inputPath);
                final File parent = file.getParentFile();
                if (parent != null) {
                    final String targetFolder = parent.getCanonicalPath();

                    // append a timestamp on the original file name.
                    int index = file.getName().lastIndexOf('.');
                    // Example: "clip.mp4" at 123456789 ms becomes "clip_123456.mp4". This runs
                    // before the index check, so a name with no dot makes substring throw, and the
                    // catch returns false.
                    String outputName = file.getName().substring(0, index) + '_' + Calendar.getInstance().getTimeInMillis() / 1000 + file.getName().substring(index);

                    if (index != -1) {
                        final String volumeName = MediaStoreHelper.getVolumeNameFromFilePath(inputPath);
                        if (volumeName == null) {
                            LogUtil.error(TAG, "checkOutputPath getVolumeNameFromFilePath from inputPath failed");
                            return false;
                        }
                        outputPath = targetFolder + File.separator + outputName;
                        // The timestamped name is also used as the MediaStore display name, and
                        // the source Uri goes to the insert helper.
                        outputUri = MediaStoreHelper.insert(
                                getContentResolver(),
                                MediaStore.Video.Media.getContentUri(volumeName),
                                outputName,
                                sourceUri,
                                null
                        );
                    }
                }
            }

            // True only when both the path and the Uri were set; an insert that returns null gives
            // false.
            return outputPath != null && outputUri != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The finally block logs the resulting pair on every exit path, including after
            // exceptions.
            LogUtil.verbose(TAG, "checkOutputPath outputPath=" + outputPath + ", outputUri=" + outputUri);
        }
    }

    private void registerExportReceiver() {
        LogUtil.debug(TAG, "registerExportBroadcastReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_EXPORT_CANCEL");
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(exportReceiver, filter);
    }

    private void unregisterExportReceiver() {
        LogUtil.debug(TAG, "unRegisterExportBroadcastReceiver");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exportReceiver);
    }

    /**
     * The manager and builder are created lazily on first use; the builder uses channel "1" and
     * posts with id 1, so it replaces the foreground notification.
     */
    private void updateNotification(String title, String content) {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(this, "1")
                    .setSmallIcon(R.drawable.asus_ic_export);

        if (title != null)
            notificationBuilder.setContentTitle(title);
        if (content != null)
            notificationBuilder.setContentText(content);

        notificationManager.notify(1, notificationBuilder.build());
    }

    private void cancelNotification() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        LogUtil.verbose(TAG, "cancelNotification");
        notificationManager.cancel(1);
    }

    // show toast message in ui thread
    private void showToast(String message) {
        // Callbacks arrive on the worker and transcode threads, so the toast is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ExportSMVService.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        cancelNotification();
        showToast(getString(R.string.export_done_message));

        if (resultReceiver != null) {
            // Code 1 carries the scanned content Uri as a string under KEY_RESULT_MESSAGE.
            resultBundle.putString("KEY_RESULT_MESSAGE", uri.toString());
            resultReceiver.deliver(1, resultBundle);
        }

        LogUtil.verbose(TAG, "transcodeVideo countDown at onScanCompleted");
        // Releases the worker's latch, which lets onHandleIntent close the stream and return.
        latch.countDown();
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
