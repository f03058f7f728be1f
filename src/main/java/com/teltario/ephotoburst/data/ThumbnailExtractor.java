package com.teltario.ephotoburst.data;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import com.teltario.ephotoburst.util.DisplayUtil;

import java.util.List;
import java.util.function.Consumer;

/**
 * Write-permission requests on media URIs under scoped storage. A request's callback gets the
 * activity result code (Activity.RESULT_OK when the write is allowed).
 */
public class ThumbnailExtractor {
    private static final String TAG = "ThumbnailExtractor";

    private final SparseArray<Consumer<Integer>> mPending = new SparseArray<>();

    public static ThumbnailExtractor create(Context context) {
        return new ThumbnailExtractor();
    }

    /**
     * True under scoped storage (Android 11 on, without all-files access), where media is opened
     * by its content URI rather than its file path.
     */
    public static boolean useContentUri(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager();
    }

    /**
     * Whether this app holds the grant mode (Intent.FLAG_GRANT_READ/WRITE_URI_PERMISSION) on every uri.
     */
    public static boolean hasPermission(Context context, List<Uri> uris, int mode) {
        for (Uri uri : uris) {
            if (!DisplayUtil.checkUriPermission(context, uri, mode)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the user to let this app write the uris. The callback gets RESULT_OK at once when the
     * write is already allowed, otherwise the result of the system dialog, delivered through
     * {@link #handleActivityResult} with requestCode.
     */
    public void requestWritePermission(Activity activity, ContentResolver resolver, List<Uri> uris,
            int requestCode, Consumer<Integer> callback) {
        if (!useContentUri(activity)
                || hasPermission(activity, uris, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
            callback.accept(Activity.RESULT_OK);
            return;
        }
        try {
            PendingIntent request = MediaStore.createWriteRequest(resolver, uris);
            mPending.put(requestCode, callback);
            activity.startIntentSenderForResult(request.getIntentSender(), requestCode, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException | RuntimeException e) {
            Log.e(TAG, "requestWritePermission: " + e);
            mPending.remove(requestCode);
            callback.accept(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Passes a result to the callback waiting on requestCode. Returns false when none waits.
     */
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Consumer<Integer> callback = mPending.get(requestCode);
        if (callback == null) {
            return false;
        }
        mPending.remove(requestCode);
        callback.accept(resultCode);
        return true;
    }
}
