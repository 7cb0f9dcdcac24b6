/*
 * Keeps one random UUID string in the default SharedPreferences and caches it in static fields.
 * loadUUIDPreferences returns the cached value, or reads the stored one, or creates and stores a
 * new one if the key is absent. removeUUIDPreferences clears both the cache and the key, so the
 * next load makes a fresh UUID. The SharedPreferences handle comes from the first Context passed
 * to either public method and is reused afterwards.
 */
package jp.drareria.AreaLimited.Preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.UUID;

public final class UUIDPreferences {
    private static final String TAG = UUIDPreferences.class.getName();

    private final static String PREFERENCE_KEY = "app-uuid";
    private static final String DEFAULT_VALUE = "";
    private static String mPreferencesValue;
    private static SharedPreferences mSharedPreferences;


    public static String loadUUIDPreferences(Context context) {
        // An empty cached string does not count as cached, so a stored empty value is read again
        // on every call.
        if (mPreferencesValue != null && mPreferencesValue.length() > 0) {
            return mPreferencesValue;
        }

        if (mSharedPreferences == null) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The branch tests whether the key exists, not its value, so an existing key is never
        // replaced by a new UUID.
        if (!mSharedPreferences.contains(PREFERENCE_KEY)) {
            mPreferencesValue = UUIDPreferences.createUUID();
            UUIDPreferences.registUUID(mPreferencesValue);
        } else {
            mPreferencesValue = UUIDPreferences.loadUUID();
        }
        return mPreferencesValue;
    }

    public static boolean removeUUIDPreferences(Context context) {
        mPreferencesValue = null;

        if (mSharedPreferences == null) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // commit writes synchronously and returns whether the removal was saved.
        return mSharedPreferences.edit().remove(PREFERENCE_KEY).commit();
    }

    private static String createUUID() {
        return UUID.randomUUID().toString();
    }

    private static void registUUID(@Nullable String uuid) {
        mSharedPreferences.edit().putString(PREFERENCE_KEY, uuid).commit();
    }

    private static String loadUUID() {
        try {
            return mSharedPreferences.getString(PREFERENCE_KEY, DEFAULT_VALUE);
        } catch (ClassCastException e) {
            Log.e(TAG, "例外： ", e);
            throw new ClassCastException();
        }
    }

}
