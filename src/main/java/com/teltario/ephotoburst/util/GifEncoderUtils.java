/*
 * Encodes a list of image files into an animated GIF through ArcGifEncoder and reports progress to
 * an optional listener. startEncode checks that the list is non-empty and that its first file
 * exists, then announces the frame count. encode then reads the first image's bounds to size the
 * output, scales them down for the given rotation, and feeds every path to the encoder in list
 * order. A static volatile flag lets stopEncode, called from another thread, cut the frame loop
 * short.
 */
package com.teltario.ephotoburst.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.teltario.ephotoburst.app.ArcGifEncoder;

import java.io.File;
import java.util.ArrayList;

public class GifEncoderUtils {
    /**
     * Written by stopEncode and read once per frame by encode. It is volatile so a write from
     * another thread is seen.
     */
    private static volatile boolean sCanceled = false;
    public static int startEncode (Context context,
                                   ArrayList<String> images,
                                   int repeat,
                                   int delayTime,
                                   String dest,
                                   int orientation,
                                   long duration,
                                   OnGifEncodeListener l) {
        // A null or empty list, or a missing first file, returns -2 before the listener hears
        // anything.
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
        sCanceled = true;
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
        // Cleared at the start of each run, so a stop left over from an earlier encode does not
        // cancel this one.
        sCanceled = false;
        // Only the first image's dimensions size the whole GIF; every later frame is given to the
        // encoder with the same orientation.
        BitmapFactory.Options opts = getBitmapOpts(images.get(0));
        if (0 >= opts.outWidth || 0 >= opts.outHeight) {
            return -3;
        }

        // After this call, outWidth and outHeight hold the target GIF size, not the file's size.
        adjustWH(opts, orientation);

        ArcGifEncoder encoder = new ArcGifEncoder();
        int state = encoder.init(dest,
                           opts.outWidth,
                           opts.outHeight,
                           256,
                           repeat,
                           delayTime);
        // Any non-zero state from init counts as failure, and nothing has been written yet to
        // close.
        if (state != 0) {
            Log.e("GifEncoderUtils", "error state:" + state);
            return -1;
        }

        try {
            for (int i = 0; i < images.size(); i++) {
                // Checked before each frame, so a stop takes effect at the next frame boundary and
                // the encoder is closed first.
                if (sCanceled) {
                    encoder.close();
                    return -1;
                }
                File f = new File(images.get(i));
                if (!f.exists()) {
                    encoder.close();
                    return -2;
                }

                if (encoder.addFrame(images.get(i), orientation) != 0) {
                    encoder.close();
                    return -2;
                }
                if (l != null) {
                    // The processed count is 1-based and reaches images.size() after the last
                    // frame.
                    l.onEncodingProgress(i + 1);
                }
            }
        } catch (Exception e) {
            encoder.close();
            return -2;
        }
        encoder.close();
        // A stop that arrives after the last frame still returns -1, even though every frame was
        // written.
        return sCanceled ? -1 : 1;
    }

    private static BitmapFactory.Options getBitmapOpts (String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only bounds are read and no pixels are decoded; encode turns non-positive bounds into
        // -3.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        return opts;
    }

    private static void adjustWH (BitmapFactory.Options opts, int orientation) {
        if (opts.outWidth != 0 && opts.outHeight != 0) {
            int newWidth, newHeight = 0;
            float srcWidth, srcHeight = 0;
            // For 90 and 270, width and height are swapped so the limits apply to the image as it
            // will appear. 0, 180 and any other angle keep the stored order.
            switch (orientation) {
                case 0:
                case 180: {
                    srcWidth = opts.outWidth;
                    srcHeight = opts.outHeight;
                    break;
                }
                case 90:
                case 270: {
                    srcWidth = opts.outHeight;
                    srcHeight = opts.outWidth;
                    break;
                }
                default: {
                    srcWidth = opts.outWidth;
                    srcHeight = opts.outHeight;
                    break;
                }
            }
            float aspectRatio = srcWidth / srcHeight;
            // Landscape example: a 4000x3000 image at orientation 0 has ratio 1.333 and becomes
            // 1280x960. Both limits must be exceeded, so 1920x600 keeps its size.
            if (srcWidth >= srcHeight) {
                if (srcWidth > 1280 && srcHeight > 720) {
                    if (aspectRatio >= 1) {
                        newWidth = 1280;
                        newHeight = (int)(1280 / aspectRatio);
                    } else {
                        newWidth = 1280;
                        newHeight = 720;
                    }
                } else {
                    newWidth = (int)srcWidth;
                    newHeight = (int)srcHeight;
                }
            } else {
                // Portrait example: a 4000x3000 image at 90 gives a source of 3000x4000 with ratio
                // 0.75, and becomes 720 wide by 720/0.75 = 960 high.
                if (srcWidth > 720 && srcHeight > 1280) {
                    if (aspectRatio >= 0) {
                        newWidth = 720;
                        newHeight = (int)(720 / aspectRatio);
                    } else {
                        newWidth = 720;
                        newHeight = 1280;
                    }
                } else {
                    newWidth = (int)srcWidth;
                    newHeight = (int)srcHeight;
                }
            }

            // The result is written back into opts, which encode then passes to the encoder's
            // init.
            opts.outHeight = newHeight;
            opts.outWidth = newWidth;
        }
    }

    /**
     * onStartEncode is called once with the frame total before encoding, and onEncodingProgress
     * after each frame that is added.
     */
    public interface OnGifEncodeListener {
        public void onStartEncode(int total);
        public void onEncodingProgress(int processed);
    }
}
