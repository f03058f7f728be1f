/*
 * Carries out each file operation directly with java.io on a File made from the given path, for
 * storage the app can write without the Storage Access Framework.
 */
package com.teltario.ephotoburst.saf;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalFile implements BurstFileBase {
    private Context mContext;
    private File mFile;

    public LocalFile(Context context, String filePathName) {
        super();
        mContext = context.getApplicationContext();
        mFile = new File(filePathName);
    }

    @Override
    public String getPath() {
        // The canonical path resolves links and dot segments, and when that lookup fails the
        // absolute path is returned instead, so a path is always given.
        String path;
        try {
            path = mFile.getCanonicalPath();
        } catch (IOException e) {
            path = mFile.getAbsolutePath();
        }

        return path;
    }

    @Override
    public boolean createNewFile() throws IOException {
        // An existing file counts as success here, unlike File.createNewFile, which matches the
        // SAF implementation.
        if (mFile.exists()) {
            return true;
        }

        return mFile.createNewFile();
    }

    @Override
    public boolean exists() {
        return mFile.exists();
    }

    @Override
    public boolean renameTo(File dst) {
        return mFile.renameTo(dst);
    }

    @Override
    public boolean delete() {
        return mFile.delete();
    }

    @Override
    public FileOutputStream getFileOutputStream(boolean append) throws FileNotFoundException {
        return new FileOutputStream(mFile, append);
    }
}
