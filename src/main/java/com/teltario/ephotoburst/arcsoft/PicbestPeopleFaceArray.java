package com.teltario.ephotoburst.arcsoft;

/**
 * Face number faceIndex as it looks in each of faceNum frames.
 */
public class PicbestPeopleFaceArray {
    public int faceIndex;
    public int faceNum;
    public PicbestPeopleFace[] peopleFaceArray;

    public PicbestPeopleFaceArray(int faceIndex, PicbestPeopleFace[] peopleFaceArray) {
        this.faceIndex = faceIndex;
        this.faceNum = peopleFaceArray.length;
        this.peopleFaceArray = peopleFaceArray;
    }
}
