package com.teltario.ephotoburst.arcsoft;

/**
 * An image from the object-removal engine: NV21 bytes of w x h pixels.
 */
public class PiclearResultImage {
    public byte[] imgBuffer;
    public int w;
    public int h;

    public PiclearResultImage(byte[] imgBuffer, int w, int h) {
        this.imgBuffer = imgBuffer;
        this.w = w;
        this.h = h;
    }
}
