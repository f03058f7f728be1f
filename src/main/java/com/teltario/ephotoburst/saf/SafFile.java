/*
 * Carries out file operations on storage that needs the Storage Access Framework, keeping a
 * java.io File for the path and name and a DocumentFile for the actual work. The document is
 * looked up from the path when the file exists at construction, or set when createNewFile makes
 * it. Until then, exists, delete and renameTo return false and getFileOutputStream returns null. A
 * successful rename updates both fields together, so later calls follow the new name.
 */
package com.teltario.ephotoburst.saf;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SafFile implements BurstFileBase {
    private static final String TAG = "SafFile";

    private Context mContext;
    private File mFile;
    /**
     * Null while no document has been resolved; exists, delete, renameTo and getUri check it
     * first.
     */
    private DocumentFile mDocumentFile;

    public SafFile(Context context, String filePathName) {
        super();
        mContext = context.getApplicationContext();
        mFile = new File(filePathName);
        if (mFile.exists()) {
            mDocumentFile = SafOperationUtility.getDocumentFileFromPath(context, filePathName);
        }
    }

    /**
     * Null when no document is held; getFileOutputStream uses this to decide whether to open
     * anything.
     */
    public Uri getUri() {
        return mDocumentFile != null ? mDocumentFile.getUri() : null;
    }

    @Override
    public String getPath() {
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
        if (mFile.exists()) {
            // A file made after this instance was constructed is resolved to its document here.
            mDocumentFile = SafOperationUtility.getDocumentFileFromPath(mContext, mFile.getAbsolutePath());
            return mDocumentFile != null;
        }

        // The new document is made inside the parent directory's document, so the parent must
        // already exist and lie under a tree the app holds a grant for; otherwise false is
        // returned.
        DocumentFile parentDocumentFile = SafOperationUtility
                .getDocumentFileFromPath(mContext, mFile.getParentFile().getCanonicalPath());

        if (parentDocumentFile != null) {
            Uri createDocumentUri = DocumentsContract.createDocument(
                    mContext.getContentResolver(),
                    parentDocumentFile.getUri(),
                    null,
                    mFile.getName());

            // A null URI means the provider made nothing, so no document is kept and false is
            // returned.
            if (createDocumentUri != null) {
                mDocumentFile = DocumentFile.fromSingleUri(mContext, createDocumentUri);

                return true;
            }
        }

        return false;
    }

    @Override
    public boolean exists() {
        return mDocumentFile != null && mDocumentFile.exists();
    }

    @Override
    public boolean renameTo(File dst) {
        // Renaming through the provider only changes a name in place, so it is tried only when
        // source and destination share a parent directory. A move to another directory returns
        // false and is left to a copy such as copyFile.
        if (mDocumentFile != null) {
            try {
                String parentFilePath = mFile.getParentFile().getCanonicalPath();
                String parentFilePathDst = dst.getParentFile().getCanonicalPath();
                if (parentFilePath.equals(parentFilePathDst)) {
                    // Same parent and same name means there is nothing to do.
                    if (mFile.getName().equals(dst.getName())) {
                        return true;
                    }

                    Uri renameDocumentUri = DocumentsContract.renameDocument(
                            mContext.getContentResolver(),
                            mDocumentFile.getUri(),
                            dst.getName());
                    if (renameDocumentUri != null) {
                        // The provider may return a new URI for the renamed document, so both
                        // fields are replaced with the returned URI and dst.
                        mDocumentFile = DocumentFile.fromSingleUri(mContext, renameDocumentUri);
                        mFile = dst;
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    Log.i(TAG, "src and dst path not equal, use outputStream copy file to rename folder");
                    return false;
                }
            } catch (Exception e) {
                // Taken as a rename only when the source is gone; a dst that already existed beside
                // it is another file, and this instance keeps its own document.
                if (dst.exists() && !mFile.exists()) {
                    // The rename may have succeeded even though an exception was thrown
                    mDocumentFile = SafOperationUtility
                            .getDocumentFileFromPath(mContext, dst.getAbsolutePath());
                    if (mDocumentFile != null) {
                        Log.i(TAG, "Although api thorwed FileNotFoundException, file actully renamed successful");
                        mFile = dst;
                        return true;
                    }
                }

                Log.i(TAG, "renameTo() exception:" + e.toString());

                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean delete() {
        return mDocumentFile != null && mDocumentFile.delete();
    }

    @Override
    public FileOutputStream getFileOutputStream(boolean append) throws FileNotFoundException {
        FileOutputStream fos;
        Uri uri = getUri();
        if (uri != null) {
            // Mode "wa" appends and "rwt" writes from the start, dropping the old content; closing
            // the stream also closes the descriptor.
            fos = new ParcelFileDescriptor.AutoCloseOutputStream(
                    mContext.getContentResolver().openFileDescriptor(getUri(), append ? "wa" : "rwt"));
        } else {
            // When no document backs this file, callers get null rather than an exception and must
            // check for it.
            fos = null;
        }

        return fos;
    }
}
