package com.teltario.ephotoburst.arcsoft;

/**
 * The faces the best-face engine found: their count, rectangles (in the upright frame's pixels)
 * and the frame it picks for each.
 */
public class PicbestFaceObject {
    public int faceNum;
    public int[] leftArray;
    public int[] topArray;
    public int[] rightArray;
    public int[] bottomArray;
    public int[] bestArray;

    public PicbestFaceObject(int faceNum) {
        this.faceNum = faceNum;
        leftArray = new int[faceNum];
        topArray = new int[faceNum];
        rightArray = new int[faceNum];
        bottomArray = new int[faceNum];
        bestArray = new int[faceNum];
    }
}
