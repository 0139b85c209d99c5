/*
 * Backs each URI with an in-memory SQLite table named by its last path segment, so nothing
 * persists once the process ends. Inserts replace any row with the same key, and every write
 * notifies observers of that URI.
 */
package com.amazon.dcp.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * STAND-IN, not part of the library: the Central Service's pending updates provider and settings provider,
 * one SQLite table per URI path ("updates" for PendingUpdatesContract, "settings" for SettingsCache).
 */
public class StandInCentralProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE updates (_id INTEGER PRIMARY KEY AUTOINCREMENT, ManifestID INTEGER, Type INTEGER,"
                + " Package TEXT, Version INTEGER, State INTEGER, FailureReason INTEGER, DownloadProgress REAL)");
        mDb.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        final Cursor cursor = mDb.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final long id = mDb.insertWithOnConflict(uri.getLastPathSegment(), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        final int count = mDb.update(uri.getLastPathSegment(), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final int count = mDb.delete(uri.getLastPathSegment(), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }
}
