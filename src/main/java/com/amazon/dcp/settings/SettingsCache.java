package com.amazon.dcp.settings;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Central Service's settings, as loaded from its settings provider.
 */
public final class SettingsCache {
    public static final String AUTHORITY = "com.amazon.dcp.settings";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/settings");
    public static final String KEY = "key";
    public static final String VALUE = "value";

    private static final Map<String, String> VALUES = new ConcurrentHashMap<String, String>();

    private SettingsCache() {
    }

    /**
     * Loads the settings through the context.
     *
     * @throws SecurityException if the context may not read the settings
     */
    public static synchronized void setContext(final Context context) {
        final Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[] { KEY, VALUE },
                null, null, null);
        VALUES.clear();
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                VALUES.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
    }

    static String getValue(final String key) {
        return VALUES.get(key);
    }
}
