/*
 * Stores the application Context in a static field when the system creates this provider, so other
 * code can read ContextProvider.context without being passed a Context. Every data operation does
 * nothing and returns null or 0.
 */
package com.drareza.mobiletoken.emulatorDetector;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class ContextProvider extends ContentProvider {
    /**
     * Null until onCreate runs. The system calls onCreate when it creates the provider in the
     * app's process.
     */
    public static Context context;

    public ContextProvider() {
    }

    @Override
    public final boolean onCreate() {
        context = getContext();
        // Returning true reports that the provider loaded; no other setup happens.
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }
}
