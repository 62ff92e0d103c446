/*
 * Stand-in for the device's media store, for the tests and the example under Robolectric. It is
 * the content provider of MediaStore.AUTHORITY that MediaScannerConnection reaches: asked to scan a
 * file, it records the file and answers with a content URI for it. The host registers it.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {
    /** Each scanned file's path and the URI it was given, in order. */
    public final Map<String, Uri> scanned = Collections.synchronizedMap(new LinkedHashMap<>());

    public static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        if (!MediaStore.SCAN_FILE_CALL.equals(method)) {
            throw new UnsupportedOperationException(method);
        }
        Uri uri = ContentUris.withAppendedId(
                MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), scanned.size() + 1);
        scanned.put(path, uri);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
