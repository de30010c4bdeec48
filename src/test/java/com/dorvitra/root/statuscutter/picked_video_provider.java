/*
 * Content provider that stands in for the gallery in HomeActivityTest. Every URI opens the same
 * file, held in the static video field, read-only and typed video/mp4. It stores nothing, so query
 * and insert return null, and delete and update return 0.
 */
package com.dorvitra.root.statuscutter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** The gallery: serves one made file as video/mp4. */
public class picked_video_provider extends ContentProvider {
    /**
     * Registered through Robolectric.setupContentProvider, and the same authority is used in the
     * picked URI.
     */
    static final String authority = "statuscutter.test.gallery";
    /**
     * Static so the test can set it before the provider instance exists; it must be set before
     * openFile is called.
     */
    static File video;

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI is ignored; each request gets the same file.
        return ParcelFileDescriptor.open(video, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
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
