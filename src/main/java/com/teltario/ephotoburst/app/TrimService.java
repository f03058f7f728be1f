/*
 * Cuts a video between a start and an end time into a new file, picks an output name that does not
 * exist yet, and reports the outcome, all from a foreground IntentService. onCreate creates the
 * notification channel, enters the foreground and registers a receiver for the cancel action. That
 * receiver reaches the running job through the mTrimmer field, which onHandleIntent sets just
 * before calling trim. Results go to a ResultReceiver from the intent when one is present, and
 * otherwise to broadcasts limited to one fixed package; on success without a receiver, the output
 * is media-scanned first so the completed broadcast can carry its content Uri.
 */
package com.teltario.ephotoburst.app;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.teltario.ephotoburst.R;

import com.teltario.ephotoburst.saf.BurstFile;

import com.teltario.ephotoburst.common.LogUtil;
import com.teltario.ephotoburst.util.TrimOutput;

import com.teltario.ephotoburst.data.MediaStoreHelper;

import com.teltario.ephotoburst.util.DisplayUtil;
import com.teltario.ephotoburst.util.NotificationUtils;

import java.io.File;
import java.io.IOException;

public class TrimService extends IntentService {
    /**
     * Shared between the worker thread, which replaces it for each intent, and the cancel receiver
     * on the main thread, which cancels whichever trimmer is current; it stays null until the
     * first intent reaches the trim step, and cancel requests before then are ignored.
     */
    private VideoTrimmer mTrimmer;
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Putting the literal first and mapping a null intent to a null action means a missing
            // intent or action simply fails the match instead of throwing.
            if("com.teltario.ephotoburst.app.trim.cancel".equals(intent == null ? null : intent.getAction())) {
                if(mTrimmer != null) {
                    mTrimmer.cancel();
                }
            }
        }
    };

    public TrimService() {
        super("TrimService");
    }


    private void startForegroundNotification() {
        // Notification id 2 differs from the ids 1 and 3 used by the export and GIF services, so a
        // notification from one of these services does not replace another's.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "1")
                .setSmallIcon(R.drawable.asus_ic_export)
                .setContentTitle(getString(R.string.export_dialog_title));

        try {
            // Any exception from entering the foreground is printed and the service stops itself
            // instead of letting onCreate fail.
            ServiceCompat.startForeground(this, 2, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The channel has to exist before the foreground notification is posted to it, so this
        // call comes first.
        NotificationUtils.createExportVideoChannel(this);
        startForegroundNotification();

        final IntentFilter filter = new  IntentFilter("com.teltario.ephotoburst.app.trim.cancel");
        // The receiver is registered as exported, so broadcasts with this action from other
        // packages also reach it; it stays registered until onDestroy.
        ContextCompat.registerReceiver(this, cancelReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent == null) {
            LogUtil.error("TrimService", "onHandleIntent failed: null intent");
            return;
        }

        final Uri inputUri = intent.getParcelableExtra("KEY_INPUT_URI");
        final String inputPath = intent.getStringExtra("KEY_INPUT_PATH");
        // Missing extras default to -1 and are passed to the trimmer unchanged.
        long startMs = intent.getLongExtra("KEY_START_MS", -1);
        long endMs = intent.getLongExtra("KEY_END_MS", -1);
        final ResultReceiver receiver = intent.getParcelableExtra("KEY_RECEIVER");

        // Without an input path no output name can be derived: code 1 goes to the receiver, or the
        // error broadcast is sent when there is no receiver.
        if(inputPath == null) {
            LogUtil.error("TrimService", "onHandleIntent failed: null inputPath");
            if (receiver != null) {
                receiver.send(1, null);
            } else {
                sendBroadcast(new Intent("com.teltario.ephotoburst.app.trim.error").setPackage("com.teltario.gallery"));
            }
            return;
        }

        // In scoped-storage mode the name and folder come from TrimOutput, and the folder is
        // created if needed; otherwise the output goes beside the input with the input's base
        // name.
        final boolean isSAFScoped = DisplayUtil.isScopedStorage();

        final String extension;
        final String pathWithoutExtension;
        final String outputPath;
        final String displayName;

        // Example: "/sdcard/DCIM/a.mp4" gives extension ".mp4" and pathWithoutExtension
        // "/sdcard/DCIM/a"; a path with no dot gives an empty extension and the whole path.
        int lastDot = inputPath.lastIndexOf(".");
        extension = lastDot >= 0 ? inputPath.substring(lastDot) : "";
        pathWithoutExtension = lastDot >= 0 ? inputPath.substring(0, lastDot) : inputPath;

        String folderPath;
        String name;

        if (isSAFScoped) {
            name = TrimOutput.getFileName();
            folderPath = TrimOutput.getFolderPath();
            File folder = new File(folderPath);
            if(!folder.exists()) folder.mkdirs();
        } else {
            // For "/sdcard/DCIM/a" the last separator is at index 12, so nameStart is 13, name is
            // "a" and folderPath is "/sdcard/DCIM/" with its trailing separator, which the
            // concatenation below relies on; with no separator, nameStart is 0 and folderPath is
            // empty.
            int nameStart = pathWithoutExtension.lastIndexOf(File.separator) + 1;
            name = pathWithoutExtension.substring(nameStart);
            folderPath = pathWithoutExtension.substring(0, nameStart);
        }

        // pick the first "name", "name_1", "name_2", ... that does not exist yet
        String candidateName = null;
        String candidatePath = null;
        // When the input itself exists beside the output, i = 0 names the input, so a trimmed copy
        // starts at "a_1.mp4"; if "a_1.mp4" also exists, the loop goes on to "a_2.mp4".
        for(int i = 0; i < Integer.MAX_VALUE; i++) {
            candidateName = (i == 0 ? name : name + "_" + i) + extension;
            if(!new File(folderPath + candidateName).exists()) {
                candidatePath = folderPath + candidateName;
                break;
            }
        }
        displayName = candidateName;
        outputPath = candidatePath;

        if(!isSAFScoped) {
            // Only outside scoped storage is a MediaStore video row inserted under the volume of
            // the input path, with the chosen display name; the returned Uri serves only the null
            // check, which aborts with the error result.
            final String volumeName = MediaStoreHelper.getVolumeNameFromFilePath(inputPath);
            final Uri outputUri = volumeName != null ? MediaStoreHelper.insert(getContentResolver(),
                    MediaStore.Video.Media.getContentUri(volumeName), displayName, inputUri, null) : null;
            if (outputUri == null) {
                LogUtil.error("TrimService", "MediaStoreHelper.insert failed: null outputUri, inputPath=" + inputPath + ", volumeName=" + volumeName);
                if (receiver != null) {
                    receiver.send(1, null);
                } else {
                    sendBroadcast(new Intent("com.teltario.ephotoburst.app.trim.error").setPackage("com.teltario.gallery"));
                }
                return;
            }
        }

        LogUtil.info("TrimService", "trim video: start ms: " + startMs + ", end ms: " + endMs
                + ", outputPath=" + outputPath + ", displayName=" + displayName);

        // The listener keeps the two reporting channels apart: with a receiver, only errors (code
        // 1) and completion (code 0) are sent, while cancellation and progress are broadcast only
        // when there is no receiver.
        mTrimmer = new VideoTrimmer(new VideoTrimmer.Listener() {
            @Override
            public void onError() {
                if(receiver != null) {
                    receiver.send(1, null);
                } else {
                    sendBroadcast(new Intent("com.teltario.ephotoburst.app.trim.error").setPackage("com.teltario.gallery"));
                }
            }

            @Override
            public void onCancelled() {
                if(receiver == null) {
                    sendBroadcast(new Intent("com.teltario.ephotoburst.app.trim.cancelled").setPackage("com.teltario.gallery"));
                }
            }

            @Override
            public void onProgress(int progress) {
                if(receiver == null) {
                    Intent intent = new Intent("com.teltario.ephotoburst.app.trim.progress_updated");
                    intent.putExtra("com.teltario.ephotoburst.app.trim.extra.progress", progress);
                    intent.setPackage("com.teltario.gallery");
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onCompleted() {
                LogUtil.info("TrimService", "onCompleted");
                // Tells MediaStoreHelper about the new file before any result goes out.
                MediaStoreHelper.onFileCreated(TrimService.this, outputPath);

                if(receiver != null) {
                    Bundle bundle = new Bundle();
                    // The output path is returned under RESULT_MESSAGE with code 0, and a toast
                    // text is added only when the input is a game event or vibration video.
                    bundle.putString("RESULT_MESSAGE", outputPath);

                    if(DisplayUtil.isGameEventVideo(TrimService.this, inputUri) || DisplayUtil.isVibrationVideo(TrimService.this, inputUri)) {
                        bundle.putString("RESULT_TOAST",
                                getString(R.string.game_event_vibration_edit_toast));
                    }
                    receiver.send(0, bundle);
                } else {
                    // Without a receiver, the completed broadcast waits for the media scan so it
                    // can carry the scanned Uri under the path extra, and the service stops itself
                    // from the scan callback.
                    MediaScannerConnection.OnScanCompletedListener scanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.d("TrimService", "onScanCompleted: path:" + path + ", uri:" + uri);

                            Log.d("TrimService", "onScanComplete, stopself");

                            Intent intent = new Intent("com.teltario.ephotoburst.app.trim.completed");
                            intent.putExtra("com.teltario.ephotoburst.app.trim.extra.path", uri);
                            intent.setPackage("com.teltario.gallery");
                            sendBroadcast(intent);
                            stopSelf();
                        }
                    };

                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputPath}, null, scanCompletedListener);
                }
            }
        });

        try {
            // The output path is wrapped in a BurstFile for the trimmer, and the start and end
            // times go in as read from the intent; an IOException here is only printed.
            mTrimmer.trim(new File(inputPath), new BurstFile(this, outputPath), startMs, endMs);
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        LogUtil.info("TrimService", "onTimeout " + startId + ", " + fgsType);
        stopSelf();
    }
}
