package com.teltario.ephotoburst.arcsoft;

/**
 * A composed picture from the best-face engine, NV21, w x h.
 */
public class PicbestResultImage {
    public byte[] imgBuffer;
    public int w;
    public int h;

    public PicbestResultImage(byte[] imgBuffer, int w, int h) {
        this.imgBuffer = imgBuffer;
        this.w = w;
        this.h = h;
    }
}
