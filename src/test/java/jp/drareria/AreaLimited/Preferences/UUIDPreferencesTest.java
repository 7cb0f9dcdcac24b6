/*
 * Checks that UUIDPreferences generates an app UUID, stores it under app-uuid in the default
 * shared preferences, returns the same value in a fresh process, and generates a different one
 * after removal. newProcess clears the class's cached statics, so a load after it has to read
 * storage.
 */
package jp.drareria.AreaLimited.Preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UUIDPreferencesTest {

    /** The app's process starts anew: UUIDPreferences holds nothing yet. */
    private static void newProcess() {
        // These names must match UUIDPreferences' private static fields, or the reflection call
        // fails.
        ReflectionHelpers.setStaticField(UUIDPreferences.class, "mPreferencesValue", null);
        ReflectionHelpers.setStaticField(UUIDPreferences.class, "mSharedPreferences", null);
    }

    @Test
    public void theAppUuidIsMadeOnceKeptAndRemadeAfterRemoval() {
        newProcess();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = UUIDPreferences.loadUUIDPreferences(context);
        // Round-tripping through UUID.fromString shows the value is a UUID in its standard
        // lowercase form.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals(uuid, preferences.getString("app-uuid", null));

        newProcess();
        // With the cache cleared, the value must equal the one stored before.
        assertEquals(uuid, UUIDPreferences.loadUUIDPreferences(context));

        assertTrue(UUIDPreferences.removeUUIDPreferences(context));
        assertFalse(preferences.contains("app-uuid"));
        String next = UUIDPreferences.loadUUIDPreferences(context);
        assertNotEquals(uuid, next);
        assertEquals(next, preferences.getString("app-uuid", null));
    }
}
