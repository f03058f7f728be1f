package com.teltario.ephotoburst.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.teltario.ephotoburst.app.ArcGifEncoder;

import java.io.File;
import java.util.ArrayList;

public class GifEncoderUtils {
    private static volatile boolean mCanceled = false;
    public static int startEncode (Context context,
                                   ArrayList<String> images,
                                   int repeat,
                                   int delayTime,
                                   String dest,
                                   int orientation,
                                   long duration,
                                   OnGifEncodeListener l) {
        if (images != null && images.size() > 0) {
            File firstFile = new File(images.get(0));
            if (!firstFile.exists()) {
                return -2;
            }
            if (l != null) {
                l.onStartEncode(images.size());
            }
            return encode(context, images, repeat, delayTime, dest, orientation, duration, l);
        }
        return -2;
    }

    public static void stopEncode() {
        Log.i("GifEncoderUtils", "stopEncode");
        mCanceled = true;
    }

    // Returns 1 on success, -1 on cancel or encoder failure, -2 on a bad frame, -3 if the first image can't be decoded.
    private static int encode (Context context,
                               ArrayList<String> images,
                               int repeat,
                               int delayTime,
                               String dest,
                               int orientation,
                               long duration,
                               OnGifEncodeListener l) {
        if (images == null || images.size() <= 0) {
            Log.e("GifEncoderUtils", "images == null || images.size() <= 0");
            return -1;
        }
        mCanceled = false;
        BitmapFactory.Options opts = getBitmapOpts(images.get(0));
        if (0 >= opts.outWidth || 0 >= opts.outHeight) {
            return -3;
        }

        adjustWH(opts, orientation);

        ArcGifEncoder e = new ArcGifEncoder();
        int state = e.init(dest,
                           opts.outWidth,
                           opts.outHeight,
                           256,
                           repeat,
                           delayTime);
        if (state != 0) {
            Log.e("GifEncoderUtils", "error state:" + state);
            return -1;
        }

        try {
            for (int i = 0; i < images.size(); i++) {
                if (mCanceled) {
                    e.close();
                    return -1;
                }
                File f = new File(images.get(i));
                if (!f.exists()) {
                    e.close();
                    return -2;
                }

                if (e.addFrame(images.get(i), orientation) != 0) {
                    e.close();
                    return -2;
                }
                if (l != null) {
                    l.onEncodingProgress(i + 1);
                }
            }
        } catch (Exception ex) {
            e.close();
            return -2;
        }
        e.close();
        return mCanceled ? -1 : 1;
    }

    private static BitmapFactory.Options getBitmapOpts (String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        return opts;
    }

    private static void adjustWH (BitmapFactory.Options opts, int orientation) {
        if (opts.outWidth != 0 && opts.outHeight != 0) {
            int newWidth, newHeight = 0;
            float w1, h1 = 0;
            switch (orientation) {
                case 0:
                case 180: {
                    w1 = opts.outWidth;
                    h1 = opts.outHeight;
                    break;
                }
                case 90:
                case 270: {
                    w1 = opts.outHeight;
                    h1 = opts.outWidth;
                    break;
                }
                default: {
                    w1 = opts.outWidth;
                    h1 = opts.outHeight;
                    break;
                }
            }
            float aspectRatio = w1 / h1;
            if (w1 >= h1) {
                if (w1 > 1280 && h1 > 720) {
                    if (aspectRatio >= 1) {
                        newWidth = 1280;
                        newHeight = (int)(1280 / aspectRatio);
                    } else {
                        newWidth = 1280;
                        newHeight = 720;
                    }
                } else {
                    newWidth = (int)w1;
                    newHeight = (int)h1;
                }
            } else {
                if (w1 > 720 && h1 > 1280) {
                    if (aspectRatio >= 0) {
                        newWidth = 720;
                        newHeight = (int)(720 / aspectRatio);
                    } else {
                        newWidth = 720;
                        newHeight = 1280;
                    }
                } else {
                    newWidth = (int)w1;
                    newHeight = (int)h1;
                }
            }

            opts.outHeight = newHeight;
            opts.outWidth = newWidth;
        }
    }

    public interface OnGifEncodeListener {
        public void onStartEncode(int total);
        public void onEncodingProgress(int processed);
    }
}
