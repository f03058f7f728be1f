/*
 * Stands in for the media store with an in-memory SQLite table, so inserts, queries, updates,
 * deletes and file opens through the content resolver work under Robolectric. Every collection URI
 * maps to the same files table: the volume and media type in the path do not filter rows; only a
 * trailing numeric id does, through where. insert and update first widen the table with
 * addColumns, so any column a caller writes exists; shutdown closes the database.
 */
package com.teltario.ephotoburst.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

/**
 * The device's media provider for Robolectric runs (the launcher and the tests): one table of media
 * rows under content://media/VOLUME/TYPE/media[/ID]. Columns that a caller writes are added on demand.
 */
public class MediaProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so nothing outlives the provider.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, relative_path TEXT,"
                + " volume_name TEXT, is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0,"
                + " duration INTEGER, width INTEGER, height INTEGER, orientation INTEGER DEFAULT 0,"
                + " _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER)");
        return true;
    }

    private String where(Uri uri, String selection) {
        // A trailing numeric segment selects one row: .../video/media/7 with is_trashed = 0
        // becomes _id = 7 AND (is_trashed = 0), while a collection URI ending in media passes the
        // selection through unchanged.
        String id = uri.getLastPathSegment();
        if (id == null || !TextUtils.isDigitsOnly(id)) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(id);
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    private void addColumns(ContentValues values) {
        // the table's columns as they are now: a kept statement would still show the old ones
        Set<String> columns = new HashSet<>();
        try (Cursor c = mDb.rawQuery("PRAGMA table_info(files)", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        }
        for (String key : values.keySet()) {
            if (!columns.contains(key)) {
                // Added without a type, so the column takes whatever the caller stores; double
                // quotes are stripped so the name stays inside the quoted identifier.
                mDb.execSQL("ALTER TABLE files ADD COLUMN \"" + key.replace("\"", "") + "\"");
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query("files", projection, where(uri, selection), selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copied so the caller's values are left unchanged when the volume name is added.
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns.VOLUME_NAME) && uri.getPathSegments().size() > 0) {
            row.put(MediaStore.MediaColumns.VOLUME_NAME, uri.getPathSegments().get(0));
        }
        addColumns(row);
        long id = mDb.insert("files", null, row);
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null URI; otherwise the new
        // id is appended to the given URI.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        addColumns(values);
        return mDb.update("files", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public void shutdown() {
        mDb.close();
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /** The row's file, as the device's provider opens it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI's id picks the row, and its _data path is opened with the mode parsed from the
        // caller's string, such as r or rw.
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c.moveToFirst() && c.getString(0) != null) {
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
            }
        }
        // Thrown when the row is missing or has no path.
        throw new FileNotFoundException(uri.toString());
    }
}
