package com.teltario.ephotoburst.arcsoft;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the camera maker's native object-removal engine (ArcSoft Piclear), in plain Java.
 * It works on the burst frames given to sendImagePath, each scaled to the given size and turned by
 * the given rotation: the per-pixel median of the frames is the background, and the moving objects
 * are the regions where the first frame (the one the screen opens with) differs from it. The result
 * is the first frame with each removed object painted over by the background. Results are NV21
 * (an odd last row or column is dropped); the mask, at half that size, holds 255 on each object's
 * outline.
 */
public class ArcSoftPiclear {
    private static final String TAG = "ArcSoftPiclear";
    private static final int DIFF_THRESHOLD = 48; // per colour channel, well above JPEG noise
    private static final int MIN_OBJECT_PIXELS = 16;

    private boolean mLinked;
    private String[] mPaths;
    private int mWidth;
    private int mHeight;
    private long mRotate;
    private int mW;
    private int mH;
    private int[] mFirst;
    private int[] mBackground;
    private int[] mLabels; // object index + 1 per pixel, 0 where nothing moves
    private int[][] mRects; // left, top, right, bottom per object
    private boolean[] mRemoved;

    // Nothing native to load.
    public boolean linkLib() {
        mLinked = true;
        return true;
    }

    public void closeLib() {
        mLinked = false;
    }

    public void EngineStart() {
        if (!mLinked) {
            throw new IllegalStateException("linkLib first");
        }
        EngineEnd();
    }

    public void EngineEnd() {
        mPaths = null;
        mFirst = mBackground = mLabels = null;
        mRects = null;
        mRemoved = null;
    }

    public void sendImagePath(String[] path, int width, int height, long rotate) {
        mPaths = path;
        mWidth = width;
        mHeight = height;
        mRotate = rotate;
    }

    /** Finds the moving objects in the first imageNum frames; null when there is none. */
    public PiclearMovingObject inPiclearManual(int imageNum, int width, int height) {
        int n = Math.min(imageNum, mPaths == null ? 0 : mPaths.length);
        if (n < 2) {
            return null;
        }
        int[][] frames = new int[n][];
        for (int i = 0; i < n; i++) {
            Bitmap bm = loadFrame(mPaths[i]);
            if (bm == null) {
                return null;
            }
            if (i == 0) {
                mW = bm.getWidth() & ~1;
                mH = bm.getHeight() & ~1;
            }
            frames[i] = new int[mW * mH];
            bm.getPixels(frames[i], 0, mW, 0, 0, mW, mH);
        }
        int size = mW * mH;
        mFirst = frames[0];
        mBackground = new int[size];
        int[] v = new int[n];
        boolean[] moved = new boolean[size];
        for (int p = 0; p < size; p++) {
            int bg = 0xFF000000;
            for (int shift = 0; shift <= 16; shift += 8) {
                for (int i = 0; i < n; i++) {
                    v[i] = (frames[i][p] >> shift) & 0xFF;
                }
                Arrays.sort(v);
                bg |= v[n / 2] << shift;
                if (Math.abs(((mFirst[p] >> shift) & 0xFF) - v[n / 2]) > DIFF_THRESHOLD) {
                    moved[p] = true;
                }
            }
            mBackground[p] = bg;
        }
        // Take in the edge pixels that JPEG blurs, and join an object's broken parts.
        moved = grow(moved, 2);
        findObjects(moved);
        if (mRects.length == 0) {
            return null;
        }
        mRemoved = new boolean[mRects.length];

        boolean[] outside = new boolean[size];
        for (int p = 0; p < size; p++) {
            outside[p] = mLabels[p] == 0;
        }
        outside = grow(outside, Math.max(1, Math.max(mW, mH) / 400));
        PiclearMovingObject obj = new PiclearMovingObject();
        obj.nObject = mRects.length;
        obj.leftArray = new int[obj.nObject];
        obj.topArray = new int[obj.nObject];
        obj.rightArray = new int[obj.nObject];
        obj.bottomArray = new int[obj.nObject];
        for (int i = 0; i < obj.nObject; i++) {
            obj.leftArray[i] = mRects[i][0];
            obj.topArray[i] = mRects[i][1];
            obj.rightArray[i] = mRects[i][2];
            obj.bottomArray[i] = mRects[i][3];
        }
        // The mask is at half the result's size (the screen scales it up): a cell is outline when
        // any of its four pixels is.
        obj.maskWidth = mW / 2;
        obj.maskHeight = mH / 2;
        obj.maskBuffer = new byte[obj.maskWidth * obj.maskHeight];
        for (int p = 0; p < size; p++) {
            if (mLabels[p] != 0 && outside[p]) {
                obj.maskBuffer[(p / mW / 2) * obj.maskWidth + (p % mW) / 2] = (byte) 0xFF;
            }
        }
        return obj;
    }

