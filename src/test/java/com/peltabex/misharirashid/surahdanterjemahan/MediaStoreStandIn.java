/*
 * Rows live in an in-memory list, and a row's id is its list index plus one. insert stores a copy
 * of the values and returns the uri with that id appended. row turns an id back into its stored
 * values, which getType reads for MIME_TYPE and openFile reads for the DATA path. delete matches
 * only selectionArgs[0] against the single column named before "=?".
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for Android's media store provider (authority "media"), which the host supplies: it
 * keeps the inserted rows in memory, deletes those a one-column selection names, and serves the
 * files they name.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Index i holds the row with id i + 1, and a null entry marks a deleted row. The field is
     * package-visible so tests can read the rows directly.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The stored copy keeps later changes to the caller's ContentValues out of the row.
        rows.add(new ContentValues(values));
        // Ids start at 1: the first insert returns the uri with /1 appended, the second with /2.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    ContentValues row(Uri uri) {
        // parseId reads the uri's last path segment, so id 1 maps to index 0. An id past the list
        // throws IndexOutOfBoundsException.
        return rows.get((int) ContentUris.parseId(uri) - 1);
    }

    @Override
    public String getType(Uri uri) {
        return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The DATA column holds a file path, and the file is opened read-only whatever mode the
        // caller asked for.
        return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * For example, a selection of "_data=?" gives the column "_data". A selection without "=?"
     * makes indexOf return -1, and substring then throws.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The selection is "column=?"; a removed row leaves a null, so the other ids keep their rows.
        String column = selection.substring(0, selection.indexOf("=?"));
        int removed = 0;
        for (int i = 0; i < rows.size(); i++) {
            // Null rows are skipped. Every row whose column equals the first argument is removed,
            // and the count of removed rows is returned.
            if (rows.get(i) != null && selectionArgs[0].equals(rows.get(i).getAsString(column))) {
                rows.set(i, null);
                removed++;
            }
        }
        return removed;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
