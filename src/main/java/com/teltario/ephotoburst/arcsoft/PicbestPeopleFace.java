package com.teltario.ephotoburst.arcsoft;

/**
 * One face as it looks in one frame, NV21, w x h.
 */
public class PicbestPeopleFace {
    public byte[] imgBuffer;
    public int w;
    public int h;

    public PicbestPeopleFace(byte[] imgBuffer, int w, int h) {
        this.imgBuffer = imgBuffer;
        this.w = w;
        this.h = h;
    }
}
