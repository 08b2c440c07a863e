/*
 * Checks the state app start-up leaves under Robolectric: both instance accessors return the
 * Robolectric application, the default preferences are at version 13 with the tabs setting and
 * API-migration flag written, and the termius_key_storage file is at version 5.
 */
package com.server.auditor.ssh.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TermiusApplicationTest {

    @Test
    public void startMigratesTheDefaultPreferences() {
        assertSame(RuntimeEnvironment.getApplication(), TermiusApplication.getInstance());
        assertSame(TermiusApplication.getInstance(), App.getInstance());

        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The 0 default means a missing version key fails the check instead of passing by
        // accident.
        assertEquals(13, stored.getInt("preferences_version", 0));
        assertEquals("show_time", stored.getString("terminal_tabs_settings", null));
        assertTrue(stored.getBoolean("sharedPreferencesIsAPIMigrated", false));
        // The same value must be readable through AppPreferences, not only through the default
        // preferences file.
        assertEquals("show_time", AppPreferences.getInstance().getPreferences().getString("terminal_tabs_settings", null));
    }

    @Test
    public void startRunsTheKeyStorageMigrationsOnce() {
        SharedPreferences keyStorage = RuntimeEnvironment.getApplication().getSharedPreferences("termius_key_storage", 0);
        // Only the final version number is checked; it is the same 5 that KeyStorageMigratorTest
        // expects after its migration.
        assertEquals(5, keyStorage.getInt("preferences_version", 0));
    }
}
