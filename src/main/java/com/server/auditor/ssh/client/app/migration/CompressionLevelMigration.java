/*
 * Converts a compression_level_new value stored as an Integer into its decimal string, and drops
 * the bulk sync timestamp key in the same commit.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

import java.util.Map;

public class CompressionLevelMigration implements PreferenceMigration {

    @Override
    public void migrate(SharedPreferences preferences) {
        if (preferences.contains("compression_level_new")) {
            Map<String, ?> map = preferences.getAll();
            // getAll exposes the raw stored type, and getString on an Integer would throw
            // ClassCastException, so the type is checked first. A string value is left as it is;
            // for example, Integer 3 becomes "3".
            if (map.get("compression_level_new") instanceof Integer) {
                Object object = map.get("compression_level_new");
                if (object instanceof Integer) {
                    int level = (int) object;
                    preferences.edit()
                            .remove("Last Synced Time for bulk")
                            .putString("compression_level_new", String.valueOf(level))
                            .apply();
                }
            }
        }
    }
}