    /** Removes object index and returns the result. */
    public PiclearResultImage resultPiclearManualByIndex(int imageNum, int index) {
        mRemoved[index] = true;
        return getResultImage();
    }

    /** Puts back or removes again the object whose rectangle holds (x, y); its index, or -1. */
    public int getObjectResultByPoint(int imageNum, int x, int y) {
        for (int i = 0; mRects != null && i < mRects.length; i++) {
            int[] r = mRects[i];
            if (x >= r[0] && x < r[2] && y >= r[1] && y < r[3]) {
                mRemoved[i] = !mRemoved[i];
                return i;
            }
        }
        return -1;
    }

    public PiclearResultImage getResultImage() {
        if (mFirst == null) {
            return null;
        }
        int[] pixels = new int[mW * mH];
        for (int p = 0; p < pixels.length; p++) {
            int label = mLabels[p];
            pixels[p] = label != 0 && mRemoved[label - 1] ? mBackground[p] : mFirst[p];
        }
        return new PiclearResultImage(ArcSoftPicbest.toNv21(pixels, mW, new Rect(0, 0, mW, mH)), mW, mH);
    }

    /** The frame scaled to the size given to sendImagePath and turned by its rotation. */
    private Bitmap loadFrame(String path) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        if (bm == null) {
            Log.w(TAG, "cannot decode " + path);
            return null;
        }
        Matrix m = new Matrix();
        m.postScale((float) mWidth / bm.getWidth(), (float) mHeight / bm.getHeight());
        m.postRotate(mRotate);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
    }

    /** Square dilation of radius r. */
    private boolean[] grow(boolean[] in, int r) {
        boolean[] rows = new boolean[in.length];
        boolean[] out = new boolean[in.length];
        for (int y = 0; y < mH; y++) {
            for (int x = 0; x < mW; x++) {
                for (int d = Math.max(0, x - r); d <= Math.min(mW - 1, x + r) && !rows[y * mW + x]; d++) {
                    rows[y * mW + x] = in[y * mW + d];
                }
            }
        }
        for (int y = 0; y < mH; y++) {
            for (int x = 0; x < mW; x++) {
                for (int d = Math.max(0, y - r); d <= Math.min(mH - 1, y + r) && !out[y * mW + x]; d++) {
                    out[y * mW + x] = rows[d * mW + x];
                }
            }
        }
        return out;
    }

    /** Labels the 8-connected regions of moved pixels; regions under MIN_OBJECT_PIXELS are dropped. */
    private void findObjects(boolean[] moved) {
        mLabels = new int[mW * mH];
        int[] queue = new int[mW * mH];
        int[][] rects = new int[0][];
        for (int start = 0; start < moved.length; start++) {
            if (!moved[start] || mLabels[start] != 0) {
                continue;
            }
            int label = rects.length + 1;
            int[] rect = {mW, mH, 0, 0};
            int head = 0, tail = 0;
            queue[tail++] = start;
            mLabels[start] = label;
            while (head < tail) {
                int p = queue[head++];
                int x = p % mW, y = p / mW;
                rect[0] = Math.min(rect[0], x);
                rect[1] = Math.min(rect[1], y);
                rect[2] = Math.max(rect[2], x + 1);
                rect[3] = Math.max(rect[3], y + 1);
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, ny = y + dy, q = ny * mW + nx;
                        if (nx >= 0 && nx < mW && ny >= 0 && ny < mH && moved[q] && mLabels[q] == 0) {
                            mLabels[q] = label;
                            queue[tail++] = q;
                        }
                    }
                }
            }
            if (tail < MIN_OBJECT_PIXELS) {
                for (int i = 0; i < tail; i++) {
                    mLabels[queue[i]] = -1;
                }
            } else {
                rects = Arrays.copyOf(rects, label);
                rects[label - 1] = rect;
            }
        }
        for (int p = 0; p < mLabels.length; p++) {
            if (mLabels[p] < 0) {
                mLabels[p] = 0;
            }
        }
        mRects = rects;
    }
}
