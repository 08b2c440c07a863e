/*
 * Runs TimerValuesMigration on a private preferences file named migration. It checks that the two
 * timer settings stored as ints become strings and that keys that were never set are not created.
 */
package com.server.auditor.ssh.client.app.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimerValuesMigrationTest {

    private SharedPreferences preferences() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences("migration", Context.MODE_PRIVATE);
    }

    @Test
    public void storedIndexAndMinutesBecomeStrings() {
        SharedPreferences preferences = preferences();
        // The swipe timer is stored as index 2 and comes out as "100", while the PIN time of 15
        // minutes keeps its number as "15".
        preferences.edit().putInt("swipe_timer_serverauditor", 2).putInt("pin_code_time", 15).commit();

        new TimerValuesMigration().migrate(preferences);

        assertEquals("100", preferences.getString("swipe_timer_serverauditor", null));
        assertEquals("15", preferences.getString("pin_code_time", null));
    }

    @Test
    public void absentKeysStayAbsent() {
        SharedPreferences preferences = preferences();

        new TimerValuesMigration().migrate(preferences);

        // contains rather than a default value is checked, so the migration must not write any
        // value for missing keys.
        assertFalse(preferences.contains("swipe_timer_serverauditor"));
        assertFalse(preferences.contains("pin_code_time"));
    }
}
