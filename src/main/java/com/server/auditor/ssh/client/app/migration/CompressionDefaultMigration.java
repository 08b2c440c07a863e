/*
 * Raises the compression_level_new setting from level 0 to level 2, storing both levels as
 * strings.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

public class CompressionDefaultMigration implements PreferenceMigration {
    private static final int NONE_COMPRESSION_LEVEL = 0;
    private static final int DEFAULT_COMPRESSION_LEVEL = 2;

    @Override
    public void migrate(SharedPreferences preferences) {
        // A missing key falls back to "0", so installs with no setting also end up at "2". Any
        // other stored level, such as "1", is kept. CompressionLevelMigration runs earlier in the
        // migrator's list and turns an Integer value into the string that getString needs.
        String stringValue = preferences.getString("compression_level_new",
                String.valueOf(NONE_COMPRESSION_LEVEL));
        if (stringValue.equals(String.valueOf(NONE_COMPRESSION_LEVEL))) {
            preferences.edit()
                    .putString("compression_level_new", String.valueOf(DEFAULT_COMPRESSION_LEVEL))
                    .apply();
        }
    }
}
