/*
 * Collects media-store content paths for every file in a folder on a background thread and passes
 * them to a callback on the main thread. doInBackground waits for temporary files to disappear,
 * sorts the files, looks up each file's id with retries and builds a path from it. onPostExecute
 * then gives the listener the success flag and the list, which may hold only part of the folder
 * when the result is false.
 */
package com.teltario.ephotoburst.util;

import android.content.Context;
import android.os.AsyncTask;

import com.teltario.ephotoburst.app.EPhoto;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class LoadMediaIdsFromFolderTask extends AsyncTask<Object, Object, Boolean> {
    public static final String TAG = LoadMediaIdsFromFolderTask.class.getSimpleName();
    private Context mContext;
    private File mFile;
    private ArrayList<String> mPhotoPath;
    private OnLoadMediaIdsResult mOnLoadMediaIdsResult;

    public interface OnLoadMediaIdsResult {
        void onLoadMediaIdsResult(boolean success, ArrayList<String> photosIds);
    }

    public LoadMediaIdsFromFolderTask(Context context, File file, OnLoadMediaIdsResult onLoadMediaIdsResult) {
        mContext = context;
        mFile = file;
        mOnLoadMediaIdsResult = onLoadMediaIdsResult;
        // Created empty here, so the callback never receives a null list.
        mPhotoPath = new ArrayList<>();
    }

    @Override
    protected Boolean doInBackground(Object... objects) {
        // A path that is not a directory yields no ids and returns false.
        if (mFile.isDirectory()) {
            File files[] = mFile.listFiles();
            long start = System.currentTimeMillis();
            // Polls every 10 ms while a temporary file is present and gives up with false after 5
            // seconds.
            while (EPhotoUtils.isContainTmpFile(files)) {
                Log.i(TAG, "waiting for tmp file ready");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                files = mFile.listFiles();
                long duration = System.currentTimeMillis() - start;
                if (duration > 5000) {
                    Log.e(TAG, "waiting tmp file too long to finish");
                    return false;
                }
            }
            // The comparator's order fixes the order of the returned paths.
            Arrays.sort(files, new EPhoto.FileComparator());
            // retry budget is shared by all files
            int retry = 0;
            for (File file : files) {
                String id = null;
                // Each failed lookup sleeps 150 ms. With 50 failures allowed across the whole
                // folder, that is at most about 7.5 seconds of waiting in total.
                do {
                    id = EPhoto.getMediaStoreContentStringID(mContext, file.getAbsolutePath());
                    Log.d(TAG, "Get media id = " + id + "   " + retry);
                    if (id == null) {
                        retry++;
                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while (id == null && retry < 50);
                // Reaching 50 ends the task with false, even if earlier files already produced
                // paths.
                if (retry >= 50) {
                    return false;
                }
                String path = "/local/image/item/" + id;
                mPhotoPath.add(path);
            }
        }
        // An empty folder returns false.
        return mPhotoPath.size() > 0 ? true : false;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        if (mOnLoadMediaIdsResult != null) {
            mOnLoadMediaIdsResult.onLoadMediaIdsResult(isSuccess, mPhotoPath);
        }
    }
}
