/*
 * Routes the file operations for one path to either a Storage Access Framework implementation or a
 * plain java.io one. The choice is made once in the constructor, by asking whether the path's
 * storage volume must be written through SAF, and every method then delegates to it.
 */
package com.teltario.ephotoburst.saf;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BurstFile implements BurstFileBase {
    private BurstFileBase mBurstFileBase;

    /**
     * The route is fixed for this instance's life, so if write access to the volume changes later,
     * a new instance is needed to pick the other one.
     */
    public BurstFile(Context context, String filePathName) {
        boolean needToWriteSdBySaf = SafOperationUtility
                .isNeedToWriteSdBySaf(context, filePathName);
        if (needToWriteSdBySaf) {
            mBurstFileBase = new SafFile(context, filePathName);
        } else {
            mBurstFileBase = new LocalFile(context, filePathName);
        }
    }

    @Override
    public String getPath() {
        return mBurstFileBase.getPath();
    }

    @Override
    public boolean createNewFile() throws IOException {
        return mBurstFileBase.createNewFile();
    }

    @Override
    public boolean exists() {
        return mBurstFileBase.exists();
    }

    @Override
    public boolean renameTo(File dst) {
        return mBurstFileBase.renameTo(dst);
    }

    @Override
    public boolean delete() {
        return mBurstFileBase.delete();
    }

    @Override
    public FileOutputStream getFileOutputStream(boolean append) throws FileNotFoundException {
        return mBurstFileBase.getFileOutputStream(append);
    }

    /**
     * The target is given by dst's resolved path, so a SAF-backed source still renames only within
     * its own directory.
     */
    public boolean renameTo(BurstFile dst) {
        return renameTo(new File(dst.getPath()));
    }

    /**
     * Opens the file for overwrite, so its existing content is replaced.
     */
    public FileOutputStream getFileOutputStream() throws FileNotFoundException {
        return getFileOutputStream(false);
    }
}
