/*
 * Tests the helpers in the saf package. SafOperationUtility.copyFile is run on plain app files,
 * SafFile is run on a fake removable volume, and startSaf is checked for the picker request it
 * makes. For SafFile, the test registers a StorageVolume over a cache folder, a CardProvider that
 * serves that folder as documents, and a persisted tree permission, so that a file path on the
 * volume can be reached through document URIs. CardProvider answers only the queries, opens and
 * delete and rename calls that these tests make.
 */
package com.teltario.ephotoburst.saf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class BurstFileTest {
    @Test
    public void copyFileWritesTheSourceIntoAFolderAndClearsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "burst");
        assertTrue(dir.mkdirs());
        File in = new File(dir, "in.jpg");
        byte[] data = {1, 2, 3, 4, 5};
        try (FileOutputStream out = new FileOutputStream(in)) {
            out.write(data);
        }
        File outDir = new File(dir, "out");
        assertTrue(outDir.mkdirs());
        // The destination sits in a folder that already exists, which is the case where the copy
        // should succeed.
        BurstFile dst = new BurstFile(context, new File(outDir, "copy.jpg").getPath());

        // With true as the last argument, the source is removed after a successful copy, as the
        // check on in shows.
        assertTrue(SafOperationUtility.copyFile(new BurstFile(context, in.getPath()), dst, true));

        assertTrue(dst.exists());
        assertArrayEquals(data, Files.readAllBytes(new File(dst.getPath()).toPath()));
        assertFalse(in.exists());

        // no folder to copy into: the copy fails and the source stays
        BurstFile nowhere = new BurstFile(context, new File(dir, "gone/copy.jpg").getPath());
        // The gone folder is never created, so copyFile returns false and leaves its source file
        // in place.
        assertFalse(SafOperationUtility.copyFile(new BurstFile(context, dst.getPath()), nowhere, true));
        assertTrue(dst.exists());
    }

    @Test
    public void aSafFileRewritesWholeAndKeepsItsDocumentWhenARenameIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The canonical form is used so that paths built under it match the directory registered
        // for the volume.
        File card = new File(context.getCacheDir(), "card").getCanonicalFile();
        assertTrue(card.mkdirs());
        // The volume's id "card" is the one that document ids use as their prefix, as in
        // "card:a.txt".
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "card", card, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        Robolectric.buildContentProvider(CardProvider.class).create(CardProvider.AUTHORITY);
        // The persisted permission covers the whole tree rooted at document "card:", which is the
        // card folder itself.
        context.getContentResolver().takePersistableUriPermission(
                DocumentsContract.buildTreeDocumentUri(CardProvider.AUTHORITY, "card:"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        File a = new File(card, "a.txt");
        File b = new File(card, "b.txt");
        Files.write(a.toPath(), "old content".getBytes());
        Files.write(b.toPath(), "other".getBytes());

        SafFile file = new SafFile(context, a.getPath());
        // With false, the 11-byte "old content" is replaced completely, leaving exactly "new" and
        // no leftover bytes.
        try (FileOutputStream out = file.getFileOutputStream(false)) {
            out.write("new".getBytes());
        }
        assertEquals("new", new String(Files.readAllBytes(a.toPath())));

        // b.txt is taken, so the provider refuses: the instance stays on a.txt
        assertFalse(file.renameTo(b));
        // The delete removes a.txt, which proves the instance still points there after the refused
        // rename.
        assertTrue(file.delete());
        assertFalse(a.exists());
        assertEquals("other", new String(Files.readAllBytes(b.toPath())));
    }

    /** The card's folder served as documents, as the device's storage provider serves a volume. */
    public static class CardProvider extends ContentProvider {
        static final String AUTHORITY = "com.teltario.ephotoburst.test.documents";

        /**
         * This keeps everything after the first colon as a path under the card folder, for example
         * "card:a.txt" gives card/a.txt and the root "card:" gives the folder itself.
         */
        private File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            return new File(new File(getContext().getCacheDir(), "card"), id.substring(id.indexOf(':') + 1));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String id = DocumentsContract.getDocumentId(uri);
            File file = file(uri);
            // When the caller passes no projection, the cursor offers just the document id and the
            // display name.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                    : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME});
            if ("children".equals(uri.getLastPathSegment())) {
                // Child ids are the parent id followed by the name, which gives "card:a.txt" for
                // files at the root.
                for (String name : file.list()) {
                    cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id + name).add(Document.COLUMN_DISPLAY_NAME, name);
                }
            } else if (file.exists()) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName());
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string, such as "w", is turned into ParcelFileDescriptor flags for the
            // mapped file.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            File file = file(uri);
            if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
                // A file that cannot be deleted fails the test here instead of being reported to
                // the caller.
                assertTrue(file.delete());
                return null;
            }
            // Any other method is treated as a rename to the display name given in the extras.
            File to = new File(file.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
            if (to.exists() || !file.renameTo(to)) {
                // An existing target name is refused with an exception, which the test expects
                // SafFile to turn into a false return.
                throw new IllegalStateException(to.getName() + " is taken");
            }
            Bundle out = new Bundle();
            // The renamed document's URI is built on the same tree, so later calls still go
            // through the granted permission.
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, "card:" + to.getName()));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void startSafAsksForTheVolumesDocumentTree() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        StorageVolume primary = new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build();
        // Request code 1000 must come back unchanged on the started activity request.
        SafOperationUtility.startSaf(activity, primary, 1000);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // For the primary volume, a document-tree picker is started for a result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        assertEquals(1000, request.requestCode);
    }
}
