package com.teltario.ephotoburst.arcsoft;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.teltario.ephotoburst.common.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera maker's native best-face engine (ArcSoft Picbest). It finds no real faces:
 * the regions where the burst frames given to sendImagePath differ from frame 0 count as the faces,
 * each the bounding box of touching changed cells. A result is frame 0 with each face's box taken
 * from the frame chosen for it. Pictures come back NV21 (BT.601, Y 16..235), upright, even-sized.
 */
public class ArcSoftPicbest {
    private static final String TAG = "ArcSoftPicbest";
    // The activity's face bar has five places.
    private static final int MAX_FRAMES = 5;
    // A pixel has changed when one colour channel moves by more than this from frame 0.
    private static final int DIFF_THRESHOLD = 40;
    // Changes are gathered in square cells, this many along the longer side.
    private static final int CELLS = 64;

    private int mWidth;
    private int mHeight;
    private int[][] mFrames;
    private List<Rect> mFaces;

    /** Nothing native to load: the stand-in is always there. */
    public boolean linkLib() {
        return true;
    }

    /** Nothing native to unload. */
    public void closeLib() {
    }

    public synchronized void picbestInit(int width, int height) {
        mFrames = null;
        mFaces = null;
    }

    public synchronized void picbestUninit() {
        mFrames = null;
        mFaces = null;
    }

    /** Decodes the frames (width x height as taken), turns them upright by rotate degrees. */
    public synchronized void sendImagePath(String[] path, int width, int height, long rotate) {
        int count = Math.min(path.length, MAX_FRAMES);
        int[][] frames = new int[count][];
        for (int i = 0; i < count; i++) {
            Bitmap bm = BitmapFactory.decodeFile(path[i]);
            if (bm == null) {
                Log.e(TAG, "cannot decode " + path[i]);
                return;
            }
            if (bm.getWidth() != width || bm.getHeight() != height) {
                bm = Bitmap.createScaledBitmap(bm, width, height, true);
            }
            bm = BitmapUtils.rotateBitmap(bm, (int) rotate, true);
            mWidth = bm.getWidth() & ~1;
            mHeight = bm.getHeight() & ~1;
            frames[i] = new int[mWidth * mHeight];
            bm.getPixels(frames[i], 0, mWidth, 0, 0, mWidth, mHeight);
        }
        mFrames = frames;
    }

    /** The changed regions of the frames sent, each first picked from frame 0; null if none. */
    public synchronized PicbestFaceObject inPicbestManual(int imgNum, int width, int height) {
        if (mFrames == null) {
            return null;
        }
        mFaces = findChangedRegions();
        if (mFaces.isEmpty()) {
            return null;
        }
        PicbestFaceObject obj = new PicbestFaceObject(mFaces.size());
        for (int i = 0; i < mFaces.size(); i++) {
            Rect r = mFaces.get(i);
            obj.leftArray[i] = r.left;
            obj.topArray[i] = r.top;
            obj.rightArray[i] = r.right;
            obj.bottomArray[i] = r.bottom;
        }
        return obj;
    }

    /** Frame 0 with face i's region taken from frame replaceIndex[i]. */
    public synchronized PicbestResultImage resultPicbestManual(int[] replaceIndex) {
        if (mFaces == null) {
            return null;
        }
        int[] result = mFrames[0].clone();
        for (int i = 0; i < mFaces.size() && i < replaceIndex.length; i++) {
            Rect r = mFaces.get(i);
            int[] src = mFrames[Math.max(0, Math.min(replaceIndex[i], mFrames.length - 1))];
            for (int y = r.top; y < r.bottom; y++) {
                System.arraycopy(src, y * mWidth + r.left, result, y * mWidth + r.left, r.width());
            }
        }
        return new PicbestResultImage(toNv21(result, mWidth, new Rect(0, 0, mWidth, mHeight)), mWidth,
                mHeight);
    }

    /** Face faceIndex as it looks in each frame. */
    public synchronized PicbestPeopleFaceArray getPicbestAllFace(int faceIndex) {
        if (mFaces == null || faceIndex < 0 || faceIndex >= mFaces.size()) {
            return null;
        }
        Rect r = mFaces.get(faceIndex);
        PicbestPeopleFace[] faces = new PicbestPeopleFace[mFrames.length];
        for (int k = 0; k < mFrames.length; k++) {
            faces[k] = new PicbestPeopleFace(toNv21(mFrames[k], mWidth, r), r.width(), r.height());
        }
        return new PicbestPeopleFaceArray(faceIndex, faces);
    }

    private List<Rect> findChangedRegions() {
        int cell = Math.max(1, (Math.max(mWidth, mHeight) + CELLS - 1) / CELLS);
        int gw = (mWidth + cell - 1) / cell;
        int gh = (mHeight + cell - 1) / cell;
        boolean[] changed = new boolean[gw * gh];
        int[] base = mFrames[0];
        for (int p = 0; p < base.length; p++) {
            for (int k = 1; k < mFrames.length; k++) {
                if (differs(base[p], mFrames[k][p])) {
                    changed[(p / mWidth / cell) * gw + (p % mWidth) / cell] = true;
                    break;
                }
            }
        }
        List<Rect> regions = new ArrayList<>();
        int[] stack = new int[gw * gh];
        for (int start = 0; start < changed.length; start++) {
            if (!changed[start]) {
                continue;
            }
            changed[start] = false;
            int top = 0;
            stack[top++] = start;
            Rect box = new Rect(gw, gh, 0, 0);
            while (top > 0) {
                int c = stack[--top];
                int cx = c % gw;
                int cy = c / gw;
                box.union(cx, cy, cx + 1, cy + 1);
                for (int ny = Math.max(0, cy - 1); ny <= Math.min(gh - 1, cy + 1); ny++) {
                    for (int nx = Math.max(0, cx - 1); nx <= Math.min(gw - 1, cx + 1); nx++) {
                        if (changed[ny * gw + nx]) {
                            changed[ny * gw + nx] = false;
                            stack[top++] = ny * gw + nx;
                        }
                    }
                }
            }
            // Even edges keep NV21's 2x2 chroma blocks whole.
            regions.add(new Rect(box.left * cell & ~1, box.top * cell & ~1,
                    Math.min(mWidth, (box.right * cell + 1) & ~1),
                    Math.min(mHeight, (box.bottom * cell + 1) & ~1)));
        }
        return regions;
    }

    private static boolean differs(int a, int b) {
        return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) > DIFF_THRESHOLD
                || Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff)) > DIFF_THRESHOLD
                || Math.abs((a & 0xff) - (b & 0xff)) > DIFF_THRESHOLD;
    }

    /** The rect of argb (rows stride long) as NV21. */
    static byte[] toNv21(int[] argb, int stride, Rect r) {
        int w = r.width();
        int h = r.height();
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[(r.top + y) * stride + r.left + x];
                int red = (c >> 16) & 0xff;
                int green = (c >> 8) & 0xff;
                int blue = c & 0xff;
                out[y * w + x] = clamp(((66 * red + 129 * green + 25 * blue + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int vu = w * h + (y / 2) * w + x;
                    out[vu] = clamp(((112 * red - 94 * green - 18 * blue + 128) >> 8) + 128);
                    out[vu + 1] = clamp(((-38 * red - 74 * green + 112 * blue + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static byte clamp(int v) {
        return (byte) Math.max(0, Math.min(255, v));
    }
}
