package com.teltario.ephotoburst.arcsoft;

/**
 * The moving objects the object-removal engine found: one bounding rectangle per object (right and
 * bottom exclusive, in result image pixels) and a grey mask of the objects' outlines.
 */
public class PiclearMovingObject {
    public int nObject;
    public int[] leftArray;
    public int[] topArray;
    public int[] rightArray;
    public int[] bottomArray;
    public byte[] maskBuffer;
    public int maskWidth;
    public int maskHeight;
}
