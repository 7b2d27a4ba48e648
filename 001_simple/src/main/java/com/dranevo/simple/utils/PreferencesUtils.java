/*
 * Stores values in one private SharedPreferences file behind a static in-memory map, and exposes
 * only a per-database backup time. Each write updates the map first and then applies the change to
 * the preferences file in the background. Each read checks the map first and falls back to the
 * preferences file. Reads do not add what they find to the map. The backup-time key is a fixed
 * prefix followed by the database name.
 */
package com.dranevo.simple.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class PreferencesUtils {
    private final static String PREFERENCES_NAME = "com.oblatix.dranevo.Preferences";
    /**
     * Holds values written in this process; reads never fill it, so a miss always goes to the
     * preferences file.
     */
    private static final Map<String, Object> sCache = new HashMap<>();
    private final static String DB_BACKUP_TIME_PREFIX = "DBBackupTime|";

    private static void remove(Context context, String key) {
        sCache.remove(key);
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
            Context.MODE_PRIVATE);
        preferences.edit().remove(key).apply();
    }

    private static void putString(Context context, String key, String value) {
        sCache.put(key, value);
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
            Context.MODE_PRIVATE);
        preferences.edit().putString(key, value).apply();
    }

    private static String getString(Context context, String key) {
        final String value = (String)sCache.get(key);
        if (value == null) {
            final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
            return preferences.getString(key, null);
        }
        return value;
    }

    private static void putLong(Context context, String key, long value) {
        sCache.put(key, value);
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
            Context.MODE_PRIVATE);
        preferences.edit().putLong(key, value).apply();
    }

    private static long getLong(Context context, String key) {
        final Long value = (Long)sCache.get(key);
        if (value == null) {
            final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
            // Falls back to 0 when the key was never stored, so a database with no recorded backup
            // reads as time 0.
            return preferences.getLong(key, 0);
        }
        return value;
    }

    public static void putDbBackupTime(Context context, String dbName, long value) {
        // For a database named "notes" the key becomes "DBBackupTime|notes", so each database
        // keeps its own time.
        PreferencesUtils.putLong(context, DB_BACKUP_TIME_PREFIX + dbName, value);
    }

    public static long getDbBackupTime(Context context, String dbName) {
        return PreferencesUtils.getLong(context, DB_BACKUP_TIME_PREFIX + dbName);
    }

}
