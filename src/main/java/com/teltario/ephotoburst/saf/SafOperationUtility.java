/*
 * Decides whether a path must be written through the Storage Access Framework, asks the user for
 * access to its storage volume, and keeps and looks up the persisted tree grant. It also maps a
 * file path onto a DocumentFile inside that tree: the file's location relative to its volume
 * becomes a document path, and the granted tree is walked one directory level at a time, comparing
 * each child's document ID against it. The walk passes its done flag between calls through the
 * static sSearchOk, so one walk must finish before another starts. copyFile streams bytes from one
 * BurstFile to another.
 */
package com.teltario.ephotoburst.saf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class SafOperationUtility {

    /**
     * The result arrives in the activity's onActivityResult under requestCode, where the returned
     * tree URI can be passed to takePersistableUriPermission.
     */
    public static void startSaf(Activity activity, String filePath, int requestCode) {
        StorageVolume targetVolume = getStorageVolume(activity, filePath);

        startSaf(activity, targetVolume, requestCode);
    }

    public static void startSaf(Activity activity, StorageVolume targetVolume, int requestCode) {
        if (targetVolume != null) {
            // A null directory asks for the whole volume (from Q on, the volume's document tree);
            // nothing starts when the path lies on no known volume.
            activity.startActivityForResult(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? targetVolume.createOpenDocumentTreeIntent() : targetVolume.createAccessIntent(null), requestCode);
        }
    }

    /**
     * Returns null for a null or empty path, when the storage service is unavailable, or when
     * StorageManager knows no volume holding the file.
     */
    public static StorageVolume getStorageVolume(Context context, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        File focusFile = new File(filePath);

        StorageManager storageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        StorageVolume targetVolume = null;
        if (storageManager != null) {
            targetVolume = storageManager.getStorageVolume(focusFile);
        }

        return targetVolume;
    }

    /**
     * True only when the volume needs SAF writes and no persisted grant matches it yet, which is
     * when the user must be asked.
     */
    public static boolean isNeedToShowSafDialog(Context context, String filePath) {
        StorageVolume targetVolume = getStorageVolume(context, filePath);

        return isNeedToWriteSdBySaf(targetVolume)
                && (checkPermissionIsObtained(context, targetVolume) == null);
    }

    public static boolean isNeedToWriteSdBySaf(Context context, String filePath) {
        StorageVolume targetVolume = getStorageVolume(context, filePath);

        return isNeedToWriteSdBySaf(targetVolume);
    }

    /**
     * Probes write access by creating and deleting a temporary file at the volume's root; if that
     * fails, direct writes are refused and SAF is needed.
     */
    public static boolean isNeedToWriteSdBySaf(StorageVolume targetVolume) {
        // SAF writing is only used from P on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }

        boolean isNeedToWriteSdBySaf = false;
        if (targetVolume != null) {
            // Check if we can write to the volume directly
            try {
                String path = SafOperationUtility.getVolumePath(targetVolume);
                // createTempFile throws IOException when the directory cannot be written, which
                // lands in the catch below.
                File file = File.createTempFile("Burst", "tmp", new File(path));
                if (file.exists()) {
                    file.delete();
                } else {
                    isNeedToWriteSdBySaf = true;
                }

            } catch (IOException e) {
                isNeedToWriteSdBySaf = true;
                Log.d("SAF", "we don't have write permission reason " + e);
            }
        } else {
            isNeedToWriteSdBySaf = false;
        }

        Log.d("SAF", "==isNeedToWriteSdBySaf== " + isNeedToWriteSdBySaf);
        return isNeedToWriteSdBySaf;
    }

    /**
     * Persisting the read and write grant keeps access to the chosen tree after the app restarts.
     * Returns false for a null URI or one that yields no tree document.
     */
    public static boolean takePersistableUriPermission(Context context, Uri treeUri) {
        if (treeUri == null) {
            return false;
        } else {
            DocumentFile targetDir = DocumentFile.fromTreeUri(context, treeUri);
            if (targetDir != null) {
                context.getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                return false;
            }

            return true;
        }
    }

    /**
     * Returns the persisted tree URI whose name matches the volume root's folder name, or null
     * when there is no volume or no match.
     */
    public static Uri checkPermissionIsObtained(Context context, StorageVolume targetVolume) {
        if (targetVolume == null) {
            return null;
        }

        String externalSDPath = getVolumePath(targetVolume);

        return checkPermissionIsObtained(context, externalSDPath);
    }

    public static Uri checkPermissionIsObtained(Context context, String checkPath) {
        if (TextUtils.isEmpty(checkPath)) {
            return null;
        }

        Uri targetUri = null;
        // Only the last path segment is compared; for example, a check path of /storage/sd matches
        // a granted tree whose display name is sd.
        String targetFolderName = new File(checkPath).getName();
        List<UriPermission> persistedUriPermissionList = context.getContentResolver()
                .getPersistedUriPermissions();
        if (persistedUriPermissionList != null && persistedUriPermissionList.size() > 0) {
            for (UriPermission uriPermission : persistedUriPermissionList) {
                try {
                    // Grants that are not tree URIs make fromTreeUri throw
                    // IllegalArgumentException; those are logged and skipped so the search goes
                    // on.
                    DocumentFile treeDocumentFile = DocumentFile.fromTreeUri(context,
                            uriPermission.getUri());
                    treeDocumentFile.getName();
                    if (treeDocumentFile.getName() != null
                            && treeDocumentFile.getName().equals(targetFolderName)) {
                        targetUri = uriPermission.getUri();
                        break;
                    }
                } catch (IllegalArgumentException e) {
                    Log.d("SAF", "====e====" + e);
                }
            }
        } else {
            Log.d("SAF", "====no permission====");
        }

        return targetUri;
    }

    /**
     * StorageVolume.getPath is called by reflection. The result is an empty string when the call
     * fails or returns null, and is never null.
     */
    public static String getVolumePath(StorageVolume targetVolume) {
        String path = "";

        Method getPath;
        try {
            getPath = StorageVolume.class.getMethod("getPath");
            path = (String) getPath.invoke(targetVolume);
            if (path == null) {
                path = "";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return path;
    }

    /**
     * Returns null when the volume has no persisted grant, when the file does not exist, or when
     * no matching document is found in the tree. The tree root itself is returned when its name
     * equals the file's name.
     */
    public static DocumentFile getDocumentFileFromPath(Context context, String filePathName) {
        DocumentFile targetDocumentFile = null;
        StorageVolume targetVolume = getStorageVolume(context, filePathName);
        String volumePath = getVolumePath(targetVolume);
        String targetFolderName = null;
        Uri rootTreeUri = checkPermissionIsObtained(context, targetVolume);
        if (rootTreeUri == null) {
            return targetDocumentFile;
        }

        File file = new File(filePathName);
        // Example: volume /storage/sd and file /storage/sd/DCIM/Burst give the document path
        // /DCIM/Burst/, the same form getFilePathById produces from document IDs.
        String targetDocumentPath = getDocumentPath(volumePath, filePathName);
        if (file.exists()) {
            targetFolderName = file.getName();
            // First check whether it is tree root
            DocumentFile treeDocumentFile = DocumentFile.fromTreeUri(context, rootTreeUri);
            if (treeDocumentFile.getName().equals(targetFolderName)) {
                targetDocumentFile = treeDocumentFile;
            } else {
                if (targetDocumentPath == null) {
                    return null;
                }

                // search tree of this root
                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootTreeUri,
                        DocumentsContract.getTreeDocumentId(rootTreeUri));
                // Only the root's direct children are listed here. A child equal to the target is
                // taken at once, and a child that is a prefix of it starts the deeper walk.
                Cursor cursor = context.getContentResolver().query(childrenUri, null, null, null,
                        null);
                if (cursor != null) {
                    if (cursor.getCount() != 0) {
                        while (cursor.moveToNext()) {
                            String documentId = cursor.getString(
                                    cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                            if (targetDocumentPath.equals(getFilePathById(documentId))) {
                                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(
                                        rootTreeUri, documentId);
                                targetDocumentFile = DocumentFile.fromSingleUri(context, docUri);
                                break;
                            } else if (targetDocumentPath.startsWith(getFilePathById(documentId))) {
                                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(
                                        rootTreeUri, documentId);
                                // sSearchOk must be reset before each walk, since
                                // getMatchDocFileUri only ever sets it to true.
                                sSearchOk = false;
                                Uri matchDocUri = getMatchDocFileUri(context, docUri, targetDocumentPath);

                                // Descend one level per call until the search is done
                                while (!sSearchOk) {
                                    matchDocUri = getMatchDocFileUri(context, matchDocUri,
                                            targetDocumentPath);
                                }

                                // A null result means the walk found no match under this child, so
                                // the loop goes on to the next top-level child.
                                if (matchDocUri != null) {
                                    targetDocumentFile = DocumentFile.fromSingleUri(context,
                                            matchDocUri);
                                    break;
                                }
                            }
                        }
                    }

                    cursor.close();
                }
            }
        }

        return targetDocumentFile;
    }

    private static boolean sSearchOk = false;

    /**
     * Splits the canonical path around the volume path and keeps the remainder with a trailing
     * separator. The result is null when the path is not under the volume or the split does not
     * give exactly two parts. If canonicalisation fails, the raw path is used.
     */
    private static String getDocumentPath(String volumePath, String filePathName) {
        String documentPath = null;
        String canonicalFilePath = filePathName;
        try {
            canonicalFilePath = new File(filePathName).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (canonicalFilePath.startsWith(volumePath)) {
            String[] splitTexts = canonicalFilePath.split(volumePath);
            if (splitTexts.length == 2) {
            documentPath = splitTexts[1] + File.separator;
            }
        }

        return documentPath;
    }

    /**
     * Takes the part of the document ID between the first colon and the next colon or the end, and
     * wraps it in separators; for example, vol:DCIM/Burst becomes /DCIM/Burst/. The trailing
     * separator stops /DCIM/ from matching a sibling such as /DCIMX/.
     */
    private static String getFilePathById(String documentId) {

        return File.separator + documentId.split(":")[1] + File.separator;
    }

    /**
     * Lists the children of uri and returns the first one whose document path is a prefix of the
     * target, setting sSearchOk when it is the target itself; each call goes one directory deeper.
     * It returns null when no child matches or the query fails, and the next call with that null
     * ends the walk by setting sSearchOk.
     */
    private static Uri getMatchDocFileUri(Context context, Uri uri, String targetDocumentPath) {
        Uri targetTreeFileUri = null;

        if (uri == null) {
            sSearchOk = true;
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();

        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(childrenUri,
                            new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
            while (cursor.moveToNext()) {
                String documentId = cursor.getString(0);
                String childPath = getFilePathById(documentId);
                if (targetDocumentPath.startsWith(childPath)) {
                    if (targetDocumentPath.equals(childPath)) {
                        sSearchOk = true;
                        targetTreeFileUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                                documentId);
                    } else {
                        targetTreeFileUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                                documentId);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.w("SAF", "Failed query: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return targetTreeFileUri;
    }

    /**
     * Reads src straight from its file-system path and writes through dst's own stream, so dst may
     * be SAF-backed while src must be readable with java.io. dst is created first if missing, and
     * its old content is replaced. Returns false when any step throws, after both streams are
     * closed, and true otherwise.
     */
    public static boolean copyFile(BurstFile src, BurstFile dst, boolean clearSource) {
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        boolean copied = false;
        try {
            if (!dst.exists()) {
                dst.createNewFile();
            }

            int readLen = 0;
            // Copies in 4096-byte chunks; read returns -1 at the end of input, and only readLen
            // bytes of each chunk are written.
            byte[] buffer = new byte[4096];
            inputStream = new BufferedInputStream(new FileInputStream(src.getPath()));
            outputStream = new BufferedOutputStream(dst.getFileOutputStream());
            while ((readLen = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, readLen);
            }
            // Flushing before copied is set makes sure every buffered byte has gone to dst's
            // stream before the source may be deleted.
            outputStream.flush();
            copied = true;
        } catch (Exception e) {
            Log.e("SAF", "copy file error");
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Ignore
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // Ignore
                }
            }

            // src is deleted only after a whole copy, when clearSource is set.
            if (clearSource && copied) {
                if (src.exists()) {
                    src.delete();
                }
            }
        }

        return true;
    }
}
