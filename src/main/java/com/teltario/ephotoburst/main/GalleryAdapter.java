/*
 * Supplies up to fifteen media items from a MediaSet to an adapter view, loads their thumbnails,
 * and opens the photo page when one is tapped. A background ReloadTask reloads the set whenever it
 * is marked dirty and hands a version check to the main handler through executeAndWait. When the
 * version is new, it hands over the fetched item list the same way. UpdateContent then replaces
 * mList and tells the ModelListener when the contents or per-item versions changed. getView only
 * binds ids and click handlers, while runAsyncTask starts a BitmapWorkerTask that fetches, rotates
 * and crops an image and reports back through doInvalidate. create or resume start the reload loop
 * and register the content listener; pause stops both and cancels pending thumbnail loads.
 */
package com.teltario.ephotoburst.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.teltario.ephotoburst.R;
import com.teltario.ephotoburst.app.EPhotoActivity;
import com.teltario.ephotoburst.app.LoadingListener;
import com.teltario.ephotoburst.app.PhotoPage;
import com.teltario.ephotoburst.common.BitmapUtils;
import com.teltario.ephotoburst.common.Utils;
import com.teltario.ephotoburst.data.ContentListener;
import com.teltario.ephotoburst.data.DataManager;
import com.teltario.ephotoburst.data.LocalMediaItem;
import com.teltario.ephotoburst.data.LocalVideo;
import com.teltario.ephotoburst.data.MediaItem;
import com.teltario.ephotoburst.data.MediaSet;
import com.teltario.ephotoburst.data.Path;
import com.teltario.ephotoburst.ui.SynchronizedHandler;
import com.teltario.ephotoburst.util.Future;
import com.teltario.ephotoburst.util.FutureListener;
import com.teltario.ephotoburst.util.ThreadPool;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class GalleryAdapter extends BaseAdapter {
    private static final String TAG = "GalleryAdapter";
    private static final int INDEX_NONE = -1;
    private Context mContext;

    EPhotoActivity mActivity;

    /**
     * Runs handler messages for the adapter: it forwards loading start and finish to
     * mLoadingListener, and it executes the Runnables posted by executeAndWait, which is how
     * background threads hand work to this handler's thread.
     */
    private final Handler mMainHandler;
    private static final int MSG_LOAD_START = 1;
    private static final int MSG_LOAD_FINISH = 2;
    private static final int MSG_RUN_OBJECT = 3;
    /**
     * Caps how many items are shown and fetched: getCount, the map array and every getMediaItem
     * call here use it, so a set of 20 items still shows 15.
     */
    private static final int MAX_ITEM_COUNT = 15;

    public boolean mShowMost;
    public boolean mShowMostDevice;
    public boolean mShowMostCloud;
    public boolean mShowRecent;
    public boolean mShowRecentDevice;
    public boolean mShowRecentCloud;

    ArrayList<MediaItem> mList;

    private final ThreadPool mThreadPool;


    private Bitmap mPreloadBitmap;

    private ModelListener mModelListener;
    private LoadingListener mLoadingListener;

    private ReloadTask mReloadTask;

    /**
     * Per-position data versions last applied through UpdateContent; checkItemVersion overwrites
     * them in place and reports whether any of them differed.
     */
    private final long mItemVersion[];
    /**
     * Per-position data versions recorded when getView last bound that position, used to decide
     * whether a recycled view can keep its bitmap.
     */
    private long mDataVersion [];

    private Path mMediaSetPath;
    private final MediaSet mSource;
    private boolean mNeedCheck = false;

    /**
     * Source version last applied by UpdateContent. Starting at -1 makes the first GetUpdateInfo
     * see a change unless reload also returns -1.
     */
    private long mSourceVersion = -1L;

    private final MySourceListener mSourceListener = new MySourceListener();

    public static final int REQUEST_PHOTO = 2;

    /**
     * BitmapWorkerTasks started by runAsyncTask that have not yet delivered a result; cleartask
     * cancels and empties the stack, and onPostExecute removes each task that finishes.
     */
    private Stack<BitmapWorkerTask> mTask = new Stack<BitmapWorkerTask>();

    public GalleryAdapter(EPhotoActivity activity, MediaSet set) {
        mSource = set;
        mActivity = activity;
        mContext = activity.getAndroidContext();
        mList = new ArrayList<MediaItem>();
        mThreadPool = mActivity.getThreadPool();
        mMediaSetPath = mSource.getPath();
        // Both arrays hold 17 entries, which covers the 15 positions that getCount allows.
        mItemVersion = new long[17];
        mDataVersion = new long[17];
        Arrays.fill(mItemVersion, -1L);
        mMainHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    // Carries a FutureTask from executeAndWait; running it here completes the
                    // future that the background caller is blocked on.
                    case MSG_RUN_OBJECT:
                        ((Runnable) message.obj).run();
                        break;
                    case MSG_LOAD_START: {
                        if (mLoadingListener != null) mLoadingListener.onLoadingStarted();
                        break;
                    }
                    case MSG_LOAD_FINISH: {
                        if (mLoadingListener != null) mLoadingListener.onLoadingFinished();
                        break;
                    }
                }
            }
        };
    }

    @Override
    public int getCount() {

        // Never more than MAX_ITEM_COUNT, which keeps getView positions within the 15 slots of
        // map: 20 items report 15, and 4 items report 4.
        return (mList.size()<=MAX_ITEM_COUNT )?mList.size():MAX_ITEM_COUNT;
    }

    @Override
    public MediaItem getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the same id for every position; nothing in this class uses ids to tell items
        // apart.
        return 0;
    }

    /**
     * Records the id given to the view bound at each position; the click listener scans it to turn
     * a view id back into a list index.
     */
    int[] map = new int[MAX_ITEM_COUNT];
    @Override
    public View getView(final int position,View convertView,ViewGroup parent) {

        View v;
        if (convertView == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.asus_main_gallery_image_view, null);
        } else {
            v = convertView;

            ImageView imageView = (ImageView) v.findViewById(R.id.main_gallery_image_slot);
            Drawable drawable = imageView.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) drawable;
                Bitmap bitmap = bd.getBitmap();
                if (bitmap!= null && !bitmap.isRecycled()) {
                    // A recycled view for the same position with an unchanged data version keeps
                    // its bitmap and returns early. A view of another position, or a changed
                    // version, has its old bitmap recycled before rebinding.
                    if (v.getId() != position
                            || mList.get(position).getDataVersion() != mDataVersion[position]) {
                        bitmap.recycle();
                    } else {
                        return v;
                    }
                }

            }

            // Clears the image and the old listener before rebinding, so a recycled view never
            // shows or opens the previous item.
            imageView.setImageBitmap(null);
            v.setOnClickListener(null);
        }
        // Stored so that a later getView for this position can tell whether the item's data
        // changed since this binding.
        mDataVersion[position] = mList.get(position).getDataVersion();
        // The view id doubles as its position: a view bound at position 3 gets id 3, and map[3]
        // becomes 3, which onClick later looks up.
        v.setId(position);
        map[position] = v.getId();
        v.setOnClickListener(getOnClickListener(position));
        // Hides the secondary icon slot on every binding; nothing in getView shows it again.
        ImageView icView = (ImageView)v.findViewById(R.id.main_gallery_ic_image_slot);
        icView.setBackground(null);
        icView.setVisibility(View.GONE);
        return v;
    }

    /**
     * Starts the thumbnail load for a bound view and records the task so cleartask can cancel it;
     * the task holds the ImageView only through a soft reference.
     */
    public void runAsyncTask(int position, View view) {
        ImageView imageView = (ImageView)view.findViewById(R.id.main_gallery_image_slot);
        BitmapWorkerTask task = new BitmapWorkerTask(imageView , position);
        task.execute(position);
        mTask.push(task);
    }

    public boolean isLocal (int position) {
        if (mList.get(position) instanceof LocalMediaItem) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each click works out the index from the view's id at click time, not from the position
     * captured here. It then preloads a preview bitmap and opens PhotoPage with request code
     * REQUEST_PHOTO.
     */
    private View.OnClickListener getOnClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = 0;
                int index = 0;
                // Takes the first slot whose recorded id equals the view's id; if no slot matches,
                // index stays 0.
                for( i=0;i<MAX_ITEM_COUNT; i++) {
                    if (v.getId() == map[i]) {
                        index = i;
                        break;
                    }
                }
                // Covers the case where the list has shrunk since the view was bound; the click
                // then does nothing.
                if (index < mList.size()) {
                    Bundle data = new Bundle();
                    data.putInt("index-hint", index);
                    data.putString("media-set-path", mMediaSetPath.toString());
                    data.putString("media-item-path", mList.get(index).getPath().toString());
                    // Cleared so that only a bitmap delivered for this click can be passed on.
                    mPreloadBitmap = null;
                    Future<Bitmap>future = null;
                    MediaItem sourceMediaItem = mList.get(index);
                    // Videos request with type code 7 and other items with code 1; when the future
                    // completes, mPreLoadListener stores its result in mPreloadBitmap.
                    if(sourceMediaItem instanceof LocalVideo) {
                        future = mActivity.getThreadPool().submit(sourceMediaItem.requestImage(7), mPreLoadListener);
                    } else {
                        future = mActivity.getThreadPool().submit(sourceMediaItem.requestImage(1), mPreLoadListener);
                    }
                    // wait up to about 500 ms for the preview bitmap
                    for (i=1;i<=10;i++){
                        if (mPreloadBitmap==null){
                            SystemClock.sleep(50);
                        }
                    }

                    // The preview can still be null after the wait, and a null is passed to the
                    // application unchanged; a bitmap that did arrive is first rotated by the
                    // item's rotation.
                    if (mPreloadBitmap!=null){
                        mPreloadBitmap = BitmapUtils.rotateBitmap(mPreloadBitmap, mList.get(index).getRotation(), true);
                    }
                    mActivity.getEPhotoApplication().setLaunchPhotoPageBitmap(mPreloadBitmap);
                    // Cancels the request whether or not it has finished, because the photo page
                    // starts right after without waiting any longer.
                    future.cancel();
                    mActivity.getStateManager().setLaunchPhotoPageFromMain(true);
                    mActivity.getStateManager().startStateForResult(
                            PhotoPage.class, REQUEST_PHOTO, data);
                }
            }
        };
    }

    /**
     * Runs callable on the main handler's thread and blocks the caller until it finishes. It has
     * to be called from another thread, because the task runs only when the handler's thread
     * reaches it in its queue.
     */
    private <T> T executeAndWait(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<T>(callable);
        mMainHandler.sendMessage(
                mMainHandler.obtainMessage(MSG_RUN_OBJECT, task));
        try {
            return task.get();
        } catch (InterruptedException e) {
            // An interrupt yields null; ReloadTask counts a null update info as a finished pass.
            return null;
        } catch (ExecutionException e) {
            // A failure inside the callable is rethrown unchecked on the calling background
            // thread.
            throw new RuntimeException(e);
        }
    }

    /**
     * Cancels each pending AsyncTask with interruption and also cancels its inner thread-pool
     * future, so the image request stops along with the task.
     */
    public void cleartask () {
        Log.d(TAG,"cleartask, size:"+mTask.size());
        BitmapWorkerTask task = null;
        for (int i=0;i<mTask.size(); i++) {
            task = mTask.get(i);
            task.cancel(true);
            if (task.mFuture!= null) {
                task.mFuture.cancel();
            }
        }
        mTask.clear();
    }

    /**
     * Stores the finished preview where the click handler's polling loop reads it.
     */
    private FutureListener<Bitmap> mPreLoadListener =
            new FutureListener<Bitmap>() {

                @Override
                public void onFutureDone(Future<Bitmap> future) {
                    mPreloadBitmap = future.get();
                    return;
                }

            };

    /**
     * Does nothing unless a reload task exists. Otherwise it stops the loop and drops the task, so
     * UpdateContent discards late results. It also unregisters the content listener and cancels
     * thumbnail loads.
     */
    public void pause() {
        if (mReloadTask != null) {
            mReloadTask.terminate();
            mReloadTask = null;
            mSource.removeContentListener(mSourceListener);
            cleartask();
        }
    }

    public boolean isalive (){
        if (mReloadTask!= null && mReloadTask.isAlive()) {
            return true;
        }
        return false;
    }

    /**
     * Registers the listener and starts a fresh ReloadTask; unlike resume, it does not first look
     * for an existing registration or task.
     */
    public void create () {

        mSource.addContentListener(mSourceListener);
        mReloadTask = new ReloadTask();
        mReloadTask.start();
    }

    /**
     * Registers the listener only if it is missing, and creates a task after pause has set it to
     * null. The task is started only when not already running, and needCheck is raised only when
     * that start happens.
     */
    public void resume() {
        if(!mSource.isListenerAlreadAdded(mSourceListener)) {
            mSource.addContentListener(mSourceListener);
        }
        if (mReloadTask == null) mReloadTask = new ReloadTask();
        if (!mReloadTask.isAlive()) {
            mReloadTask.start();
            setNeedCheck(true);
        }
    }

    public void setModelListener(ModelListener modelListener) {
        mModelListener = modelListener;
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    public void setRecentSettingValue(boolean showRecent, boolean showDevice, boolean showCloud) {
        mShowRecent = showRecent;
        mShowRecentDevice = showDevice;
        mShowRecentCloud = showCloud;
    }

    public void setMostettingValue(boolean showMost, boolean showDevice, boolean showCloud) {
        mShowMost = showMost;
        mShowMostDevice = showDevice;
        mShowMostCloud = showCloud;
    }

    /**
     * Compares each item's data version with the one recorded for its position and overwrites the
     * record as it goes. For example, records [5, 7] checked against items with versions [5, 8]
     * become [5, 8], and the call returns true; a second call with the same items returns false.
     */
    private boolean checkItemVersion(ArrayList<MediaItem> item) {
        boolean changed = false;
        for (int index=0; index<item.size(); index++) {
            if (mItemVersion[index] != item.get(index).getDataVersion()) {
                mItemVersion[index] = item.get(index).getDataVersion();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Reloads on a separate thread regardless of version and passes the first MAX_ITEM_COUNT items
     * through UpdateContent, which applies them only if they differ.
     */
    public void reloadManually(){
        new ManualReloadTask().start();
    }

    private class ManualReloadTask extends Thread {
        @Override
        public void run(){
            UpdateInfo update = new UpdateInfo();
            // Holds the data manager lock so that the reload and the item fetch see the same state
            // of the source.
            synchronized (DataManager.LOCK) {
                update.version = mSource.reload();
                update.items = mSource.getMediaItem(0, MAX_ITEM_COUNT);
            }
            executeAndWait(new UpdateContent(update));
        }
    }

    public boolean getNeedCheck (){
        return mNeedCheck;
    }

    public void setNeedCheck (boolean check){
        mNeedCheck = check;
    }

    /**
     * Loads the thumbnail for one position off the main thread. If the AsyncTask is cancelled,
     * onPostExecute is not called, and onCancelled cancels the inner pool request instead.
     */
    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap>{
        private final SoftReference<ImageView> imageViewReference;

        private MediaItem mMediaItem;
        private boolean mIsCancelled = false;
        float rotation;
        float ratio;
        int slotWidth;
        int slotHeight;
        private int position;
        private boolean mFaceDetect = true;
        Future<Bitmap> mFuture = null;

        public BitmapWorkerTask(ImageView imageView, int position) {
            imageViewReference = new SoftReference<ImageView>(imageView);
            this.position = position;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {

            if (mIsCancelled) {
                return null;
            }

            // Gives up on positions beyond the current list, for example after an update shrank
            // it; the null result then shows the damaged-image placeholder.
            if (position >= mList.size()) return null;
            slotWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.main_gallery_slot_width);
            slotHeight  = mActivity.getResources().getDimensionPixelSize(R.dimen.main_gallery_slot_height);
            rotation = mList.get(position).getRotation();
            mMediaItem = mList.get(position);
            // Submits the request with type code 2 to the pool and blocks this worker until the
            // request completes.
            mFuture =  mThreadPool.submit(mList.get(position).requestImage(2));
            Bitmap bitmap = mFuture.get();
            if (bitmap == null || mIsCancelled){
                return null;
            }
            Rect rect = null;
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // The rect's width and height are swapped for 90 or 270 degrees, so a 300 by 200 slot
            // yields a 200 by 300 rect. Any other angle, or a slot width of 0, leaves rect null
            // for cropBitmap.
            if (slotWidth > 0 && (rotation == 0 || rotation == 180)) {
                rect = new Rect(0, 0, slotWidth, slotHeight);
            } else if (slotWidth > 0 && (rotation == 90 || rotation == 270)) {
                rect = new Rect(0, 0, slotHeight, slotWidth);
            }
            bitmap = BitmapUtils.cropBitmap(rect, bitmap, matrix);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (!mIsCancelled) {
                ImageView imageView = imageViewReference.get();

                if (imageView != null) {
                    if (imageViewReference != null && bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else if (imageViewReference != null && bitmap == null) {
                        Drawable dd = imageView.getDrawable();
                        if (dd instanceof BitmapDrawable) {
                            BitmapDrawable bd = (BitmapDrawable) dd;
                            Bitmap bm = bd.getBitmap();
                            if (bm != null && !bm.isRecycled()) {
                                bm.recycle();
                            }
                        }
                        imageView.setImageBitmap(null);
                        dd = mContext.getResources().getDrawable(R.drawable.asus_damaged_image);
                        imageView.setBackground(dd);
                    }

                    // Removes this task, so the stack keeps only the running ones for cleartask.
                    // doInvalidate fires only when it was still there.
                    if (mTask.remove(this)) {

                        if (mModelListener != null) {
                            mModelListener.doInvalidate(position);
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Also cancels the pool request made in doInBackground, so the image request ends with
            // the task.
            if (mFuture != null) mFuture.cancel();
        }
    }

    public interface ModelListener {
        public void onWindowContentChanged();
        public void doInvalidate(int position);
    }

    /**
     * Carries reload results between ReloadTask, GetUpdateInfo and UpdateContent.
     */
    private static class UpdateInfo {
        public long version;
        public int size;
        public int reloadStart;
        public int reloadCount;
        public ArrayList<MediaItem> items;
    }

    /**
     * Runs on the main handler's thread through executeAndWait. It records the new source version
     * and, when a model listener is set and the contents differ, cancels pending thumbnail loads,
     * replaces mList and signals the listener.
     */
    private class UpdateContent implements Callable<Void> {
        private UpdateInfo mUpdateInfo;

        public UpdateContent (UpdateInfo updateInfo){
            mUpdateInfo = updateInfo;
        }
        @Override
        public Void call() throws Exception {

             // A result that arrives after pause has cleared mReloadTask is dropped, and its
             // version is not recorded.
             if (mReloadTask == null) return null;

            UpdateInfo uInfo = mUpdateInfo;
            // Recorded even when no model listener is set, so a later GetUpdateInfo for the same
            // version returns null and this list is not offered again.
            mSourceVersion = uInfo.version;

            if (mModelListener!= null) {


                // Because || short-circuits, checkItemVersion, which also refreshes mItemVersion,
                // runs only when the lists compare equal element by element.
                if (!(mList.equals(mUpdateInfo.items)) || checkItemVersion(mUpdateInfo.items)){
                    cleartask();
                    mList.clear();
                    mList.addAll(mUpdateInfo.items);
                    mModelListener.onWindowContentChanged();
                }
            }

            return null;
        }
    }

    /**
     * Decides on the main handler's thread whether a reload produced a new version. It returns
     * null when the version equals mSourceVersion; otherwise it returns a request for positions 0
     * to 14 carrying the old version.
     */
    private class GetUpdateInfo implements Callable<UpdateInfo> {
        private final long mVersion;
        public GetUpdateInfo(long version) {
            mVersion = version;
        }
        @Override
        public UpdateInfo call() throws Exception {
            UpdateInfo info = new UpdateInfo();
            long version = mVersion;
            info.version = mSourceVersion;
            info.size = MAX_ITEM_COUNT;
            info.reloadStart = 0;
            info.reloadCount = MAX_ITEM_COUNT;
            // Example: on the first pass mSourceVersion is -1 and reload returns 5, so info comes
            // back carrying -1. ReloadTask then fetches the items, and UpdateContent sets
            // mSourceVersion to 5. On the next pass reload returns 5 again, so this returns null.
            if (mSourceVersion == version) {
                // no new items should be loaded
                info = null;
            }
            return info;
        }
    }

    private class MySourceListener implements ContentListener {
        @Override
        public void onContentDirty() {
            // Wakes the reload loop; this is reached only while create or resume has the listener
            // registered.
            mReloadTask.notifyDirty();
        }
    }

    /**
     * Background loop that reloads mSource whenever it is marked dirty and sleeps once a pass
     * finds no new version; terminate ends it.
     */
    private class ReloadTask extends Thread {
        private Looper mLooper;
        private volatile boolean mActive = true;
        private volatile boolean mDirty = true;
        private boolean mIsLoading = false;

        private void updateLoading(boolean loading) {
            // Sends MSG_LOAD_START or MSG_LOAD_FINISH only when the state changes, so passes that
            // follow one another produce a single start and finish pair.
            if (mIsLoading == loading) return;
            mIsLoading = loading;
            mMainHandler.sendEmptyMessage(loading ? MSG_LOAD_START : MSG_LOAD_FINISH);
        }

        @Override
        public void run() {
            // Gives this thread a Looper, so terminate has one to quit.
            Looper.prepare();
            mLooper = Looper.myLooper();
            boolean updateComplete = false;

            while (mActive) {
                synchronized (this) {
                    // The check and the wait happen under the same monitor that notifyDirty and
                    // terminate lock, so a notification sent between them is not lost. The loop
                    // sleeps only after a pass has returned no update.
                    if (mActive && !mDirty && updateComplete) {
                        updateLoading(false);
                        Utils.waitWithoutInterrupt(this);
                        continue;
                    }
                }
                // Cleared before reloading, so a dirty signal that arrives during this pass forces
                // another pass.
                mDirty = false;
                updateLoading(true);
                long version;
                synchronized (DataManager.LOCK) {
                  version = mSource.reload();
                }
                UpdateInfo info = executeAndWait(new GetUpdateInfo(version));
                // A null info, whether from an unchanged version or an interrupted executeAndWait,
                // counts as complete.
                updateComplete = info == null;

                if (!updateComplete) {
                    synchronized (DataManager.LOCK) {
                        // info.version still holds the last applied version, so this test is true
                        // whenever a new version was found; size and version are then taken from
                        // the fresh reload.
                        if (info.version != version) {
                            info.size = mSource.getMediaItemCount();
                            info.version = version;
                        }
                        if (info.reloadCount > 0) {
                            info.items = mSource.getMediaItem(info.reloadStart, info.reloadCount);
                        }
                    }
                    Log.i(TAG,"reloadtask.........................");
                    executeAndWait(new UpdateContent(info));
                }
            }
            // Reports loading as finished once terminate has ended the loop.
            updateLoading(false);
        }

        public synchronized void notifyDirty() {
            mDirty = true;
            notifyAll();
        }

        /**
         * Clears mActive and wakes a waiting loop so it exits at its next check, then quits the
         * thread's Looper if one was prepared.
         */
        public synchronized void terminate() {
            mActive = false;
            notifyAll();
            if (mLooper!= null)
                mLooper.quit();
        }
    }
}
