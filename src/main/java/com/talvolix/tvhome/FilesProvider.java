package com.talvolix.tvhome;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Serves content://com.talvolix.tvhome.files/file/<absolute path>, the URI that
 * MainActivity.openFile hands to another app with a read grant. The absolute path is one encoded
 * path segment. Only reading is offered, so the other members do nothing.
 */
public final class FilesProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    private static File file(Uri uri) {
        return new File(uri.getPathSegments().get(1));
    }

    /**
     * Taken from the file name's extension, so a name without a known extension has no type and
     * MainActivity falls back to application/octet-stream.
     */
    @Override public String getType(Uri uri) {
        String name = file(uri).getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
