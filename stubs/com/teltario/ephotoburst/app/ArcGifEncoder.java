/*
 * Calls go init, then addFrame once per frame, then close, which finishes the GIF and drops the
 * encoder so that later addFrame calls return -1; a failed init closes whatever it had opened.
 */
package com.teltario.ephotoburst.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.teltario.ephotoburst.common.BitmapUtils;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the camera maker's native GIF encoder (ArcSoft). Frames are decoded, rotated and
 * scaled to the GIF's size here; the GIF itself is written by com.squareup:gifencoder, whose palette
 * is always at most 256 colours (the GIF limit), so colors is only checked against that range.
 * Calls return 0 on success and -1 on failure.
 */
public class ArcGifEncoder {
    private static final String TAG = "ArcGifEncoder";

    private OutputStream mOut;
    private GifEncoder mEncoder;
    private ImageOptions mOptions;
    private int mWidth;
    private int mHeight;

    public int init(String dest, int width, int height, int colors, int repeat, int delayMs) {
        if (width <= 0 || height <= 0 || colors < 2 || colors > 256) {
            return -1;
        }
        try {
            mOut = new BufferedOutputStream(new FileOutputStream(dest));
            mEncoder = new GifEncoder(mOut, width, height, repeat);
        } catch (IOException e) {
            Log.e(TAG, "init " + dest + ": " + e);
            close();
            return -1;
        }
        mOptions = new ImageOptions().setDelay(delayMs, TimeUnit.MILLISECONDS);
        mWidth = width;
        mHeight = height;
        return 0;
    }

    public int addFrame(String jpegPath, int orientation) {
        if (mEncoder == null) {
            return -1;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpegPath, opts);
        boolean swap = orientation % 180 != 0;
        int srcW = swap ? opts.outHeight : opts.outWidth;
        int srcH = swap ? opts.outWidth : opts.outHeight;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (srcW / (opts.inSampleSize * 2) >= mWidth && srcH / (opts.inSampleSize * 2) >= mHeight) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(jpegPath, opts);
        if (bitmap == null) {
            Log.e(TAG, "can't decode " + jpegPath);
            return -1;
        }
        bitmap = BitmapUtils.rotateBitmap(bitmap, orientation, false);
        bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
        int[] pixels = new int[mWidth * mHeight];
        bitmap.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
        try {
            mEncoder.addImage(pixels, mWidth, mOptions);
        } catch (IOException e) {
            Log.e(TAG, "addFrame: " + e);
            return -1;
        }
        return 0;
    }

    public void close() {
        try {
            if (mEncoder != null) {
                mEncoder.finishEncoding();
            }
            if (mOut != null) {
                mOut.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close: " + e);
        }
        mEncoder = null;
        mOut = null;
    }
}
